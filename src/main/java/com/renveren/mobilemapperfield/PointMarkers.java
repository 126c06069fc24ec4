/*
 * Resolves point symbol names to marker images from three sources sharing one index space: seven
 * coloured default markers at indices 0–6, 57 bundled asset symbols at 7–63, and custom images
 * found in a public markers folder at construction, from 64 upward. Parallel static arrays tie
 * each built-in index to a title string resource, an image and, for coloured markers, a map hue. A
 * symbol is identified by a "path" string: the localized title for built-in entries, or the full
 * file path for custom ones. getPath turns an index into that string and getIndex turns it back,
 * while getGMapBitmap and the getDrawable overloads render it and fall back to the first coloured
 * marker when a string matches nothing.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.renveren.mobilemapperfield.Gis.DataUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PointMarkers {

	/**
	 * Holds one decoded custom image together with its file name, which getTitle shows, and its
	 * full path, which getIndex and getPath use as its identifying string; the bitmap stays in
	 * memory as long as the PointMarkers instance does.
	 */
	private static class CustomIcon {

		
		CustomIcon(Bitmap bitmap, String name, String path) {

			mBitmap = bitmap;
			mName = name;
			mPath = path;
		}
		
		Bitmap mBitmap;
		String mName;
		String mPath;
	}
	
	
	/**
	 * mMarkers, mMarkerColors and mMarkerTitles are parallel: entry i of each describes the same
	 * coloured marker, so all three must keep the same length (seven) and order.
	 */
	private static int[]    mMarkers       = { R.drawable.ic_marker_blue, R.drawable.ic_marker_cyan, R.drawable.ic_marker_green, R.drawable.ic_marker_magenta, R.drawable.ic_marker_orange, R.drawable.ic_marker_red, R.drawable.ic_marker_yellow};
	/**
	 * mStdMarkers and mStdMarkerTitles are parallel, 57 entries each, so index 3 pairs
	 * R.string.symbol_square_2 with "markers/Square 2.png"; adding a symbol means inserting into
	 * both at the same position, and it shifts every custom icon index up by one.
	 */
	private static String[] mStdMarkers    = { "markers/Diamond 1.png",  "markers/Square 1.png",  "markers/Circle 1.png",  "markers/Square 2.png",   "markers/Circle 2.png",  "markers/Triangle 1.png",  "markers/Diamond 2.png",
										       "markers/Square 3.png",  "markers/Square 4.png",  "markers/Triangle 2.png", "markers/Diamond 3.png", "markers/Diamond 4.png", "markers/Square 5.png",  "markers/Circle 3.png",
										       "markers/Cross 1.png",   "markers/Cross 2.png",   "markers/Cross 3.png",    "markers/Triangle 3.png", "markers/Half-circle.png",    "markers/Flag 1.png",      "markers/Flag 2.png", 
										       "markers/Flag 3.png",    "markers/Board 1.png",   "markers/Board 2.png",    "markers/Board 3.png",    "markers/Cross 4.png",       "markers/Cross 5.png",       "markers/Cross 6.png",
										       "markers/Pole 1.png",    "markers/Pole 2.png",    "markers/Pole 3.png",     "markers/Pole 4.png",     "markers/Pole 5.png",        "markers/Hydrant 1.png",  "markers/Hydrant 2.png",
										       "markers/House.png",     "markers/Lamp 1.png",    "markers/Lamp 2.png",     "markers/Lamp 3.png",     "markers/Lamp 4.png",        "markers/Lamp 5.png",     "markers/Tap.png",
										       "markers/Lights 1.png",  "markers/Lights 2.png",  "markers/Bush 1.png",     "markers/Bush 2.png",     "markers/Bush 3.png",        "markers/Print.png",      "markers/Tree 1.png",
										       "markers/Tree 2.png",    "markers/Tree 3.png",    "markers/Tree 4.png",     "markers/Manhole 1.png",  "markers/Manhole 2.png",     "markers/Manhole 3.png", "markers/Pin.png", "markers/Road.png"};
	private static float[]  mMarkerColors  = { BitmapDescriptorFactory.HUE_BLUE, BitmapDescriptorFactory.HUE_CYAN, BitmapDescriptorFactory.HUE_GREEN, BitmapDescriptorFactory.HUE_MAGENTA, BitmapDescriptorFactory.HUE_ORANGE, BitmapDescriptorFactory.HUE_RED, BitmapDescriptorFactory.HUE_YELLOW};
	private static int[]    mMarkerTitles  = { R.string.blue, R.string.cyan, R.string.green, R.string.magenta, R.string.orange, R.string.red, R.string.yellow};
	private static int[]    mStdMarkerTitles = { R.string.symbol_diamond_1, R.string.symbol_square_1,    R.string.symbol_circle_1,  R.string.symbol_square_2, R.string.symbol_circle_2,   R.string.symbol_triangle_1, R.string.symbol_diamond_2,
										    	 R.string.symbol_square_3,  R.string.symbol_square_4,    R.string.symbol_triangle_2, R.string.symbol_diamond_3, R.string.symbol_diamond_4, R.string.symbol_square_5,  R.string.symbol_circle_3,
										    	 R.string.symbol_cross_1,   R.string.symbol_cross_2,     R.string.symbol_cross_3,    R.string.symbol_triangle_3, R.string.symbol_half_circle, R.string.symbol_flag_1,     R.string.symbol_flag_2,
										    	 R.string.symbol_flag_3,    R.string.symbol_board_1,     R.string.symbol_board_2,    R.string.symbol_board_3,     R.string.symbol_cross_4,      R.string.symbol_cross_5,     R.string.symbol_cross_6,
										    	 R.string.symbol_pole_1,    R.string.symbol_pole_2,      R.string.symbol_pole_3,     R.string.symbol_pole_4,      R.string.symbol_pole_5,       R.string.symbol_hydrant_1,   R.string.symbol_hydrant_2,
										    	 R.string.symbol_house,     R.string.symbol_lamp_1,     R.string.symbol_lamp_2,    R.string.symbol_lamp_3,     R.string.symbol_lamp_4,     R.string.symbol_lamp_5,     R.string.symbol_tap,
										    	 R.string.symbol_lights_1,  R.string.symbol_lights_2,   R.string.symbol_bush_1,    R.string.symbol_bush_2,     R.string.symbol_bush_3,     R.string.symbol_print,      R.string.symbol_tree_1,
										    	 R.string.symbol_tree_2,    R.string.symbol_tree_3,     R.string.symbol_tree_4,    R.string.symbol_manhole_1,   R.string.symbol_manhole_2,   R.string.symbol_manhole_3,  R.string.symbol_pin,
										    	 R.string.symbol_road};
	
	/**
	 * Scanned only once, in the constructor, so images added to the folder later are not seen
	 * until a new instance is made.
	 */
	private String mMarkersDir;
	
	/**
	 * Holds only files that decoded as bitmaps; their order, taken from File.list, which
	 * guarantees no particular order, fixes their indices starting at 64.
	 */
	private ArrayList<CustomIcon> mCustomIcons;
	
	
	public PointMarkers(Context context) {

		mCustomIcons = new ArrayList<CustomIcon>();
		
		mMarkersDir = DataUtils.getPublicFolder(context) + File.separator + "markers";

		
		File file = new File(mMarkersDir);
		// A missing folder, or a plain file with that name, leaves the custom list empty, so
		// getCount returns 64.
		if (!file.exists() || !file.isDirectory()) {
			return;
		}
	
		String[] list = file.list();
		
		Bitmap bitmap;
		String path;
		
		for (String fileName : list) {

			path = mMarkersDir + File.separator + fileName;
			// Each image is fully decoded here; decodeFile returns null for non-images and
			// subfolders, and those are skipped so they take no index.
			bitmap = BitmapFactory.decodeFile(path);

			if (bitmap != null) {
				mCustomIcons.add(new CustomIcon(bitmap, fileName, path));
			}
		}
	}
	
	
	BitmapDescriptor getGMapBitmap(String path, Context context) {

		// path can be one of the standard predefined markers, a custom marker or a file path.
		
		// if it is a predefined marker return a marker with the proper color
		for (int i = 0; i < mMarkerTitles.length; i++) {
			
			// Compares with the title text in the current locale, so a title string in another
			// language does not match here and falls through to the file and fallback checks.
			if (context.getResources().getText(mMarkerTitles[i]).equals(path)) {
				return BitmapDescriptorFactory.defaultMarker(PointMarkers.mMarkerColors[i]);
			}
		}

		// if it is one of the standard markers
		for (int i = 0; i < mStdMarkerTitles.length; i++) {
			
			if (context.getResources().getText(mStdMarkerTitles[i]).equals(path)) {
				return BitmapDescriptorFactory.fromAsset(mStdMarkers[i]);
			}
		}
		
		// or a custom marker
		File file = new File(path);
		
		// if it is a file and there is a bitmap there
		if (file.exists() && BitmapFactory.decodeFile(path) != null) {
		
			// Any existing decodable image path is accepted, not only the ones loaded into
			// mCustomIcons; the file is decoded once just to test it, and fromPath reads it again.
			return BitmapDescriptorFactory.fromPath(path);
		}

		// return the first predefined marker
		return BitmapDescriptorFactory.defaultMarker(PointMarkers.mMarkerColors[0]);
	}

	
	/**
	 * Returns the position in the combined index space and is the inverse of getPath: custom icons
	 * are matched by full path, not by the file name getTitle shows. An unknown path returns 0,
	 * the same as the first coloured marker.
	 */
	int getIndex(String path, Context context) {
		
		// path can be one of the predefined markers or a custom icon
		
		// if it is one of the predefined markers
		for (int i = 0; i < mMarkerTitles.length; i++) {
		
			if (context.getResources().getText(mMarkerTitles[i]).equals(path)) {
				return i;
			}
		}

		// if it is one of the standard markers
		for (int i = 0; i < mStdMarkerTitles.length; i++) {
			
			if (context.getResources().getText(mStdMarkerTitles[i]).equals(path)) {
				return i + mMarkerTitles.length;
			}
		}

		// if it one of the custom markers
		for (int i = 0; i < mCustomIcons.size(); i++) {
			
			if (mCustomIcons.get(i).mPath.equals(path)) {
				// For example, the first custom icon gives 0 + 7 + 57 = 64.
				return i + mMarkerTitles.length + mStdMarkerTitles.length;
			} 
		}

		// or it the first predefined marker
		return 0;
	}

	/**
	 * Decodes an asset into a Drawable and closes the stream whether or not decoding succeeds; a
	 * missing asset or a failed read or close yields null instead of an exception, and
	 * createFromStream can itself return null.
	 */
	private Drawable getAssetImg(String imgFile, Context context) {
		
		AssetManager assets = context.getAssets();
		
		Drawable drawable = null;
		
		try {
			
			InputStream inputStream = assets.open(imgFile);
		
			try {
				drawable = Drawable.createFromStream(inputStream, null);
			}
			finally {
				
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}
		catch (IOException e) {
			return null;
		}

		return drawable;
	}

	
	/**
	 * Uses the same lookup order as getGMapBitmap; a standard symbol whose asset cannot be opened
	 * gives null, while a string that matches nothing gives the first coloured marker.
	 */
	Drawable getDrawable(String path, Context context) {

		// path can be one of the standard predefined markers, a custom marker or a file path.
		
		// if it is one of the predefined markers
		for (int i = 0; i < mMarkerTitles.length; i++) {
			
			if (context.getResources().getText(mMarkerTitles[i]).equals(path)) {
				return context.getResources().getDrawable(mMarkers[i]);
			}
		}

		// if it is one of the standard markers
		for (int i = 0; i < mStdMarkerTitles.length; i++) {
			
			if (context.getResources().getText(mStdMarkerTitles[i]).equals(path)) {
				return getAssetImg(mStdMarkers[i], context);
			}
		}
		
		// or a custom marker
		File file = new File(path);
		if (file.exists()) {
			
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			
			if (bitmap != null) {

				return new BitmapDrawable(bitmap);
			   }
		}

		// if all else fails we return the first of the predefined markers
		return context.getResources().getDrawable(mMarkers[0]);
	}

	
	/**
	 * Index ranges: 0–6 are coloured drawables, 7–63 are assets (10 gives mStdMarkers[3]), and 64
	 * up to getCount() - 1 are custom bitmaps; anything higher returns null, and the index must
	 * not be negative because nothing guards the array access.
	 */
	Drawable getDrawable(int index, Context context) {

		if (index < mMarkerColors.length) {
			return context.getResources().getDrawable(mMarkers[index]);
		}
		
		if (index < mMarkerColors.length + mStdMarkers.length) {
			
			String imgFile = mStdMarkers[index - mMarkerColors.length];
			return getAssetImg(imgFile, context);			
		}
		
		if (index < getCount()) {
		
			return new BitmapDrawable(mCustomIcons.get(index - mMarkerColors.length - mStdMarkers.length).mBitmap);
		}
		
		return null;
	}

	
	/**
	 * Uses the same ranges as getDrawable(int); custom icons are titled by file name, which is not
	 * the string getIndex matches them by.
	 */
	String getTitle(int index, Context context) {
		
		if (index < mMarkerColors.length) {
			return context.getText(mMarkerTitles[index]).toString();
		}

		if (index  < mMarkerColors.length + mStdMarkers.length) {
			return context.getText(mStdMarkerTitles[index - mMarkerColors.length]).toString();
		}
		
		if (index  < getCount()) {
			return mCustomIcons.get(index - mMarkerColors.length - mStdMarkerTitles.length).mName;
		}
		
		return null;
	}

	
	/**
	 * Built-in entries are identified by their title and custom ones by full path; an index past
	 * the end falls back to the first coloured marker's title.
	 */
	public String getPath(int index, Context context) {

		if (index < (mMarkerTitles.length + mStdMarkerTitles.length)) {
		
			return getTitle(index, context);
		}
		
		if (index < getCount()) {
			return mCustomIcons.get(index - mMarkerTitles.length - mStdMarkerTitles.length).mPath;
		}
		
		return getTitle(0, context);
	}

	
	public int getCount() {
		
		// Seven coloured markers plus 57 standard symbols plus however many custom images were
		// decoded.
		return mMarkerColors.length + mStdMarkers.length + mCustomIcons.size();
	}
	
	
	/**
	 * Counts only the seven coloured markers and leaves out the standard and custom ones.
	 */
	static int getV2Count() {
		return mMarkers.length;
	}
}
