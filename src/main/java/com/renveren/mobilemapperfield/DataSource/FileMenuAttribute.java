/*
 * Keeps menu files for attributes in memory and writes them back to disk. Each menu maps a name to
 * its item list, and each submenu maps a parent name to one child item list per item. The `load`
 * calls must come in index order: each call adds exactly one entry to the position list, and a
 * file counts as a submenu only when the entry just before it names a loaded menu. Files start
 * with a UTF-8 byte-order mark and hold one item per CRLF-terminated line.
 */
package com.renveren.mobilemapperfield.DataSource;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileMenuAttribute {

	/**
	 * Menu name to its items, filled by `load` and `setMenuItem`.
	 */
	private Map<String, List<String>> mMenus;
	/**
	 * Parent name to a map from each item to that item's child list.
	 */
	private Map<String, Map<String, List<String>>> mSubmenus;
	/**
	 * One slot per load position, holding a menu name or "" where that position loaded no menu.
	 */
	private List<String> mMenuAttributes;	
	
	public FileMenuAttribute()
	{
		mMenus = new HashMap<String, List<String>>(5);
		mSubmenus = new HashMap<String, Map<String, List<String>>>(5);
		mMenuAttributes = new ArrayList<String>(5);
	}
	
	private static String generateFilename(
			String directory, String prefix, 
			String parentDirectory, String suffix)
	{
		// A null suffix adds nothing, so ("d", "p", "Road", null) gives "d/pRoad.mnu" and suffix
		// "Gravel" gives "d/pRoadGravel.mnu".
		return directory+File.separator+prefix+parentDirectory+(suffix==null?"":suffix)+".mnu";
	}
	
	private static void saveImpl(String filename, String[] contents) throws IOException
	{
		FileOutputStream out =  new FileOutputStream(filename);
		try {
			// Write BOM
			byte[] BOM = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
			// The mark is always written, so null or empty contents still leave a 3-byte file,
			// which `isMenu` accepts as a parent.
			out.write(BOM);
			
			// Write file
			if (contents != null && contents.length != 0) {
				for (String s : contents) {
					out.write(s.getBytes());
					out.write("\r\n".getBytes());
				}
			}
		} finally {
			out.close();
		}
	}
	
	private void saveInternalImpl(String filename, List<String> contents) throws IOException
	{
		// Write contents
		if (contents != null && !contents.isEmpty()) {
			String[] arr = new String[contents.size()];
			contents.toArray(arr);
			saveImpl(filename, arr);
		} else {
			saveImpl(filename, null);
		}
		
	}
	
	private List<String> readImpl(String filename) throws IOException
	{
		List<String> ret = null;
		
		File f = new File(filename);
		// A mark-only file of 3 bytes fails this test and reads as null, so children saved empty
		// do not load back.
		if (f.exists() && f.length()>=4) {

			// Read first 3 bytes
			FileInputStream fis = new FileInputStream(filename);

			try {

				byte[] bytes = new byte[3];
				int sz = fis.read(bytes);
				
				// Check for BOM
				if (sz == bytes.length) {
					
					// Without the mark the result stays null even when the file exists.
					if (Arrays.equals(bytes, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF })) {
						ret = new ArrayList<String>();

						// Read line by line
						BufferedReader br = new BufferedReader(new InputStreamReader(fis));

						try {
							String ln = br.readLine();

							// Reading stops at the first empty line as well as at end of file.
							while (ln != null && !ln.isEmpty()) {
								ret.add(ln);
								ln = br.readLine();
							}

						} finally {
							br.close();
						}
					}
				}
				
			} finally {
				fis.close();
			}
		}
		
		return ret;
	}
	
	private boolean isMenu(String directory, String prefix, String parentDirectory)
	{
		String filename = generateFilename(directory, prefix, parentDirectory, null);
		File f = new File(filename);
		
		// The threshold is 3, not 4, so a parent saved by `save` with only a mark still counts as
		// a menu.
		return f.exists() && f.length()>=3;
	}
	
	private List<String> read(String directory, String prefix, String filename) {

		try {
			return readImpl(generateFilename(directory, prefix, filename, null));
		} catch (IOException e) {
			return null;
		}
		
	}
	
	private Map<String,List<String>> readSubmenu(String directory, String prefix, String parentDirectory, List<String> contents) {

		if (contents == null || contents.isEmpty())
			return null;
		
		// Ensure parent directory menu exists
		if (!isMenu(directory, prefix, parentDirectory))
			return null;
		
		// Load submenu contents
		Map<String, List<String>> mSubmenu = new HashMap<String, List<String>>();
		boolean isSet = false;
		
		// Each item of the earlier menu names one child file; a missing or unreadable child is
		// skipped, and the result is null only if no child has items.
		for (String mn : contents) {
			String file = generateFilename(directory, prefix, parentDirectory, mn);

			try {
				List<String> smArr = readImpl(file);
				if (smArr != null && !smArr.isEmpty()) {
					mSubmenu.put(mn, smArr);
					isSet = true;
				}
			} catch (IOException e) {}
		}
		
		if (isSet)
			return mSubmenu;
		
		return null;
	}
	
	public boolean isMenuAttribute(String attrib) {	
		return mMenus.containsKey(attrib);
	}
	
	public boolean isSubmenu(String attrib) {
		return mSubmenus.containsKey(attrib);
	}

	public String[] getMenuItems(String menu) {
		String[] ret = new String[]{};

		if (mMenus.containsKey(menu)) {
			ret = new String[mMenus.get(menu).size()];
			mMenus.get(menu).toArray(ret);
		}

		return ret;
	}

	public Map<String, List<String>> getSubmenuItems(String menu) {
		return mSubmenus.get(menu);
	}

	public String[] getSubmenuItems(String menu, String submenu) {
		String[] ret = new String[] {};

		if (mSubmenus.containsKey(menu) && mSubmenus.get(menu).containsKey(submenu)) {
			List<String> arr = mSubmenus.get(menu).get(submenu);
			ret = new String[arr.size()];
			arr.toArray(ret);
		}

		return ret;
	}
	
	public void setMenuItem(String name, int index, String[] items) {
		
		// Add menu
		mMenus.put(name, Arrays.asList(items));
		
		// Add menu attribute
		int lsz = index-mMenuAttributes.size()+1;
		
		// With a size of 2 and an index of 4, lsz is 3, so the list grows to 5 and `set(4)` is
		// valid; an index below the size gives lsz <= 0 and simply overwrites.
		for (int k=0; k<lsz; ++k) {
			mMenuAttributes.add("");
		}
		
		mMenuAttributes.set(index, name);
	}
	
	public void setSubmenus (String menu, String submenu, String[] items)
	{
		// Add submenu
		Map<String, List<String>> smArr = mSubmenus.get(menu);
		
		if (smArr == null) {
			mSubmenus.put(menu, new HashMap<String, List<String>>(5));
			smArr = mSubmenus.get(menu);
		}
		
		if (smArr != null) {			
			if (items != null && items.length > 0) {
				smArr.put(submenu, Arrays.asList(items));
			} else {
				// An empty or null array is stored as an empty list, which `save` writes as a
				// mark-only file.
				smArr.put(submenu, new ArrayList<String>()); 
			}
		}
	}
	
	public void load(String directory, String prefix, final String filename, int index) {
		
		// Example: after `load(d, p, "Road", 0)` reads items "Asphalt" and "Gravel", `load(d, p,
		// "Surface", 1)` tries pSurfaceAsphalt.mnu and pSurfaceGravel.mnu as children.
		if (index>0 && mMenuAttributes.size()>0) {
			// File is a submenu event listed in the currently opened menu
			String attrib = mMenuAttributes.get(index-1);

			if (!attrib.isEmpty()) {
				Map<String,List<String>> arr = readSubmenu(directory, prefix, filename, mMenus.get(attrib));

				if (arr != null && !arr.isEmpty()) {
					mSubmenus.put(filename, arr);
					// A submenu position holds "" so no later file is treated as its submenu.
					mMenuAttributes.add("");
					return;
				}	
			}
		}
		
		// File is a menu or not a submenu event listed in the currently opened menu 
		List<String> menus = read(directory, prefix, filename);

		if (menus != null && !menus.isEmpty()) {
			mMenus.put(filename, menus);
			mMenuAttributes.add(filename);
		} else {
			mMenuAttributes.add("");
		}
	}

	public void save(String directory, String prefix) {

		// Save each menu
		for (String m : mMenus.keySet())
		{
			try {
				saveInternalImpl(
						generateFilename(directory, prefix, m, ""), mMenus.get(m));
			} catch (IOException e) {
				Log.d("FileMenuAttr", e.toString());
			}
		}

		// Save each submenu
		for (String sm : mSubmenus.keySet())
		{
			// Save parent of submenu
			try {
				// The parent gets a mark-only file so that `isMenu` finds it on the next load.
				saveImpl(generateFilename(directory, prefix, sm, ""), null);
			} catch (IOException e) {
				Log.d("FileMenuAttr", e.toString());
			}

			// Save each child of submenu
			Map<String, List<String>> items = mSubmenus.get(sm);
			for (String m : items.keySet()) {
				try {
					saveInternalImpl(
							generateFilename(directory, prefix, sm, m), items.get(m));
				} catch (IOException e) {
					Log.d("FileMenuAttr", e.toString());
				}
			}
		}
	}
}
