/*
 * Edits the submenu items of one attribute and returns them as the activity result, with a
 * separate list for each main menu item. The caller's intent supplies the main menu item names
 * and, under each name as key, that item's string array. The spinner picks which list the ListView
 * shows and edits. Clicking a row opens AddMenuItemDialog to rename it, the add action opens it to
 * append, and a one-row contextual action mode deletes. These paths share mSubmenuItemIndex: -1
 * means the dialog appends, and any other value is the row to replace or delete.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listens to its own spinner, and to AddMenuItemDialog, which reports back through onAddMenuItem.
 */
public class SubmenuItemsActivity extends ListActivity
        implements AdapterView.OnItemSelectedListener,
        AddMenuItemDialog.Listener {

    public final static String EXTRA_MAIN_MENU_ATTRIBUTE_NAME = "com.renveren.mobilemapperfield.MAIN_MENU_ATTRIBUTE_NAME";
    public final static String EXTRA_ATTRIBUTE_NAME = "com.renveren.mobilemapperfield.ATTRIBUTE_NAME";
    /**
     * Each main menu item name is itself used as an extra key, both in the incoming intent and in
     * the result.
     */
    public final static String EXTRA_MAIN_MENU_ITEMS = "com.renveren.mobilemapperfield.MAIN_MENU_ITEMS";

    /**
     * One list per main menu item, in the same order as mainMenuItems, so a spinner position
     * indexes both.
     */
    private ArrayList<ArrayList<String>> mSubmenuItemsArrays;
    /**
     * The list shown now; it is the same object as one element of mSubmenuItemsArrays, so edits
     * through it change the stored list.
     */
    private ArrayList<String> mSubmenuItems;
    private int mSubmenuItemsArraysIndex;
    private int mSubmenuItemIndex;
    private String mSelectedMainMenuItem = "";
    private String mSubmenuName = "";
    private Spinner mMainMenuItemsSpinner;
    private String[] mainMenuItems = null;
    private ArrayAdapter<String> mMainMenuItemsAdapter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submenu_items);

        mSubmenuName = getIntent().getStringExtra(SubmenuItemsActivity.EXTRA_ATTRIBUTE_NAME);
        TextView menu = (TextView) findViewById(R.id.submenuName);
        menu.setText(mSubmenuName);

        menu = (TextView) findViewById(R.id.menuName);
        menu.setText(getIntent().getStringExtra(SubmenuItemsActivity.EXTRA_MAIN_MENU_ATTRIBUTE_NAME));


        mMainMenuItemsSpinner = (Spinner) findViewById(R.id.mainMenuItems);
        mMainMenuItemsSpinner.setOnItemSelectedListener(this);
        mainMenuItems = getIntent().getStringArrayExtra(SubmenuItemsActivity.EXTRA_MAIN_MENU_ITEMS);
        List<String> list = Arrays.asList(mainMenuItems);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        mMainMenuItemsSpinner.setAdapter(dataAdapter);
        // The list adapter is bound only in onItemSelected, so mMainMenuItemsAdapter stays null
        // until the spinner reports a selection.
        mMainMenuItemsSpinner.setSelection(0);

        mSubmenuItems = new ArrayList<String>();
        mSubmenuItemsArraysIndex = 0;
        mSubmenuItemsArrays = new ArrayList<ArrayList<String>>();

        for (int itemIndex = 0; itemIndex < mainMenuItems.length; ++itemIndex) {
            String[] items = getIntent().getStringArrayExtra(mainMenuItems[itemIndex]);
            // Copied into an ArrayList because the list from Arrays.asList cannot grow or shrink,
            // and add and remove are used on it later; a missing extra gives an empty list.
            ArrayList<String> itemsArray = (items != null) ? new ArrayList<String>(Arrays.asList(items)) : new ArrayList<String>();
            mSubmenuItemsArrays.add(itemsArray);
        }

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {

                // Only the first checked row is taken; checking a second row ends the action mode,
                // and onDestroyActionMode then resets the index to -1, so deletion always works on
                // one row.
                if (mSubmenuItemIndex < 0) {
                    mSubmenuItemIndex = position;
                    mode.setTitle(mSubmenuItems.get(position)); //set the list item name into the delete title bar
                } else {
                    mode.finish();
                }

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        // Removes from the shared list; notifyDataSetChanged refreshes the rows,
                        // and invalidateOptionsMenu lets onPrepareOptionsMenu hide Done if the
                        // list is now empty.
                        mSubmenuItems.remove(mSubmenuItemIndex);
                        mMainMenuItemsAdapter.notifyDataSetChanged();
                        invalidateOptionsMenu();
                        mode.finish();

                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_items_context, menu);
                // Reset so the next checked-state change records its row.
                mSubmenuItemIndex = -1;
                return true;

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                mSubmenuItemIndex = -1;

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.submenu_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add:
                // -1 makes onAddMenuItem append instead of replacing the last clicked row.
                mSubmenuItemIndex = -1;
                AddMenuItemDialog dialog1 = new AddMenuItemDialog();
                dialog1.setSubMenuTitle();
                dialog1.show(getFragmentManager(), "AddMenuItemDialog");
                return true;
            case R.id.action_done:
                Intent intent = new Intent();
                intent.putExtra(SubmenuItemsActivity.EXTRA_ATTRIBUTE_NAME, mSubmenuName);
                // The mandatory flag is passed back unchanged from the incoming intent, defaulting
                // to false.
                intent.putExtra(MenuItemsActivity.EXTRA_ATTRIBUTE_MANDATORY, getIntent().getBooleanExtra(MenuItemsActivity.EXTRA_ATTRIBUTE_MANDATORY, false));
                // Every list is returned, not only the one shown, each under its main menu item
                // name; names {A, B} give extras A and B as String arrays.
                for (int itemIndex = 0; itemIndex < mainMenuItems.length; ++itemIndex) {
                    String[] items = new String[mSubmenuItemsArrays.get(itemIndex).size()];
                    items = mSubmenuItemsArrays.get(itemIndex).toArray(items);
                    intent.putExtra(mainMenuItems[itemIndex], items);
                }
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        if (parent.getId() == R.id.mainMenuItems) {
            String selectedMainMenuItem = mMainMenuItemsSpinner.getSelectedItem().toString();

            // The list is rebound only when the selected text changes; mSelectedMainMenuItem
            // starts empty, so the first real selection binds.
            if (!mSelectedMainMenuItem.equals(selectedMainMenuItem)) {
                mSelectedMainMenuItem = selectedMainMenuItem;
                mSubmenuItemsArraysIndex = mMainMenuItemsSpinner.getSelectedItemPosition();
                mSubmenuItems = mSubmenuItemsArrays.get(mSubmenuItemsArraysIndex);
                // The adapter wraps mSubmenuItems itself, so later edits to that list only need
                // notifyDataSetChanged.
                mMainMenuItemsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mSubmenuItems);
                setListAdapter(mMainMenuItemsAdapter);
                invalidateOptionsMenu();
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    @Override
    // Called by the AddMenuItemDialog through the AddMenuItemDialog.Listener interface
    public void onAddMenuItem(DialogFragment dialog) {
        AddMenuItemDialog addMenuItemDialog = (AddMenuItemDialog) dialog;

        // -1 comes from the add action; otherwise the index set by onListItemClick picks the row
        // to replace.
        if (mSubmenuItemIndex < 0) {
            mSubmenuItems.add(addMenuItemDialog.getItemName());
        } else {
            mSubmenuItems.set(mSubmenuItemIndex, addMenuItemDialog.getItemName());
        }

        mMainMenuItemsAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();

    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // disable the done button until we have at least one item
        MenuItem doneMenuItem = menu.findItem(R.id.action_done);
        // Only the list for the current main menu item is counted, so Done shows as long as that
        // one list has items.
        int numberOfMenuItems = mSubmenuItemsArrays.get(mSubmenuItemsArraysIndex).size();
        doneMenuItem.setEnabled(numberOfMenuItems > 0);
        // and hide it as well
        doneMenuItem.setVisible(numberOfMenuItems > 0);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Stored before the dialog opens so that onAddMenuItem replaces this row with the edited
        // name.
        mSubmenuItemIndex = position;

        AddMenuItemDialog dialog1 = new AddMenuItemDialog();
        dialog1.setSubMenuTitle();
        dialog1.setItemName(mSubmenuItems.get(position));
        dialog1.show(getFragmentManager(), "AddMenuItemDialog");
    }

}
