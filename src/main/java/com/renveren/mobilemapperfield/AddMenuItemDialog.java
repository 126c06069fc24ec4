package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Asks for the name of a menu or submenu item, empty for a new item or prefilled for an edit. The
 * host activity adds or replaces the item.
 */
public class AddMenuItemDialog extends DialogFragment {

    public interface Listener {
        public void onAddMenuItem(DialogFragment dialog);
    }

    private static final String KEY_SUBMENU = "submenu";

    private Listener mListener;
    private EditText mEditItemName;
    private String mItemName = null;
    private boolean mSubmenu = false;

    /**
     * The name as typed. Set when OK is pressed.
     */
    public String getItemName() {
        return mItemName;
    }

    /**
     * Call before show() to prefill the field.
     */
    public void setItemName(String name) {
        mItemName = name;
    }

    /**
     * Call before show() when the item belongs to a submenu.
     */
    public void setSubMenuTitle() {
        mSubmenu = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this throws ClassCastException.
        mListener = (Listener)activity;
    }

    /**
     * Keeps the title when the fragment is recreated. The field keeps its own text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SUBMENU, mSubmenu);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mSubmenu = savedInstanceState.getBoolean(KEY_SUBMENU, false);
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_add_menu_item, null);

        mEditItemName = (EditText)view.findViewById(R.id.item_name);
        if (mItemName != null)
            mEditItemName.setText(mItemName);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mSubmenu ? R.string.dialog_submenu_item : R.string.dialog_menu_item)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mItemName = mEditItemName.getText().toString();
                        mListener.onAddMenuItem(AddMenuItemDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        Dialog dialog = builder.create();

        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }
}
