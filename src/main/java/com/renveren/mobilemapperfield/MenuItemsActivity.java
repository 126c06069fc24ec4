/*
 * Edits the list of text menu items for one attribute and returns it as a string array. Items
 * arrive in an intent extra; the action bar adds one through AddMenuItemDialog, tapping an item
 * edits it in the same dialog, and a multi-choice action mode deletes one selected item.
 * mItemIndex links these steps: -1 means the next dialog result is appended, otherwise it is the
 * item being edited or selected. Done returns the items with the attribute name and the incoming
 * mandatory flag.
 */
package com.renveren.mobilemapperfield;

import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class MenuItemsActivity extends ListActivity implements AddMenuItemDialog.Listener {

    public static final String EXTRA_ATTRIBUTE_NAME = "com.renveren.mobilemapperfield.ATTRIBUTE_NAME";
    public static final String EXTRA_ATTRIBUTE_MANDATORY = "com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY";
    public static final String EXTRA_MENU_ITEMS = "com.renveren.mobilemapperfield.MENU_ITEMS";

    private static final String NAME_KEY = "name";
    private static final String ITEMS_KEY = "items";
    private static final String INDEX_KEY = "index";

    private String mAttributeName;
    private ArrayList<String> mItems;
    private ArrayAdapter<String> mAdapter;
    private int mItemIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mAttributeName = intent.getStringExtra(EXTRA_ATTRIBUTE_NAME);

        mItems = new ArrayList<String>();
        final String[] items = intent.getStringArrayExtra(EXTRA_MENU_ITEMS);
        if (items != null)
        {
            for (int i = 0, count = items.length; i < count; i++)
                mItems.add(items[i]);
        }

        // Saved state replaces the name and list read from the intent, so edits survive
        // recreation.
        if (savedInstanceState != null)
        {
            mAttributeName = savedInstanceState.getString(NAME_KEY);
            mItems = (ArrayList<String>) savedInstanceState.getSerializable(ITEMS_KEY);
        }

        // The adapter wraps mItems itself; list changes show after notifyDataSetChanged.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mItems);
        setListAdapter(mAdapter);

        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // The first checked item is taken; any further change, checking another item or
                // unchecking, ends the mode, so at most one item is acted on. Check item 2 and the
                // index becomes 2; then check item 4 and the mode finishes, resetting the index to
                // -1.
                if (mItemIndex < 0) {
                    mItemIndex = position;
                    mode.setTitle(mItems.get(position));
                }
                else
                    mode.finish();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId())
                {
                    case R.id.action_delete:
                        // Removes the recorded item; the options menu is refreshed because Done
                        // depends on the item count.
                        mItems.remove(mItemIndex);
                        mAdapter.notifyDataSetChanged();
                        invalidateOptionsMenu();
                        mode.finish();
                        return true;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_items_context, menu);
                // Reset so the first check in this mode is accepted.
                mItemIndex = -1;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

               mItemIndex = -1;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return false;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString(NAME_KEY, mAttributeName);
        outState.putSerializable(ITEMS_KEY, mItems);
        // Saved so a pending edit still targets the same item after recreation.
        outState.putInt(INDEX_KEY, mItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // After super, which restarts a saved action mode and so resets the index.
        super.onRestoreInstanceState(savedInstanceState);
        mItemIndex = savedInstanceState.getInt(INDEX_KEY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case R.id.action_add:
                // -1 makes onAddMenuItem append rather than replace.
                mItemIndex = -1;
                final DialogFragment dialog = new AddMenuItemDialog();
                dialog.show(getFragmentManager(), "AddMenuItemDialog");
                return true;
            case R.id.action_done:
                final Intent intent = new Intent();
                final String[] items = new String[mItems.size()];
                for (int i = 0, count = items.length; i < count; i++)
                    items[i] = mItems.get(i);
                final Intent previousIntent = getIntent();
                // Passes the caller's mandatory flag back unchanged, false if it was absent.
                if (previousIntent != null)
                    intent.putExtra(EXTRA_ATTRIBUTE_MANDATORY, previousIntent.getBooleanExtra(EXTRA_ATTRIBUTE_MANDATORY, false));
                intent.putExtra(EXTRA_ATTRIBUTE_NAME, mAttributeName);
                intent.putExtra(EXTRA_MENU_ITEMS, items);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAddMenuItem(DialogFragment dialog) {

        final AddMenuItemDialog addMenuItemDialog = (AddMenuItemDialog) dialog;

        // Appends or replaces depending on mItemIndex, set by the add action or a list click.
        if (mItemIndex < 0)
            mItems.add(addMenuItemDialog.getItemName());
        else
            mItems.set(mItemIndex, addMenuItemDialog.getItemName());
        mAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        final MenuItem doneMenuItem = menu.findItem(R.id.action_done);
        final int count = mItems.size();
        // Done appears only when at least one item exists.
        doneMenuItem.setEnabled(count > 0);
        doneMenuItem.setVisible(count > 0);

        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        // Recorded before the dialog opens so its result replaces this item; the dialog is
        // prefilled with the current text.
        mItemIndex = position;
        final AddMenuItemDialog dialog = new AddMenuItemDialog();
        dialog.setItemName(mItems.get(position));
        dialog.show(getFragmentManager(), "AddMenuItemDialog");
    }
}
