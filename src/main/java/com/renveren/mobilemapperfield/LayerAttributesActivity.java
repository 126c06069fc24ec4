/*
 * Lets the user build the attribute list of a new layer in a job, then adds that layer to the job.
 * The list rows in mAttributeMapList are kept index for index with the layer's own attributes.
 * Rows are added through the category and attribute dialogs, edited by tapping a row, and deleted
 * one at a time through a contextual action mode. Menu and submenu attributes open item-editor
 * activities, and their results come back through onActivityResult. Item lists are held in
 * mAttributeMenuItemsMap and are only pushed into the layer when Done is chosen. mAttributeIndex
 * and mIsSubmenu carry the add-or-edit state from a dialog to its callback.
 */
package com.renveren.mobilemapperfield;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as listener for the four attribute dialogs, so every dialog result returns to one of the
 * callbacks below.
 */
public class LayerAttributesActivity extends ListActivity implements
		AddAttributeDialog.Listener, AttributeCategoryDialog.Listener,
		AddPredefinedAttributeDialog.Listener,
		AddPredefinedAttributesDialog.Listener {
	/**
	 * Read from the launching intent, defaulting to 1, and passed both to the new layer and to the
	 * predefined-attribute dialogs.
	 */
	private int mGeometryType;
	/**
	 * A value of -1 means the next result appends a new attribute; any other value is the row
	 * being edited. The add action and row clicks set it, and the result handlers read it later.
	 */
	private int mAttributeIndex;
	private String mJobName;
	private String mLayerName;
	private GisData mData;
	private GisData.GisLayer mLayer;
	/**
	 * One map per row with NAME and TYPE keys; the adapter displays these, so its order must match
	 * the layer's attribute order.
	 */
	private List<Map<String, String>> mAttributeMapList;
	/**
	 * Menu attributes store their items under the attribute name. Submenus store one list per
	 * main-menu item under the submenu name joined with that item, so submenu "Size" under item
	 * "Oak" is kept under "SizeOak".
	 */
	private Map<String, String[]> mAttributeMenuItemsMap;
	private SimpleAdapter mAdapter;
	
	private static final String NAME ="name";
	private static final String TYPE = "type";
	/**
	 * Set when a submenu row is opened for editing, because the dialog shows it as a menu;
	 * onAddAttribute uses the flag to turn the returned type back into 8.
	 */
	private boolean mIsSubmenu = false;

	public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";	
	public static final String EXTRA_LAYER_NAME = "com.renveren.mobilemapperfield.LAYER_NAME";
	public static final String EXTRA_GEOMETRY_TYPE = "com.renveren.mobilemapperfield.GEOMETRY_TYPE";

	/**
	 * The two request codes tell onActivityResult whether a menu or a submenu editor returned.
	 */
	private static final int MENU_ITEMS_REQUEST = 1;
	private static final int SUBMENU_ITEMS_REQUEST = 2;
	
	private static final String ATTR_KEY = "attributes";
	private static final String ATTR_INDEX_KEY = "attributeIndex";
	private static final String MENU_ITEMS_KEY = "menuItems";
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Rebuilds rows and item lists from a saved bundle. It runs from onCreate after mLayer is
	 * created but before the adapter exists. Each saved attribute is appended again with index -1.
	 */
	private void restoreAttributes(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			ArrayList<AttributeProperty> attrList = (ArrayList<AttributeProperty>) savedInstanceState.getSerializable(ATTR_KEY);
			if (attrList != null && !attrList.isEmpty()) {
				for (AttributeProperty attr : attrList) {
					// The adapter is still null here, so addAttribute skips its refresh.
					addAttribute(attr.mName, attr.mAttributeType, -1, attr.mIsAttributeMandatory);
				}
			}
			
			@SuppressWarnings("unchecked")
			HashMap<String,String[]> menuItemsMap = (HashMap<String,String[]>) savedInstanceState.getSerializable(MENU_ITEMS_KEY);	
			if (menuItemsMap != null) {
				mAttributeMenuItemsMap = menuItemsMap;
				
				if (!mAttributeMenuItemsMap.isEmpty()) {
					for (Map.Entry<String,String[]> entry: mAttributeMenuItemsMap.entrySet()) {
						// Saved item arrays go straight into the layer as well as into the map.
						mLayer.setAttributeMenuItems(entry.getKey(), entry.getValue());
					}
					
				}
			}
			
			// Falls back to -1, meaning no row was being edited.
			mAttributeIndex = savedInstanceState.getInt(ATTR_INDEX_KEY, -1);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIsSubmenu = false;
		
		Intent intent = getIntent();
		mJobName = intent.getStringExtra(EXTRA_JOB_NAME);
		mLayerName = intent.getStringExtra(EXTRA_LAYER_NAME);
		mGeometryType = intent.getIntExtra(EXTRA_GEOMETRY_TYPE, 1);
		// The layer is only created when the job opened; the rest of the activity reads mLayer as
		// set here.
		mData = GisData.open(mJobName, this);
		if (mData != null)
			mLayer = mData.newLayer(mLayerName, mGeometryType);

		// Both collections must exist before restoreAttributes fills them.
		mAttributeMenuItemsMap = new HashMap<String, String[]>();
		mAttributeMapList = new ArrayList<Map<String, String>>();
		restoreAttributes(savedInstanceState);
		// NAME fills the first text line of each row and TYPE the second.
		mAdapter = new SimpleAdapter(this, mAttributeMapList, android.R.layout.simple_list_item_2, new String[] {NAME,TYPE}, new int[] {android.R.id.text1, android.R.id.text2});
		setListAdapter(mAdapter);
		
		ListView attributeListView = getListView();
		attributeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		attributeListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			// Position of the first row checked in the current action mode, or -1 when none is.
			private int mSelectedItemIndex = -1;
			
			@Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Only the first checked row is kept. Checking a second row ends the mode, so
				// delete always acts on a single attribute.
				if (mSelectedItemIndex < 0) {
					mSelectedItemIndex = position;
					mode.setTitle(mLayer.getAttributeName(position));
				}
				else {
					mode.finish();
				}
            }

			@Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                case R.id.action_delete:
					// a menu followed by its submenu cannot be deleted first
					if ((mSelectedItemIndex + 1 < mLayer.getAttributeCount()) && 
						(mLayer.getAttributeType(mSelectedItemIndex) == 6) &&
						(mLayer.getAttributeType(mSelectedItemIndex + 1) == 8)) {
                    	Toast.makeText(getApplicationContext(), getString(R.string.first_submenu_delete), Toast.LENGTH_SHORT).show();
                    	break;
                    }

					// Removes the entry keyed by the attribute's own name.
					if (mLayer.getAttributeType(mSelectedItemIndex) == 6 || mLayer.getAttributeType(mSelectedItemIndex) == 8)
						mAttributeMenuItemsMap.remove(mLayer.getAttributeName(mSelectedItemIndex));
					
                    // Layer and row list drop the same index so they stay aligned.
                    mLayer.removeAttribute(mSelectedItemIndex);
                    mAttributeMapList.remove(mSelectedItemIndex);
                    
                    mAdapter.notifyDataSetChanged();
					// Re-runs onPrepareOptionsMenu, which hides Done once no attribute is left.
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
                inflater.inflate(R.menu.layer_attributes_context, menu);
                return true;
            }

			@Override
            public void onDestroyActionMode(ActionMode mode) {
				// Clears the selection so the next action mode starts fresh.
				mSelectedItemIndex = -1;
            }

			@Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	            return false;
            }
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.layer_attributes, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_add:
			// Resetting both flags makes the next dialog result append a new, non-submenu
			// attribute.
			mAttributeIndex = -1;
			mIsSubmenu = false;
			AttributeCategoryDialog dialog = new AttributeCategoryDialog();
			dialog.show(getFragmentManager(), "AttributeCategoryDialog");
			return true;
		case R.id.action_done:
			// Menu and submenu items are pushed into the layer before the layer is added to the
			// job, whose layers are loaded first so the new one takes its place in the draw order.
			setAttributeMenuItems();
			mData.update();
			mData.addLayer(mLayer);
			finish();
			return true;
		case android.R.id.home:
			// Leaves without adding the layer to the job.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Done is only shown and enabled once the layer has at least one attribute.
		MenuItem item = menu.findItem(R.id.action_done);
		int attributeCount = mLayer.getAttributeCount();
		item.setEnabled(attributeCount > 0);
		item.setVisible(attributeCount > 0);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A menu editor result adds or updates a type-6 attribute at mAttributeIndex, then stores
		// the returned items under its name.
		if (requestCode == MENU_ITEMS_REQUEST) {
			if (resultCode == RESULT_OK) {
				String attributeName = data.getStringExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME");
				boolean attributeMandatory = data.getBooleanExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", false);
				addAttribute(attributeName, 6, mAttributeIndex, attributeMandatory);
				
				String[] menuItems = data.getStringArrayExtra("com.renveren.mobilemapperfield.MENU_ITEMS");
				// Replaces any earlier list stored under the same name.
				mAttributeMenuItemsMap.put(attributeName, menuItems);
			}
		}
		else if (requestCode == SUBMENU_ITEMS_REQUEST) {
			if (resultCode == RESULT_OK) {
				String attributeName = data.getStringExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME");
				boolean attributeMandatory = data.getBooleanExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", false);
				
				// Appends a new submenu when mAttributeIndex is -1, otherwise overwrites the
				// edited row.
				addAttribute(attributeName, 8, mAttributeIndex, attributeMandatory);

				// The menu a submenu belongs to sits right before it. For example, with a menu at
				// index 2, a new submenu lands at 3, the count becomes 4, and 4 - 2 = 2; an edited
				// submenu stays at mAttributeIndex.
				int mainAttributeIndex = mAttributeIndex < 0 ? mLayer.getAttributeCount() - 2 : mAttributeIndex - 1;
				String mainAttributeName = mLayer.getAttributeName(mainAttributeIndex);
				String[] submenuItems = mAttributeMenuItemsMap.get(mainAttributeName);
				
				// The editor returns one array per main-menu item, keyed by the item text. With
				// main items {"Oak","Pine"} and submenu "Size", the arrays are stored as "SizeOak"
				// and "SizePine".
				for (int i = 0; i < submenuItems.length; i++) {
					String[] menuItems = data.getStringArrayExtra(submenuItems[i]);
					mAttributeMenuItemsMap.put(attributeName + submenuItems[i], menuItems);
				}
			}
		}
	}
	
	/**
	 * Copies the held item lists into the layer. A menu gets its list by name. A submenu takes its
	 * main menu from the row just before it and sets one list per main-menu item. This relies on
	 * each submenu sitting directly after its menu, which the delete guard and the append-only
	 * submenu creation keep.
	 */
	private void setAttributeMenuItems() {
    	int attributeCount = mLayer.getAttributeCount();
    	
		for (int i = 0; i < attributeCount; i++) {
	    	if (mLayer.getAttributeType(i) == 6) {
	    		String attributeName = mLayer.getAttributeName(i);
	    		String[] menuItems = mAttributeMenuItemsMap.get(attributeName);
	    		mLayer.setAttributeMenuItems(attributeName, menuItems);
	    	}
	    	else if (mLayer.getAttributeType(i) == 8) {
	    		String attributeName = mLayer.getAttributeName(i);
	    		String mainMenuItemsName = mLayer.getAttributeName(i-1);
		    	String[] menuItems = mAttributeMenuItemsMap.get(mainMenuItemsName);

	    		for (int k = 0; k < menuItems.length; k++) {
		    		String submenuKey = attributeName + menuItems[k];
		    		String[] submenuItems = mAttributeMenuItemsMap.get(submenuKey);
		    		mLayer.setAttributeSubmenuItems(attributeName, menuItems[k], submenuItems);
	    		}
	    	}
    	}
	}

	/**
	 * Linear scan of all attribute names, ignoring case.
	 */
	private boolean attributeExists(String attributeName) {
		int attributeCount = mLayer.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			if (mLayer.getAttributeName(i).compareToIgnoreCase(attributeName) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Accepts a non-empty name made only of letters, digits and underscores, as judged by
	 * Character. For example "tree_1" passes, while "tree 1" and "" fail.
	 */
	private boolean isValidName(String name) {
		int len = name.length();
		if (len == 0) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			char ch = name.charAt(i);
			if (Character.isLetter(ch) || Character.isDigit(ch) || ch == '_') {
				continue;
			}
			
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onAddAttribute(DialogFragment dialog) {
		AddAttributeDialog d = (AddAttributeDialog)dialog;
		String attributeName = d.getName();
		boolean attributeMandatory = d.isMandatory();
		int attributeType = d.getType();
		// Consumes the flag set in onListItemClick, so the edited row keeps its submenu type.
		if (mIsSubmenu) {	
			mIsSubmenu = false;
			attributeType = 8;
		}
		
		// On an invalid name, a message box is shown and the layer is left unchanged.
		if (!isValidName(attributeName)) {
			MessageBoxDialog.show(R.string.invalid_attribute_name, R.string.enter_another_name, this);
			return;
		}
		
		// When editing, the name may stay unchanged. The match ignores case, so "Tree" and "tree"
		// clash.
		if (attributeExists(attributeName) && (mAttributeIndex < 0 || mLayer.getAttributeName(mAttributeIndex).compareToIgnoreCase(attributeName) != 0)) {
			MessageBoxDialog.show(R.string.attribute_already_exists, R.string.enter_another_name, this);
			return;
		}

		if (attributeType == 6) {
			final Intent intentMenu = new Intent(LayerAttributesActivity.this, MenuItemsActivity.class);
			intentMenu.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME", attributeName);
			// Null for a new name; for an edited menu, this passes its current items to the
			// editor.
			String[] menuItems = mAttributeMenuItemsMap.get(attributeName);
			intentMenu.putExtra("com.renveren.mobilemapperfield.MENU_ITEMS", menuItems);
			intentMenu.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", attributeMandatory);
			
			// a new menu right after another menu may become its submenu
			if (mLayer.getAttributeCount() > 0 && mAttributeIndex < 0 && mLayer.getAttributeType(mLayer.getAttributeCount() - 1) == 6) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LayerAttributesActivity.this);
				builder.setTitle(getString(R.string.submenu))
				.setMessage(getString(R.string.create_submenu))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Choosing No creates an ordinary menu.
						startActivityForResult(intentMenu, MENU_ITEMS_REQUEST);
					}
				})
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent submenuIntent = new Intent(LayerAttributesActivity.this,
								SubmenuItemsActivity.class);
						submenuIntent.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME",
								attributeName);
						submenuIntent.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", attributeMandatory);
						
						// The main menu is the current last attribute, since the submenu will be
						// appended after it.
						int mainAttributeIndex = mLayer.getAttributeCount() - 1;
						String mainAttributeName = mLayer.getAttributeName(mainAttributeIndex);
						submenuIntent.putExtra("com.renveren.mobilemapperfield.MAIN_MENU_ATTRIBUTE_NAME", mainAttributeName);
						String[] mainMenuItems = mAttributeMenuItemsMap.get(mainAttributeName);
						submenuIntent.putExtra("com.renveren.mobilemapperfield.MAIN_MENU_ITEMS", mainMenuItems);
						
						startActivityForResult(submenuIntent, SUBMENU_ITEMS_REQUEST);
					}
				});
				builder.setCancelable(false);

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				startActivityForResult(intentMenu, MENU_ITEMS_REQUEST);
			}
		} else if (attributeType == 8) {
			Intent intent = new Intent(this, SubmenuItemsActivity.class);
			intent.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_NAME", attributeName);
			intent.putExtra("com.renveren.mobilemapperfield.ATTRIBUTE_MANDATORY", attributeMandatory);
			
			String mainAttributeName = mLayer.getAttributeName(mAttributeIndex - 1);
			intent.putExtra("com.renveren.mobilemapperfield.MAIN_MENU_ATTRIBUTE_NAME", mainAttributeName);
			String[] mainMenuItems = mAttributeMenuItemsMap.get(mainAttributeName);
			intent.putExtra("com.renveren.mobilemapperfield.MAIN_MENU_ITEMS", mainMenuItems);
			// Each existing per-item list goes out under the item text, the same key scheme
			// onActivityResult reads back.
			for (int i = 0; i < mainMenuItems.length; i++) {
				String submenuKey = attributeName + mainMenuItems[i];
				String[] menuItems = mAttributeMenuItemsMap.get(submenuKey);
				intent.putExtra(mainMenuItems[i], menuItems);
			}
			
			startActivityForResult(intent, SUBMENU_ITEMS_REQUEST);
	    }
	    else {
		    // Other types are applied immediately, at the index the dialog itself carries.
		    addAttribute(attributeName, attributeType, d.getAttributeIndex(), attributeMandatory);
	    }
	}

	/**
	 * Writes the attribute into the layer, appending for a negative index and overwriting all
	 * three properties otherwise. It then mirrors the change into the row list with a localized
	 * type label.
	 */
	private void addAttribute(String attributeName, int attributeType, int attributeIndex, boolean attributeMandatory) {
		if (attributeIndex < 0) {
			mLayer.addAttribute(attributeName, attributeType, attributeMandatory);
		}
		else {
			mLayer.setAttributeName(attributeIndex, attributeName);
			mLayer.setAttributeType(attributeIndex, attributeType);
			mLayer.setAttributeMandatory(attributeIndex, attributeMandatory);
		}

		Map<String, String> attributeMap = new HashMap<String, String>();
		attributeMap.put(NAME, attributeName);
		// Any type outside 1 to 8 keeps an empty label.
		String strAttributeType = "";
		switch (attributeType) {
		case 1:
			strAttributeType = getString(R.string.text);
			break;
		case 2:
			strAttributeType = getString(R.string.numeric);
			break;
		case 3:
			strAttributeType = getString(R.string.decimal);
			break;
		case 6:
			strAttributeType = getString(R.string.menu);
			break;
		case 8:
			strAttributeType = getString(R.string.submenu);
			break;
		case 5:
			strAttributeType = getString(R.string.yes_no);
			break;
		case 4:
			strAttributeType = getString(R.string.date);
			break;
		case 7:
			strAttributeType = getString(R.string.image);
			break;
		}
		attributeMap.put(TYPE, strAttributeType);
		if (attributeIndex < 0) {
			mAttributeMapList.add(attributeMap);
		}
		else {
			mAttributeMapList.set(attributeIndex, attributeMap);
		}
		    
		// The adapter is null during restore from onCreate; afterwards the list and the Done item
		// are refreshed.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Stored so the dialog and editor result handlers know which row to overwrite.
		mAttributeIndex = position;
		
		// Predefined attributes get their own dialog, and only when both name and type match a
		// predefined entry.
		if (isPredefinedAttribute(mLayer.getAttributeName(mAttributeIndex), mLayer.getAttributeType(mAttributeIndex))) {
			AddPredefinedAttributeDialog dialog = new AddPredefinedAttributeDialog();
			dialog.setGeometryType(mGeometryType);
			dialog.setAttributeIndex(mAttributeIndex);
			dialog.show(getFragmentManager(), "AddPredefinedAttributeDialog");
		}
		else {
			AddAttributeDialog dialog = new AddAttributeDialog();
			dialog.setName(mLayer.getAttributeName(mAttributeIndex));
			int attributeType = mLayer.getAttributeType(mAttributeIndex);
			// a submenu is edited as a menu
			mIsSubmenu = false;
			if(attributeType == 8) {
				attributeType = 6;
				mIsSubmenu = true;
			}
			dialog.setType(attributeType);
			dialog.setMandatory(mLayer.isAttributeMandatory(mAttributeIndex));
			dialog.setAttributeIndex(mAttributeIndex);
			dialog.show(getFragmentManager(), "AddAttributeDialog");
		}
	}

	@Override
	public void onAttributeCategorySelected(int position) {
		// Position 0 opens a custom attribute dialog; position 1 opens the predefined list.
		switch (position) {
		case 0:
			AddAttributeDialog addAttributeDialog = new AddAttributeDialog();
			addAttributeDialog.show(getFragmentManager(), "AddAttributeDialog");
			break;
		case 1:
			AddPredefinedAttributesDialog addPredefinedAttributesDialog = new AddPredefinedAttributesDialog();
			addPredefinedAttributesDialog.setGeometryType(mGeometryType);
			addPredefinedAttributesDialog.show(getFragmentManager(), "AddPredefinedAttributesDialog");
			break;
		}
	}

	@Override
	public void onAddPredefinedAttribute(DialogFragment dialog) {
		AddPredefinedAttributeDialog d = (AddPredefinedAttributeDialog) dialog;
		String attributeName = d.getName();
		int attributeType = d.getType();
		
		// A name already present, compared ignoring case, is skipped without a message.
		if (attributeExists(attributeName)) {
			return;
		}
		
		addAttribute(attributeName, attributeType, d.getAttributeIndex(), false);
	}

	@Override
	public void onAddPredefinedAttributes(DialogFragment dialog) {
		AddPredefinedAttributesDialog d = (AddPredefinedAttributesDialog) dialog;
		int count = d.getCount();
		
		// Each selected entry is appended unless a matching name already exists. Because each add
		// happens before the next check, a repeated name later in the same batch is also skipped.
		for (int i = 0; i < count; i++) {
			String attributeName = d.getName(i);
			int attributeType = d.getType(i);
			
			if (attributeExists(attributeName)) {
				continue;
			}
			
			addAttribute(attributeName, attributeType, -1, false);
		}
	}

	@Override
	public void onSelectAllPredefinedAttributes() {
		// Opens a fresh predefined-list dialog with every entry already selected.
		AddPredefinedAttributesDialog d = new AddPredefinedAttributesDialog();
		d.setGeometryType(mGeometryType);
		d.selectAll();
		d.show(getFragmentManager(), "AddPredefinedAttributesDialog");
	}
	
	/**
	 * Compares the name exactly, case included, against each predefined string, then requires the
	 * type at the same index.
	 */
	private boolean isPredefinedAttribute(String attributeName, int attributeType) {
		for (int i = 0; i < predefinedAttributeNameIds.length; i++) {
			if (attributeName.compareTo(getString(predefinedAttributeNameIds[i])) == 0) {
				if (attributeType == predefinedAttributeTypes[i]) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Parallel to predefinedAttributeTypes: the name at index i pairs with the type at index i,
	 * and both arrays hold 14 entries.
	 */
	private static final int[] predefinedAttributeNameIds = {
			R.string.id_attribute_name,
			R.string.picture1,
			R.string.picture2,
			R.string.picture3,
			R.string.picture4,
			R.string.time,
			R.string.satellites,
			R.string.pdop,
			R.string.status,
			R.string.hrms,
			R.string.vrms,
			R.string.length,
			R.string.area,
			R.string.perimeter
	};
	
	// attribute types: 1 text, 2 numeric, 3 decimal, 7 image
	private static final int[] predefinedAttributeTypes = {
			2,
			7,
			7,
			7,
			7,
			1,
			2,
			3,
			1,
			3,
			3,
			3,
			3,
			3
	};
	
	/**
	 * Name, type and mandatory flag of one attribute, as read back from the bundle by
	 * restoreAttributes.
	 */
	private static class AttributeProperty {
		String mName;
		int mAttributeType;
		boolean mIsAttributeMandatory;
		
		public AttributeProperty(String name, int attributeType, boolean isAttributeMandatory) {
			mName = name;
			mAttributeType = attributeType;
			mIsAttributeMandatory = isAttributeMandatory;
		}
	}
}
