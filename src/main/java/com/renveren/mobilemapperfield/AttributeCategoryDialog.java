/*
 * A dialog fragment with a plain list built from the dialog_attribute_categories array and no OK
 * or Cancel buttons, so a single tap both chooses and closes. The row index goes straight to the
 * host through Listener, and nothing is kept in the fragment or its saved state.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks which kind of attribute to add: row 0 a user-defined attribute, row 1 predefined
 * attributes. The chosen row goes straight to the host activity.
 */
public class AttributeCategoryDialog extends DialogFragment {

    public interface Listener {
        public void onAttributeCategorySelected(int position);
    }

    private Listener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener; otherwise this cast throws ClassCastException
        // as soon as the fragment is attached.
        mListener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.add_attribute)
                .setItems(R.array.dialog_attribute_categories, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based row tapped. A plain item list dismisses the
                        // dialog after this click, so no button handling is needed.
                        mListener.onAttributeCategorySelected(which);
                    }
                });

        return builder.create();
    }
}
