/*
 * Shows one layer's attributes as a two-line list of name and type label, and lets the user append
 * new attributes through dialogs and child activities. onCreate opens the job named in the
 * launching intent, loads the layer at the given index and builds mAttributeMapList, which backs
 * mAdapter. Each later addition goes through addAttribute, so the layer and the displayed rows
 * grow together. The add button opens a category dialog whose callback opens either the
 * predefined-attributes dialog or the user-defined one. A user-defined menu (type 6) or submenu
 * (type 8) is not added at once: its items are first collected by a child activity and arrive in
 * onActivityResult.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Activity for layer's attributes
 *
 */
public class LayerAttributesTabActivity extends Activity implements AttributeCategoryDialog.Listener,
                                                                    AddAttributeDialog.Listener,
                                                                    AddPredefinedAttributesDialog.Listener {
    
    /**
     * Intent extra keys the caller sets; a missing layer index falls back to 0.
     */
    public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";
    public static final String EXTRA_LAYER_INDEX = "com.renveren.mobilemapperfield.LAYER_INDEX";
    
    /**
     * Keys of each row map; the adapter binds NAME to the first text view and TYPE to the second.
     */
    private static final String NAME = "name";
    private static final String TYPE = "type";
    
    /**
     * Request codes that let onActivityResult tell a finished menu-items activity from a
     * submenu-items one.
     */
    private static final int MENU_ITEMS_REQUEST = 1;
    private static final int SUBMENU_ITEMS_REQUEST = 2;

    private String mJobName;
    private GisData mData;
    
    /**
     * Stays null if the job cannot be opened or has no layer at the index, and onCreate then
     * finishes the activity.
     */
    private GisData.GisLayer mLayer;

    /**
     * One map per attribute, in the same order as the layer's attributes; addAttribute appends to
     * both so positions stay aligned.
     */
    private List<Map<String, String>> mAttributeMapList;
    private SimpleAdapter mAdapter;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layer_attributes_tab);
        
        Button button = (Button) findViewById(R.id.button_add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttributeCategoryDialog dialog = new AttributeCategoryDialog();
                dialog.show(getFragmentManager(), "AttributeCategoryDialog");
            }
        });

        button = (Button) findViewById(R.id.button_done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done stores RESULT_OK, as its decimal string, in the action of the intent that
                // launched this activity, then closes it.
                LayerAttributesTabActivity.this.getIntent().setAction(Integer.toString(RESULT_OK));
                LayerAttributesTabActivity.this.finish();
            }
        });

        // Get job name and layer index from calling activity
        Intent intent = getIntent();
        mJobName = intent.getStringExtra(LayerAttributesTabActivity.EXTRA_JOB_NAME);
        int layerIndex = intent.getIntExtra(EXTRA_LAYER_INDEX, 0);         
        
        // Open job
        mData = GisData.open(mJobName, this);
        // The layer is fetched only after update() has run on the opened data.
        if (mData != null) {
            mData.update();
            mLayer = mData.getLayer(layerIndex);            
        }
        // Covers both a failed open and a missing layer; the return stops setup so nothing below
        // reads a null mLayer.
        if (mLayer == null) {
            finish();
            return;
        }

        mAttributeMapList = new ArrayList<Map<String, String>>();

        int n = mLayer.getAttributeCount();
        for (int i = 0; i < n; ++i) {
            Map<String, String> map = new HashMap<String, String>();

            map.put(NAME, mLayer.getAttributeName(i));
            
            String type;
            // Turns the numeric type code into a localized label; for example code 6 shows the
            // menu string, and any code outside 1 to 8 leaves the second line empty.
            switch (mLayer.getAttributeType(i)) {
            case 1:
                type = getString(R.string.text);
                break;
            case 2:
                type = getString(R.string.numeric);
                break;
            case 3:
                type = getString(R.string.decimal);
                break;
            case 4:
                type = getString(R.string.date);
                break;
            case 5:
                type = getString(R.string.yes_no);
                break;
            case 6:
                type = getString(R.string.menu);
                break;
            case 7:
                type = getString(R.string.image);
                break;
            case 8:
                type = getString(R.string.submenu);
                break;
            default:
                type = "";
                break;
            }
            map.put(TYPE, type);

            mAttributeMapList.add(map);
        }
        
        mAdapter = new SimpleAdapter(this, mAttributeMapList,
                                        android.R.layout.simple_list_item_2,
                                        new String[] {NAME, TYPE},
                                        new int[] {android.R.id.text1, android.R.id.text2});
        
        ListView listView = (ListView) findViewById(R.id.attribute_list);
        listView.setAdapter(mAdapter);        
    }
    
    @Override
    public void onAttributeCategorySelected(int selection) {
        // Selection 1 opens the predefined dialog and 0 the user-defined one; any other value does
        // nothing.
        switch (selection) {
        case 1:
            // Predefined attributes
            AddPredefinedAttributesDialog predefinedAttributesDialog = new AddPredefinedAttributesDialog();

            // The dialog is given the layer's geometry type before it is shown.
            predefinedAttributesDialog.setGeometryType(mLayer.getGeometryType());

            predefinedAttributesDialog.show(getFragmentManager(), "AddPredefinedAttributesDialog");
            break;
        case 0:
            // User-defined attribute
            AddAttributeDialog addAttributeDialog = new AddAttributeDialog();
            addAttributeDialog.show(getFragmentManager(), "AddAttributeDialog");
            break;
        }
    }
        
    @Override
    public void onAddAttribute(DialogFragment dialog) {
        AddAttributeDialog addAttributeDialog = (AddAttributeDialog) dialog;
        
        // Get attribute name, mandatory, and type
        final String name = addAttributeDialog.getName();
        final boolean mandatory = addAttributeDialog.isMandatory();
        final int type = addAttributeDialog.getType();
        
        // Name characters are checked before duplicates; either failure shows a message and adds
        // nothing, so the user must open the dialog again.
        if (!isValidName(name)) {
            MessageBoxDialog.show(R.string.invalid_attribute_name, R.string.enter_another_name, this);
            return;            
        }
        
        // The duplicate check ignores case, so "Depth" is refused when "depth" exists.
        if (attributeExists(name)) {
            MessageBoxDialog.show(R.string.attribute_already_exists, R.string.enter_another_name, this);
            return;              
        }
        
        // For a menu the attribute is not added here: name and mandatory flag travel as extras to
        // the child activity and come back with the items in its result.
        if (type == 6) {
            
            // Start menu items activity
            final Intent intentMenu = new Intent(this, MenuItemsActivity.class);
            intentMenu.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME", name);
            intentMenu.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", mandatory);

            // A submenu is offered only when the layer's current last attribute is a menu; with
            // [Name text, Kind menu] the user is asked, with [Kind menu, Name text]
            // MenuItemsActivity starts at once.
            if ((mLayer.getAttributeCount() > 0) && (mLayer.getAttributeType(mLayer.getAttributeCount() - 1) == 6)) {

                // Last attribute is a menu, so give user the option of making a submenu out of this new menu
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The prompt cannot be cancelled, so the user must pick yes or no, and either
                // choice starts a child activity.
                builder.setTitle(getString(R.string.submenu))
                        .setMessage(getString(R.string.create_submenu))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Create (stand-alone) menu
                                startActivityForResult(intentMenu, MENU_ITEMS_REQUEST);
                            }
                        })
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Create sub-menu
                                Intent intent = new Intent(LayerAttributesTabActivity.this, SubmenuItemsActivity.class);
                                intent.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME", name);
                                intent.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", mandatory);

                                // The main menu is the last attribute at the moment Yes is tapped;
                                // its name and items are sent so SubmenuItemsActivity can gather
                                // items for each main menu entry.
                                int lastAttributeIndex = mLayer.getAttributeCount()-1;
                                String mainMenuAttributeName = mLayer.getAttributeName(lastAttributeIndex);
                                intent.putExtra("com.renveren.mobilemapperfield.MAIN_MENU_ATTRIBUTE_NAME", mainMenuAttributeName);

                                String[] mainMenuItems = mLayer.getAttributeMenuItems(mainMenuAttributeName);
                                intent.putExtra("com.renveren.mobilemapperfield.MAIN_MENU_ITEMS", mainMenuItems);

                                startActivityForResult(intent, SUBMENU_ITEMS_REQUEST);
                            }
                        });

                builder.setCancelable(false);

                // Show dialog
                builder.create().show();
            } else {
                // Create (stand-alone) menu
                startActivityForResult(intentMenu, MENU_ITEMS_REQUEST);
            }
        } else {
            addAttribute(name, type, mandatory);
        }
    }

    @Override
    public void onAddPredefinedAttributes(DialogFragment dialog) {
        AddPredefinedAttributesDialog addPredefinedAttributesDialog = (AddPredefinedAttributesDialog) dialog;
        
        // Selected entries are added in order; a name already present, ignoring case, is skipped
        // without a message, and every added one is optional.
        int selected = addPredefinedAttributesDialog.getCount();
        for (int i = 0; i < selected; ++i) {
            String name = addPredefinedAttributesDialog.getName(i);
            int type = addPredefinedAttributesDialog.getType(i);
            
            if (!attributeExists(name)) {
                // Predefined attributes are added as optional
                addAttribute(name, type, false /* mandatory */);
            }
        }
    }
    
    @Override
    public void onSelectAllPredefinedAttributes() {
        // Opens a new predefined dialog with every entry already selected.
        AddPredefinedAttributesDialog predefinedAttributesDialog = new AddPredefinedAttributesDialog();

        predefinedAttributesDialog.setGeometryType(mLayer.getGeometryType());
        
        predefinedAttributesDialog.selectAll();
        
        predefinedAttributesDialog.show(getFragmentManager(), "AddPredefinedAttributesDialog");
    }
    
    /**
     * Writes to the layer first, then appends the matching row and calls notifyDataSetChanged so
     * the list redraws; the label switch matches the one in onCreate.
     */
    private void addAttribute(String name, int type, boolean mandatory) {        
        mLayer.addAttribute(name, type, mandatory);
        
        Map<String, String> map = new HashMap<String, String>();
        map.put(NAME, name);
        
        String typeName;
        switch (type) {
        case 1:
            typeName = getString(R.string.text);
            break;
        case 2:
            typeName = getString(R.string.numeric);
            break;
        case 3:
            typeName = getString(R.string.decimal);
            break;
        case 4:
            typeName = getString(R.string.date);
            break;
        case 5:
            typeName = getString(R.string.yes_no);
            break;
        case 6:
            typeName = getString(R.string.menu);
            break;
        case 7:
            typeName = getString(R.string.image);
            break;
        case 8:
            typeName = getString(R.string.submenu);
            break;
        default:
            typeName = "";
            break;
        }
        
        map.put(TYPE, typeName);
        mAttributeMapList.add(map);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan over the layer's current attributes with a case-insensitive comparison.
     */
    private boolean attributeExists(String name) {
        int n = mLayer.getAttributeCount();
        for (int i = 0; i < n; ++i) {
            if (mLayer.getAttributeName(i).compareToIgnoreCase(name) == 0) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Accepts a non-empty name made only of letters, digits and underscores as Character judges
     * them, so non-ASCII letters pass; "pole_2" is valid while "pole 2" and "" are not.
     */
    private boolean isValidName(String name) {
        int length = name.length();

        if (length == 0) {
            return false;
        }

        for (int i = 0; i < length; ++i) {
            char c = name.charAt(i);

            if (!Character.isLetter(c) && !Character.isDigit(c) && (c != '_')) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Unknown request codes and results other than RESULT_OK are ignored, so a cancelled child
        // activity leaves no attribute behind.
        switch (requestCode) {
        case MENU_ITEMS_REQUEST:
            if (resultCode == RESULT_OK) {
                String attributeName = intent.getStringExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME");
                
                boolean mandatory = intent.getBooleanExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", false);
                
                String[] menu = intent.getStringArrayExtra("com.renveren.mobilemapperfield.MENU_ITEMS");
                // The menu items are stored under the attribute name before the attribute itself
                // is added to the layer and list.
                mLayer.setAttributeMenuItems(attributeName, menu);
                
                addAttribute(attributeName, 6, mandatory);
            }
            break;
            
        case SUBMENU_ITEMS_REQUEST:
            if (resultCode == RESULT_OK) {
                String attributeName = intent.getStringExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME");
                boolean mandatory = intent.getBooleanExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", false);
                
                // Get names from main menu
                int lastAttributeIndex = mLayer.getAttributeCount()-1;
                String mainMenuAttributeName = mLayer.getAttributeName(lastAttributeIndex);
                String[] mainMenuItemNames = mLayer.getAttributeMenuItems(mainMenuAttributeName);

                // The result holds one string array extra per main menu item, keyed by that item's
                // name; with main items "Oak" and "Pine", the extras "Oak" and "Pine" become their
                // submenus.
                for (int i = 0; i < mainMenuItemNames.length; ++i) {
                    String[] submenu = intent.getStringArrayExtra(mainMenuItemNames[i]);
                    mLayer.setAttributeSubmenuItems(attributeName, mainMenuItemNames[i], submenu);                    
                }
                
                // Added with type code 8, which both label switches show as a submenu.
                addAttribute(attributeName, 8, mandatory);
            }
            break;
        }
    }
}
