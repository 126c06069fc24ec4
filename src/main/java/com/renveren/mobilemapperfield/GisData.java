/*
 * Stores GIS layers in one SQLite database. Each layer is registered in geometry_columns and gets
 * several tables: an attribute table named after the layer, a `<name>_attributes` table listing
 * its fields, a `<name>_geometry` table of point rows keyed by feature id and part number, and
 * optional `<name>_<field>_menu` tables of choice lists. The static factories pick the class from
 * the file name, open the database through DbOpenHelper and return the object. After that,
 * update() or getLayerCount() loads GisLayer objects in the order kept by layer_view_z_index. A
 * GisLayer walks its features with one shared cursor and one reused GisFeature, whose GisGeometry
 * and GisPoint read point rows part by part. RawLink and RawSession keep timestamped raw fixes and
 * named time spans in the same database and pair them by time range.
 */
package com.renveren.mobilemapperfield;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renveren.mobilemapperfield.Gis.Bounds;
import com.renveren.mobilemapperfield.Gis.DataUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the base class for all Gis data processing classes.
 * Its main task is to provide a SQLite database access. The static
 * open and create members will automatically
 * instantiate the correct type of object depending on the file
 * extension of the database and return a reference to it.
 * See the derived classes to access specific formats.
 * The current data management is based on SQLite and for every
 * layer there are 2 SQLite tables: one for the user data and
 * one for the geometry data. The name of the geometry table is the
 * same as the user data with a "_geometry" suffix.
 * To update the internal data members, call the update() member
 * function.
 * The default Drawing Order for the layers is also stored in the database
 * based on their geometry type.
 * Records are read through the GisLayer object. The features can be
 * traversed using the (next/previous)Feature() member functions.
 */
public class GisData {
	/**
	 * Attribute type codes are written to the type column of each `<layer>_attributes` table and
	 * choose the SQL column type in add() and addAttributeToDb(). Numeric and boolean become
	 * integer, decimal becomes double, and text, date, menu, submenu and picture become text.
	 */
	public static final int BOOLEAN_ATTRIBUTE_TYPE = 5;
	public static final int DATE_ATTRIBUTE_TYPE = 4;
	public static final int DECIMAL_ATTRIBUTE_TYPE = 3;
	public static final int LINE_GEOMETRY_TYPE = 2;
	public static final int MENU_ATTRIBUTE_TYPE = 6;
	public static final int NOT_SUPPORTED_GEOMETRY_TYPE = -1;
	public static final int NUMERIC_ATTRIBUTE_TYPE = 2;
	public static final int PICTURE_ATTRIBUTE_TYPE = 7;
	public static final int POINT_GEOMETRY_TYPE = 1;
	public static final int POLYGON_GEOMETRY_TYPE = 3;
	public static final int SUBMENU_ATTRIBUTE_TYPE = 8;
	private final static String TAG = "GisData";
	public static final int TEXT_ATTRIBUTE_TYPE = 1;
	public static final int UNKNOWN_GEOMETRY_TYPE = 0;

	/**
	 * Shared by every inner class: layers, features, geometries and raw records all run their SQL
	 * on this handle. It must be set by open() or create() before any of them is built.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Owns schema creation and migration. getWritableDatabase() in openImpl() calls onCreate for a
	 * new file and onUpgrade when the stored version is below DATABASE_VERSION.
	 */
	private static class DbOpenHelper extends SQLiteOpenHelper
	{
		/**
		 * Raising this number makes onUpgrade run once for each version step from the stored one,
		 * so a new step needs its own branch there.
		 */
		private static final int DATABASE_VERSION = 4;

		DbOpenHelper(Context context, String path)
		{
			super(context, path, null, DATABASE_VERSION);
		}

		@Override
        public void onCreate(SQLiteDatabase db) {
			// geometry_columns is the layer registry; update() reads back only f_table_name,
			// f_geometry_column, g_table_name and geometry_type, while add() fills the remaining
			// columns with fixed values.
			db.execSQL("create table geometry_columns "
					+ "(f_table_catalog text, "
					+ "f_table_schema text, "
					+ "f_table_name text, "
					+ "f_geometry_column text, "
					+ "g_table_catalog text, "
					+ "g_table_schema text, "
					+ "g_table_name text, "
					+ "storage_type integer, "
					+ "geometry_type integer, "
					+ "coord_dimension integer, "
					+ "max_ppr integer, "
					+ "srid integer);" );

			// Create and fill the table to hold the default rendering order for the layers. The order is based on the geometry type.
			addViewZIndexTable(db);
		}

		/**
		 * Migration step from version 1. It adds an is_mandatory column to the
		 * `<layer>_attributes` table of each registered layer, which the GisLayer loading
		 * constructor reads as its third column. A SQLiteException from the query or from any
		 * ALTER leaves the loop and is only logged, so layers after the failing one are not
		 * altered.
		 */
		private void addMandatoryField(SQLiteDatabase db)
		{
			try {
				final String[] cols = { "f_table_name" };
				Cursor c = db.query("geometry_columns", cols, null, null, null, null, null);
				if (c != null) {
					try {
						for (boolean more=c.moveToFirst(); more; more=c.moveToNext())
							{
							// The suffix is appended before quoting so the whole table name
							// becomes one quoted identifier.
							String new_af = String.format(Locale.ENGLISH, "ALTER TABLE %s add column 'is_mandatory' integer",
									quoteName(c.getString(0) + "_attributes"));
			                db.execSQL(new_af);
			            	}
					}
					finally {
						c.close();
					}
					}
				}
			catch (SQLiteException e)
				{
				Log.d(TAG, e.toString());
				}
			}

		/**
		 * Creates the z-index table if it is missing and seeds one row per registered point, line
		 * or polygon layer. Points get the lowest indexes, then lines, then polygons.
		 */
		private void addViewZIndexTable(SQLiteDatabase db)
		{
			db.execSQL("create table if not exists layer_view_z_index(name text, z_index integer)");

			String[] projection = new String[2];
			projection[0] = "f_table_name";
			projection[1] = "geometry_type";

			Cursor c = db.query("geometry_columns", projection, null, null, null, null, null);

			if (c != null) {
				try {
					int count = c.getCount();
					// When called from onCreate, the registry has just been created and has no
					// rows, so nothing is inserted; rows are seeded only by the version 3 upgrade.
					if(count > 0) {
						List<String> names = new ArrayList<String>(count);
						int polygonsStartIndex = 0;
						int linesStartIndex = 0;
						// Points are inserted before the first line, lines before the first
						// polygon, and polygons are appended, so each group keeps query order. For
						// rows polygon P, point A, line L, point B: [P], then A at 0 gives [A,P],
						// L at 1 gives [A,L,P], and B at 1 gives [A,B,L,P]. The z indexes are then
						// A0, B1, L2, P3. Other type codes get no row, so update()'s join later
						// leaves those layers out.
						for(boolean more=c.moveToFirst(); more; more=c.moveToNext()) {
							switch(c.getInt(1)) {
								case GisData.POINT_GEOMETRY_TYPE: names.add(polygonsStartIndex, c.getString(0)); polygonsStartIndex++; linesStartIndex++; break;
								case GisData.LINE_GEOMETRY_TYPE: names.add(linesStartIndex, c.getString(0)); linesStartIndex++; break;
								case GisData.POLYGON_GEOMETRY_TYPE: names.add(c.getString(0)); break;
								default: break;
							}
						}
						// One ContentValues object is reused; both keys are overwritten on each
						// pass, so each insert carries the current name and index.
						ContentValues values = new ContentValues();
						for(int i = 0; i < names.size(); ++i) {
							values.put("z_index", i);
							values.put("name", names.get(i));
							db.insert("layer_view_z_index", null, values);
						}
					}
				}
				finally {
					c.close();
				}
			}
		}

		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Applies each migration step from the stored version up to, but not including, the
			// new one; upgrading from 1 to 4 runs steps 1, 2 and 3. A stored version of 0 runs no
			// step because of the v > 0 test.
			for (int v=oldVersion; v<newVersion && v > 0; v++) {
				if (v == 1) {
					addMandatoryField(db);
				} else if(2 == v) {
					db.execSQL("drop table if exists raw_data_sessions");
				} else if(3 == v) {
					addViewZIndexTable(db);
					// Step 3 is the last step before version 4, so returning here ends the loop
					// just as the loop condition would.
					return;
				}
			}
		}
	}
	private Context	mContext;
	private DbOpenHelper mDbHelper;
	/**
	 * mFilename holds the name passed to open(), or the bare file name from openDirect(); mPath
	 * holds the full path the helper opened. Both stay empty until an open succeeds.
	 */
	private String			mFilename = "";
	private String		mPath = "";

	/**
	 * Builds an unopened object: isOpen() is false, and no layer call works until open() or
	 * create() sets mDb.
	 */
	public GisData(Context ctx)
	{
		mContext = ctx;
		mDb = null;
	}

	/**
	 * @brief Factory constructor
	 * @param filename
	 * @param ctx
	 * @return
	 */
	private static GisData instantiateData(final String filename, Context ctx)
	{
		// Chooses the class by a substring search on the name. A '.mmd' found after position 0
		// selects GisData; otherwise '.mx' selects MixedData; any other name selects GisOgr.
		// 'site.mmd' gives GisData and 'site.shp' gives GisOgr.
		if (filename.lastIndexOf(".mmd") > 0)
			return new GisData(ctx);
		else if (filename.lastIndexOf(".mx") > 0)
			return new MixedData(ctx);
		else
			return new GisOgr(ctx);
	}

	/**
	 * @brief Static open member. It instantiates the correct object based on the filename.
	 * @param filename
	 * @param ctx
	 * @return
	 */
	public static GisData open(final String filename, Context ctx)
	{
		// Resolves the name through DataUtils and returns null, without creating anything, when no
		// file exists at that path. Otherwise it returns the instance only if the instance's
		// open() succeeds.
		String path = DataUtils.getFullPath(filename, ctx);
		if(new File(path).exists()){
			GisData gis_data = instantiateData(path, ctx);
			if (gis_data.open(path))
				return gis_data;
			}
		return null;
	}

	/**
	 * @brief Static open member. It instantiates the correct object based on the filename.
	 * @param filename
	 * @param ctx
	 * @return
	 */
	public static GisData open(final String filename, boolean readOnly, Context ctx)
	{
		String path = DataUtils.getFullPath(filename, ctx);
		if(new File(path).exists()){
			GisData gis_data = instantiateData(path, ctx);
			if (gis_data.open(path, readOnly))
				return gis_data;
			}
		return null;
	}

	/**
	 * @brief Static create member. It instantiates the correct object based on the filename.
	 * @param filename
	 * @param ctx
	 * @return
	 */
	public static GisData create(final String filename, Context ctx)
	{
		// Unlike open(), this has no existence check. The instance create() opens the path, and
		// for GisData that goes through the helper, which creates the database file and schema
		// when they are absent.
		GisData gis_data = instantiateData(filename, ctx);
		if (gis_data.create(DataUtils.getFullPath(filename,ctx)))
			return gis_data;
		return null;
	}

	private String escape(final String str)
		{
		return "\"" + str.replace("\"", "\\\"") + "\"";
		}

	/**
	 * Turns a layer or field name into an SQL identifier by wrapping it in single quotes and
	 * doubling any inner quote, so a'b becomes 'a''b'. Layer and field names pass through here
	 * before being spliced into SQL.
	 */
	private static String quoteName(final String name)
		{
		return "'" + name.replace("'", "''") + "'";
		}

	/**
	 * Strips the directory part and the last extension from mFilename. For '/data/site.mmd' the
	 * start is just after the last separator and the end is the last dot, giving 'site'. With no
	 * dot the end is the full length. When the dot sits at or before the start, as in '.mmd', the
	 * whole stored name is returned.
	 */
	public String getName()
		{
		// Look for the path separator.
		int i = Math.min(Math.max(0, mFilename.lastIndexOf(File.separatorChar)+1), mFilename.length()-1);
		int e = mFilename.lastIndexOf('.');
		if (e < 0)
			e = mFilename.length();
		return (i < e) ? mFilename.substring(i, e) : mFilename;
		}

	public String getFilename()
		{
		return mFilename;
		}

	public String getFilePath()
		{
		return mPath;
		}

	/**
	 * Closes any earlier handle so a reopen releases the previous connection, then builds a new
	 * helper. getWritableDatabase() creates or migrates the schema before mDb is assigned. The
	 * method returns true whenever it completes; a failure to open surfaces as an exception from
	 * the helper.
	 */
	private boolean openImpl(String path, String filename)
		{
		if(mDb != null) {
			mDb.close();
		}
		mDbHelper = new DbOpenHelper(mContext, path);
		mDb = mDbHelper.getWritableDatabase();
		mFilename = filename;
		mPath = path;
		return true;
		}

	public boolean create(final String filename)
		{
		return open(filename);
		}

	public boolean open(final String filename)
	{
		// A null or empty name returns false before any database work. Otherwise the name is
		// resolved to a full path, while mFilename keeps the name as given.
		if(filename == null || filename.isEmpty()) {
			return false;
		}
		String path = DataUtils.getFullPath(filename, mContext);
		return openImpl(path, filename);
	}

	public boolean open(final String filename, boolean read_only)
{
	return open(filename);
}

	boolean openDirect(final String path)
	{
		// Skips DataUtils path resolution: the path is used as given, and only its last component
		// becomes mFilename.
		File file = new File(path);
		return openImpl(path, file.getName());
	}

	public void close()
		{
		// Each loaded layer's feature cursors are closed before the database, so no layer cursor
		// is left open on a closed connection.
		if(mLayers != null && !mLayers.isEmpty()) {
			for(GisLayer layer : mLayers)
				{
				layer.close();
				}
			}

		if (null != mDb)
			mDb.close();
		}

	public boolean isOpen()
		{
		return (mDb != null);
		}

	public SQLiteDatabase getDatabase()
	{
		return mDb;
	}

	/**
	 * List of all layers inside the database
	 */
	List<GisLayer>		mLayers = new ArrayList<GisLayer>();

	private void setZIndexForLayer(String layerName, int geometryType)
	{
		// Inserts the layer's row at the slot picked by findZIndexForLayer(), after shifting every
		// row at or above that slot up by one, so existing indexes stay distinct. It runs inside
		// add()'s transaction. Because the search reads mLayers, the slot depends on the layers
		// loaded by the last update().
		ContentValues values = new ContentValues();
		values.put("name", layerName);
		int zIndex = findZIndexForLayer(geometryType);
		values.put("z_index", zIndex);
		mDb.execSQL("update layer_view_z_index set z_index = z_index + 1 where z_index >= ?", new Object[] { zIndex });
		mDb.insert("layer_view_z_index", null, values);
	}

	/**
	 * @brief Gets the next free z index
	 * @return the maximum stored z index plus one, or 0 if none is stored
	 */
	private int maxFreeZIndex() {
		Cursor cursor = mDb.rawQuery("select max(z_index) from layer_view_z_index", null);
		int maxIndex = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// For stored indexes 0 to 4 this yields 5, the slot just past the current
					// maximum.
					maxIndex = cursor.getInt(0) + 1;
				}
			}
			finally {
				cursor.close();
			}
		}
		return maxIndex;
	}

	private int findZIndexForLayer(int geometryType)
	{
		// Walks mLayers, which update() orders by z index, and stops at the first layer whose
		// geometry code is greater than the new one; the new layer takes that layer's slot.
		// Example: point A at 0, line B at 1, polygon C at 2. A new line layer stops at C (3 > 2)
		// and gets 2, and setZIndexForLayer() moves C to 3. If no larger type exists, or the found
		// layer has no z row, the next free index is used. With no loaded layers the result is 0.
		if(!mLayers.isEmpty()) {
			int i = 0;
			while (i < mLayers.size()) {
				if(geometryType < mLayers.get(i).mGeometryType) {
					Cursor cursor = mDb.rawQuery("select z_index from layer_view_z_index where name=?", new String[] { mLayers.get(i).mName });
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								return cursor.getInt(0);
							}
						}
						finally {
							cursor.close();
						}
					}
					return maxFreeZIndex();
				}
				i++;
			}
			return maxFreeZIndex();
		}
		return 0;
	}

	/**
	 * @brief Swaps the z indexes of two layers
	 * @param index1    First index
	 * @param index2    Second index
	 */
	void swapZIndex(int index1, int index2)
	{
		// Both arguments are positions in mLayers and must be valid there, otherwise get() throws
		// before any query runs.
		GisLayer layer1 = mLayers.get(index1);
		GisLayer layer2 = mLayers.get(index2);

		Cursor cursor1 = mDb.rawQuery("select z_index from layer_view_z_index where name=?", new String[] { layer1.mName });
		if (cursor1 != null) {
			try {
				Cursor cursor2 = mDb.rawQuery("select z_index from layer_view_z_index where name=?", new String[] { layer2.mName });
				if (cursor2 != null) {
					try {
						// If either layer has no row in layer_view_z_index, nothing is changed.
						// mLayers itself is never reordered here, so callers need update() to see
						// the new order.
						if (cursor1.moveToFirst() && cursor2.moveToFirst()) {
							ContentValues values = new ContentValues();

							// Both values were read into the cursors before either update. Layer 2
							// receives layer 1's old index and layer 1 receives layer 2's old one,
							// so the indexes are exchanged rather than ending up equal.
							values.put("z_index", cursor1.getInt(0));
							mDb.update("layer_view_z_index", values, "name=?", new String[] { layer2.mName });

							values.put("z_index", cursor2.getInt(0));
							mDb.update("layer_view_z_index", values, "name=?", new String[] { layer1.mName });
						}
					}
					finally {
						cursor2.close();
					}
				}
			}
			finally {
				cursor1.close();
			}
		}
	}

	public void moveLayerZIndexUp(int index)
	{
		// Swaps with the previous list position, so index must be at least 1. Because update()
		// lists layers by z index, this moves the layer one slot lower in stored order.
		swapZIndex(index, index - 1);
	}

	public void moveLayerZIndexDown(int index)
	{
		// Swaps with the next list position, so index must be below getLayerCount() - 1.
		swapZIndex(index, index + 1);
	}

	public void update()
	{
		if ( mDb != null )
			{
			// mLayers is rebuilt from scratch on each call. Layer objects handed out earlier
			// remain usable by their holders but are no longer in the list.
			mLayers.clear();

			// Read the z index from the db and order the layers according to that index.
			Cursor c = mDb.rawQuery("select f_table_name, f_geometry_column, g_table_name, geometry_type " +
				                       "from geometry_columns join layer_view_z_index on layer_view_z_index.name = f_table_name " +
                                       "order by layer_view_z_index.z_index", null);
			if (c != null)
			{
				try
				{
					if (c.getCount() > 0) {
						for (boolean more=c.moveToFirst(); more; more=c.moveToNext()) {
							String name = c.getString(0);
							String geomcolname = c.getString(1);
							String geomtablename = c.getString(2);
							int    geomtype = c.getInt(3);
							// A layer whose attribute tables cannot be read throws from its
							// constructor. It is logged and left out, so the remaining layers
							// still load.
							try
							{
								mLayers.add(new GisLayer(name, geomcolname, geomtablename, geomtype));
							}
							catch (SQLiteException e)
							{
								Log.d(TAG, e.toString());
							}
						}
					}
				}
				finally
				{
					c.close();
				}
			}
		}
	}

	public int	getLayerCount()
	{
		// Returns 0 while no database is open. Layers load lazily: an empty list triggers
		// update(), so a database with no layers re-runs the query on every call.
		if (mDb == null)
			return 0;
		if (mLayers.isEmpty())
			update();
		return mLayers.size();
	}

	public GisLayer getLayerByName(final String name)
		{
		// Linear, exact and case-sensitive search. It goes through getLayerCount(), so it also
		// loads the layers on first use.
		for (int i = 0; i < getLayerCount(); i++)
			{
			if (getLayer(i).getName().equals(name))
				return getLayer(i);
			}
		return null;
		}

	public GisLayer getLayer(int idx)
	{
		// Reads the list directly without loading it; call getLayerCount() or update() first, or
		// the list may be empty.
		return mLayers.get(idx);
	}

	public GisLayer newLayer(final String layer_name, int layertype)
	{
		// Creates an in-memory layer only. Nothing is written until addLayer() runs its add(), and
		// the layer joins mLayers only at the next update().
		return new GisLayer(layer_name, layertype);
	}

	public boolean addLayer(GisLayer layer)
	{
		return layer.add();
	}

	public void deleteLayer(int idx)
	{
		// Drops the layer's tables and z row through GisLayer.delete(), then removes it from the
		// list, so later positions shift down by one.
		mLayers.get(idx).delete();
		mLayers.remove(idx);
	}

	public boolean isImportSupported()
		{
		return false;
		}

	public boolean isReadOnly()
		{
		return false;
		}

	/**
	 * Holds one layer's schema and its feature navigation. Field names, types and mandatory flags
	 * live in parallel arrays indexed by field position, and menu choices live in
	 * mAttributeMenuItemsMap. Features are walked with one cursor over the layer's _id values and
	 * handed out through one reused GisFeature.
	 */
	public class GisLayer {
		/**
		 * Capacity of the parallel attribute arrays. addAttribute() drops fields beyond it, and
		 * getMaxAttributesCount() reports the same 100.
		 */
		private static final int MAX_ATTRIBUTES = 100;

		private String		mName;

		private String		mGeometryTableName;
		private int			mGeometryType;
		private int			mAttributeCount;
		private boolean[]   mIsAttributeMandatory;
		/**
		 * True for layers built in memory by newLayer(). For such a layer, addAttribute() only
		 * edits the arrays, and add() later writes the whole schema at once; for loaded layers,
		 * new fields go straight to the database.
		 */
		private boolean		mIsNew;
		private String  mGeometryColumnName;

		private GisFeature mCurrentFeature = null;
		private Cursor	mFeatureCursor = null;

		private String[]			mAttributeNames = null;
		private int[]				mAttributeTypes = null;
		/**
		 * Menu items are keyed by the attribute name. Submenu items are keyed by the attribute
		 * name followed directly by the menu item, with no separator: field 'Kind' with item
		 * 'Tree' uses the key 'KindTree'.
		 */
		private Map<String, String[]> mAttributeMenuItemsMap = null;

		GisLayer(final String name, int type)
			{
			mName = name;
			// add() sets this same `<name>_geometry` name again before creating the table.
			mGeometryTableName = mName + "_geometry";
			mGeometryType = type;
			mAttributeCount = 0;
			mAttributeNames = new String[MAX_ATTRIBUTES];
			mAttributeTypes = new int[MAX_ATTRIBUTES];

			mIsAttributeMandatory = new boolean[MAX_ATTRIBUTES];
			mAttributeMenuItemsMap = new HashMap<String, String[]>();
			mIsNew = true;
			}

		GisLayer(final String name, final String geometry_name, final String geometry_table,
					int geometry_type)
			{
			mName             	 = name;
			mGeometryColumnName  = geometry_name;
			mGeometryTableName	 = geometry_table;
			mGeometryType		 = geometry_type;
			mIsNew				 = false;
			mAttributeCount = 0;

			// Loads a registered layer's fields from `<name>_attributes` in row order. A missing
			// table makes query() throw SQLiteException, which update() catches.
			String layerAttributeTable = quoteName(mName + "_attributes");

			Cursor c = mDb.query(layerAttributeTable, new String[] { "name", "type", "is_mandatory" }, null, null, null, null, null);
			if (c == null)
				return;
			try {
				if(c.getCount() > 0) {
					mAttributeNames = new String[MAX_ATTRIBUTES];
					mAttributeTypes = new int[MAX_ATTRIBUTES];
					mIsAttributeMandatory = new boolean[MAX_ATTRIBUTES];
					mAttributeMenuItemsMap = new HashMap<String, String[]>();

					for (boolean more=c.moveToFirst(); more; more=c.moveToNext()) {
						mAttributeNames[mAttributeCount] = c.getString(0);
						mAttributeTypes[mAttributeCount] = c.getInt(1);
						mIsAttributeMandatory[mAttributeCount] = (c.getInt(2) != 0);
						// Menu fields read their items from `<layer>_<field>_menu`. A submenu
						// field treats the field just before it as its menu: for each item of that
						// menu it loads `<layer>_<field>_<item>_menu` under the key field plus
						// item. The attributes table must therefore keep each submenu directly
						// after its menu.
						if (mAttributeTypes[mAttributeCount] == GisData.MENU_ATTRIBUTE_TYPE)
							{
							mAttributeMenuItemsMap.put(mAttributeNames[mAttributeCount], queryAttributeMenuItems(mAttributeNames[mAttributeCount]));
							}
						else if (mAttributeTypes[mAttributeCount] == GisData.SUBMENU_ATTRIBUTE_TYPE)
							{
							String[] menu_items = mAttributeMenuItemsMap.get(mAttributeNames[mAttributeCount-1]);
							for (int i = 0; i < menu_items.length; i++)
								{
								mAttributeMenuItemsMap.put(mAttributeNames[mAttributeCount]+menu_items[i], queryAttributeSubmenuItems(mAttributeNames[mAttributeCount], menu_items[i]));
								}
							}
						mAttributeCount++;
						}
					}
				}
			finally {
				c.close();
			}
		}

		public long getNonFilteredFeatureCount()
			{
			// No filter is applied in this class, so this returns the same count as
			// getFeatureCount().
			return getFeatureCount();
			}

		public long getFeatureCount()
			{
			// Counts rows in the layer's attribute table, one row per feature; the int read from
			// the cursor is widened to long on return.
			String query = String.format(Locale.ENGLISH, "select count() from %s", quoteName(mName));
			Cursor cursor = mDb.rawQuery(query, null);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
			}

		public GisData getJob()
			{
			return GisData.this;
			}

		public String getName()
			{
			return mName;
			}

		public int getGeometryType()
			{
			return mGeometryType;
			}

		public int	getAttributeCount()
			{
			return mAttributeCount;
			}

		public String getAttributeName(int index)
			{
			return mAttributeNames[index];
			}

		public int getAttributeType(int index)
			{
			return mAttributeTypes[index];
			}

		public boolean isAttributeMandatory(int index)
			{
			return mIsAttributeMandatory[index];
			}

		public void setAttributeName(int index, String name)
			{
			// Only the in-memory array changes. The columns and `<name>_attributes` rows of a
			// layer already in the database are not altered by this setter or the two that follow.
			mAttributeNames[index] = name;
			}

		public void setAttributeType(int index, int type)
			{
			mAttributeTypes[index] = type;
			}

		public void setAttributeMandatory(int index, boolean yes)
			{
			mIsAttributeMandatory[index] = yes;
			}

		public void addAttribute(final String name, int type, boolean is_mandatory)
			{
			// Appends at position mAttributeCount; beyond MAX_ATTRIBUTES the call is dropped
			// without notice. On a stored layer, the menu items of a menu field must be set with
			// setAttributeMenuItems() before this call, because addAttributeToDb() reads them from
			// the map at once.
			if (mAttributeCount < MAX_ATTRIBUTES)
				{
				mAttributeNames[mAttributeCount] = name;
				mAttributeTypes[mAttributeCount] = type;
				mIsAttributeMandatory[mAttributeCount] = is_mandatory;
				mAttributeCount++;
				if (!mIsNew)
					addAttributeToDb(name, type, is_mandatory);
				}
			}

		protected void addAttributeToDb(final String name, int type, boolean is_mandatory)
			{
			String what = null;
			switch (type)
				{
				case NUMERIC_ATTRIBUTE_TYPE:
				case BOOLEAN_ATTRIBUTE_TYPE: what = " integer"; break;
				case DECIMAL_ATTRIBUTE_TYPE: what = " double"; break;
				case TEXT_ATTRIBUTE_TYPE:
				case DATE_ATTRIBUTE_TYPE:
				case MENU_ATTRIBUTE_TYPE:
				case SUBMENU_ATTRIBUTE_TYPE:
				case PICTURE_ATTRIBUTE_TYPE: what = " text"; break;
				}

			// Adds the column to the layer table, then records the field in `<layer>_attributes`;
			// menu types also get their choice tables below.
			String alter = String.format(Locale.ENGLISH, "ALTER TABLE %s add column %s %s", quoteName(mName), quoteName(name), what);
                mDb.execSQL(alter);
                String layerAttributeTable = quoteName(mName + "_attributes");
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("type", type);
                values.put("is_mandatory", is_mandatory );
                mDb.insert(layerAttributeTable, null, values);
                
                if (type == GisData.MENU_ATTRIBUTE_TYPE)
				{
				String attribute_menu_table = quoteName(mName + "_" + name + "_menu");
				try
					{
					String create_menu_stmt =
							"create table " + attribute_menu_table + " (" +
							"_id integer primary key autoincrement, " +
							"item text);";
					mDb.execSQL(create_menu_stmt);
					}
				catch (SQLException e)
					{
					// If creating the table fails because it already exists, the existing table is
					// emptied instead, so the items inserted next replace the old ones rather than
					// adding to them.
					mDb.execSQL(String.format(Locale.ENGLISH, "delete from %s", attribute_menu_table));
					}
				String[] menu_items = mAttributeMenuItemsMap.get(name);
				addAttributeMenuItems(name, menu_items);
				}
				else if (type == GisData.SUBMENU_ATTRIBUTE_TYPE)
					{
					// addAttribute() has already counted the new field, so mAttributeCount-1 is
					// this submenu and mAttributeCount-2 is the field before it. That field's menu
					// items each name one submenu table.
					String[] menu_items = mAttributeMenuItemsMap.get(mAttributeNames[mAttributeCount-2]);
					for (int i = 0; i < menu_items.length; i++)
						{
						String attribute_menu_table = quoteName(mName + "_" + name + "_" + menu_items[i] + "_menu");
						try
							{
							String create_menu_stmt =
									"create table " + attribute_menu_table + " (" +
									"_id integer primary key autoincrement, " +
									"item text);";
							mDb.execSQL(create_menu_stmt);
                            }
						catch (SQLException e)
							{
							// Clear the table.
							mDb.execSQL(String.format(Locale.ENGLISH, "delete from %s", attribute_menu_table));
							}
						String[] submenu_items = mAttributeMenuItemsMap.get(name+menu_items[i]);
						addAttributeSubmenuItems(name, menu_items[i], submenu_items);
						}
					}
			}

		public void removeAttribute(int index)
			{
			// Shifts later entries left to close the gap; only the arrays change, not columns,
			// rows or menu tables. For fields [a,b,c] and index 0 the result is [b,c] with a count
			// of 2.
			if (mAttributeCount > 0)
				{
				while ( index < mAttributeCount - 1 )
					{
					mAttributeNames[index] = mAttributeNames[index + 1];
					mAttributeTypes[index] = mAttributeTypes[index + 1];
					mIsAttributeMandatory[index] = mIsAttributeMandatory[index + 1];
					index++;
					}
				mAttributeCount--;
				}
			}

		public boolean add()
			{
			mGeometryTableName = mName + "_geometry";

			// Writes a new layer's whole schema in one transaction: the registry row, the layer
			// table, menu tables with their items, the attributes rows, the geometry table and the
			// z-index row. A false return after a failed registry insert, or an exception from any
			// statement, skips setTransactionSuccessful(), so endTransaction() rolls all of it
			// back.
			mDb.beginTransaction();
			try
				{
                ContentValues values = new ContentValues();
                values.put("f_table_name", mName);
                // f_geometry_column is set to '_id'; GisFeature later matches feature ids against
                // this column when it reads attributes.
                values.put("f_geometry_column", "_id");
                values.put("g_table_name", mGeometryTableName);
                values.put("storage_type", 0);
                values.put("geometry_type", mGeometryType);
                values.put("coord_dimension", 3);
                values.put("max_ppr", 1);
                values.put("srid", 0);

                if (mDb.insert("geometry_columns", null, values) < 0)
					return false;

				// The layer table's first column is _id, which is why attribute getters read
				// cursor column idx+1. Fields Name (text) and Height (decimal) produce: create
				// table 'L' (_id integer primary key autoincrement, 'Name' text, 'Height' double).
				String query = "create table " + quoteName(mName) + " (_id integer primary key autoincrement";
				for (int i = 0; i < mAttributeCount; i++)
					{
					String what = null;
					switch (mAttributeTypes[i])
						{
						case NUMERIC_ATTRIBUTE_TYPE:
						case BOOLEAN_ATTRIBUTE_TYPE: what = " integer"; break;
						case DECIMAL_ATTRIBUTE_TYPE: what = " double"; break;
						case TEXT_ATTRIBUTE_TYPE:
						case DATE_ATTRIBUTE_TYPE:
						case MENU_ATTRIBUTE_TYPE:
						case SUBMENU_ATTRIBUTE_TYPE:
						case PICTURE_ATTRIBUTE_TYPE: what = " text"; break;
						}
					if (what != null)
						query += ", " + quoteName(mAttributeNames[i]) + what;

					if (mAttributeTypes[i] == GisData.MENU_ATTRIBUTE_TYPE)
						{
						String attribute_menu_table = quoteName(mName + "_" + mAttributeNames[i] + "_menu");
						try
							{
							String create_menu_stmt =
									"create table " + attribute_menu_table + " (" +
									"_id integer primary key autoincrement, " +
									"item text);";
							mDb.execSQL(create_menu_stmt);
                            }
						catch (SQLException e)
							{
							// Clear the table.
							mDb.execSQL(String.format(Locale.ENGLISH, "delete from %s", attribute_menu_table));
							}
						String[] menu_items = mAttributeMenuItemsMap.get(mAttributeNames[i]);
						addAttributeMenuItems(mAttributeNames[i], menu_items);
						}
					else if (mAttributeTypes[i] == GisData.SUBMENU_ATTRIBUTE_TYPE)
						{
						// A submenu takes its menu items from the field at i-1, so a submenu at
						// index 0 has no menu to read.
						String[] menu_items = mAttributeMenuItemsMap.get(mAttributeNames[i-1]);
						for (int j = 0; j < menu_items.length; j++)
							{
							String attribute_menu_table = quoteName(mName + "_" + mAttributeNames[i] + "_" + menu_items[j] + "_menu");
							try
								{
								String create_menu_stmt =
										"create table " + attribute_menu_table + " (" +
										"_id integer primary key autoincrement, " +
										"item text);";
								mDb.execSQL(create_menu_stmt);
								}
							catch (SQLException e)
								{
								// Clear the table.
								mDb.execSQL(String.format(Locale.ENGLISH, "delete from %s", attribute_menu_table));
								}
							String[] submenu_items = mAttributeMenuItemsMap.get(mAttributeNames[i]+menu_items[j]);
							addAttributeSubmenuItems(mAttributeNames[i], menu_items[j], submenu_items);
							}
						}
					}
				query += ");";
				mDb.execSQL(query);

				String layerAttributeTable = quoteName(mName + "_attributes");
				query = "create table " + layerAttributeTable + " (_id integer primary key autoincrement, name text, type integer, is_mandatory integer);";
				mDb.execSQL(query);

				ContentValues attr_val = new ContentValues();
				for (int i = 0; i < mAttributeCount; i++)
					{
					attr_val.put("name", mAttributeNames[i]);
					attr_val.put("type", mAttributeTypes[i]);
					attr_val.put("is_mandatory", mIsAttributeMandatory[i]);
					mDb.insert(layerAttributeTable, null, attr_val);
					}
				// Each geometry row is one point: gid is the feature id, seq the 1-based part
				// number, etype the geometry type, and x1/y1/z1 the easting, northing and height.
				mDb.execSQL("create table " + quoteName(mGeometryTableName) + " (gid integer, eseq integer, etype integer, seq integer, x1 double, y1 double,z1 double);");

				// Runs after the tables exist and before the commit, so the z-index shift and
				// insert roll back with everything else on failure.
				setZIndexForLayer(mName, mGeometryType);
				mDb.setTransactionSuccessful();
				}
			finally
				{
				mDb.endTransaction();
				}

			return true;
			}

		void alterIDColumn(long max_id)
			{
			String[] cols = { "seq" };
			String[] whereValues = { mName };
			// Sets the AUTOINCREMENT counter for the layer table in SQLite's sequence table,
			// inserting an entry when none exists and updating it otherwise. The next inserted
			// feature then gets an _id above max_id; for max_id 500 that is at least 501.
			Cursor cursor = mDb.query("SQLITE_SEQUENCE", cols, "name=?", whereValues, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() == 0)
					{
					// Need to add a new entry to the table.
					String insert_stmt = "insert into SQLITE_SEQUENCE (name, seq) values(?, ?)";
					mDb.execSQL(insert_stmt, new Object[] { mName, max_id });
					}
				else
					{
					// Need to update the current sequence value.
					String update_stmt = "update SQLITE_SEQUENCE SET seq=? where name=?";
					mDb.execSQL(update_stmt, new Object[] { max_id, mName });
					}
				cursor.close();
				}
			}

		public void delete()
			{
			// Removes the registry row; the layer, attributes and geometry tables; the z row; and
			// each menu and submenu choice table. Submenu table names come from the in-memory menu
			// items of the field before the submenu, so the map must still hold them when this
			// runs.
			mDb.delete("geometry_columns", "f_table_name=?", new String[] { mName });
			mDb.execSQL("DROP TABLE IF EXISTS " + quoteName(mName));
			mDb.execSQL("DROP TABLE IF EXISTS " + quoteName(mName + "_attributes"));
			mDb.execSQL("DROP TABLE IF EXISTS " + quoteName(mGeometryTableName));
			String[] args = new String[] { mName };
			mDb.execSQL("delete from layer_view_z_index where name=?", args);
			for (int i = 0; i < mAttributeCount; i++)
				{
				if (mAttributeTypes[i] == GisData.MENU_ATTRIBUTE_TYPE)
					{
					mDb.execSQL("DROP TABLE IF EXISTS " + quoteName(mName + "_" + mAttributeNames[i] + "_menu"));
					}
				else if (mAttributeTypes[i] == GisData.SUBMENU_ATTRIBUTE_TYPE)
					{
					String[] menu_items = getAttributeMenuItems(mAttributeNames[i-1]);
					if (menu_items.length > 0)
						{
						for (String item : menu_items)
							{
							String table = mName + "_" + mAttributeNames[i]+ "_" + item + "_menu";
							mDb.execSQL(String.format(Locale.ENGLISH, "drop table if exists %s", quoteName(table)));
							}
						}
					}
				}
			}

		public GisFeature getFirstFeature()
			{
			// Re-queries the layer's _id column on each call and positions on the first row; an
			// empty layer returns null. The same GisFeature object comes back every time, with its
			// attribute cursor closed and its id replaced, so read what you need from it before
			// moving.
			String table = quoteName(mName);
			if (mFeatureCursor != null)
				{
				mFeatureCursor.close();
				}
			mFeatureCursor = mDb.query(table, new String[] {"_id"}, null, null, null, null, null);
			if (mFeatureCursor != null && mFeatureCursor.moveToFirst())
				{
				if (mCurrentFeature == null)
					{
					mCurrentFeature = new GisFeature();
					}
				else
					mCurrentFeature.close();
				mCurrentFeature.setId(mFeatureCursor.getLong(0));
				return mCurrentFeature;
				}
			return null;
			}

		public GisFeature getNextFeature()
			{
			// Returns null before a first getFirstFeature() or getLastFeature() call, and at the
			// end. The isLast() test keeps the cursor from moving past the final row.
			if (mFeatureCursor == null || mFeatureCursor.isLast() || !mFeatureCursor.moveToNext())
				return null;
			mCurrentFeature.setId(mFeatureCursor.getLong(0));
			return mCurrentFeature;
			}

		public GisFeature getPreviousFeature()
			{
			// Mirror of getNextFeature(): it returns null at the first row and leaves the cursor
			// there.
			if (mFeatureCursor == null || mFeatureCursor.isFirst() || !mFeatureCursor.moveToPrevious())
				return null;
			mCurrentFeature.setId(mFeatureCursor.getLong(0));
			return mCurrentFeature;
			}

		public GisFeature getLastFeature()
			{
			// Same as getFirstFeature() but starts on the last row, for walking backwards with
			// getPreviousFeature().
			String table = quoteName(mName);
			if (mFeatureCursor != null)
				{
				mFeatureCursor.close();
				}
			mFeatureCursor = mDb.query(table, new String[] {"_id"}, null, null, null, null, null);
			if (mFeatureCursor != null && mFeatureCursor.moveToLast())
				{
				if (mCurrentFeature == null)
					{
					mCurrentFeature = new GisFeature();
					}
				else
					mCurrentFeature.close();
				mCurrentFeature.setId(mFeatureCursor.getLong(0));
				return mCurrentFeature;
				}
			return null;
			}

		public boolean isFirstFeature()
			{
			return (mFeatureCursor != null && mFeatureCursor.isFirst());
			}

		public boolean isLastFeature()
			{
			return (mFeatureCursor != null && mFeatureCursor.isLast());
			}

		public GisFeature getFeature(long id)
			{
			// Returns a fresh feature that is independent of the navigation cursor. No lookup
			// happens until its getters run, so an unknown id only shows up as null or zero
			// values.
			GisFeature feature = new GisFeature();
			feature.setId(id);
			return feature;
			}

		public GisFeature newFeature()
			{
			return new GisFeature();
			}

		public boolean addFeature(GisFeature feature)
			{
			return feature.add();
			}

		public void deleteFeature(long id)
			{
			try
				{
				// Deletes the attribute row and every geometry point of the feature in one
				// transaction, so neither is left behind without the other.
				mDb.beginTransaction();
				String attr_del = String.format(Locale.ENGLISH, "delete from %s where _id=%d", quoteName(mName), id);
				mDb.execSQL(attr_del);
				String geom_del = String.format(Locale.ENGLISH, "delete from %s where gid=%d", quoteName(mGeometryTableName), id);
				mDb.execSQL(geom_del);
				mDb.setTransactionSuccessful();
				}
			finally
				{
				mDb.endTransaction();
				}
			}

		public boolean updateFeature(GisFeature feature)
			{
			return feature.update();
			}

		public void setAttributeMenuItems(String attributeName, String[] menu_items)
			{
			// Only updates the map; the items reach the database when add() or addAttributeToDb()
			// creates the menu table.
			mAttributeMenuItemsMap.put(attributeName, menu_items);
			}

		public void setAttributeSubmenuItems(String attributeName, String menu_item, String[] submenu_items)
			{
			// Use the same attribute-name-plus-item concatenation that add(), delete() and loading
			// use; a menu item with no entry here leaves its submenu table empty.
			mAttributeMenuItemsMap.put(attributeName+menu_item, submenu_items);
			}

		private void addAttributeMenuItems(String attributeName, String[] menu_items)
			{
			String table = quoteName(mName + "_" + attributeName + "_menu");

			for (String item : menu_items)
				{
				ContentValues values = new ContentValues();
				values.put("item", item);
				mDb.insert(table, null, values);
				}
			}

		private void addAttributeSubmenuItems(String attributeName, String menu_item, String[] submenu_items)
			{
			String table = quoteName(mName + "_" + attributeName + "_" + menu_item + "_menu");

			if ( submenu_items != null )
				{
				for (String item : submenu_items)
					{
					ContentValues values = new ContentValues();
					values.put("item", item);
					mDb.insert(table, null, values);
					}
				}
			}

		public String[] getAttributeMenuItems(String attributeName)
			{
			return mAttributeMenuItemsMap.get(attributeName);
			}

		public String[] getAttributeSubmenuItems(String attributeName, String menu_item)
			{
			return mAttributeMenuItemsMap.get(attributeName+menu_item);
			}

		private String[] queryAttributeMenuItems(String attributeName)
			{
			// Returns the items in the table's natural row order, or null, not an empty array,
			// when the table has no rows.
			String attribute_menu_table = quoteName(mName + "_" + attributeName + "_menu");

			Cursor cursor = mDb.query(attribute_menu_table, new String[] {"item"}, null, null, null, null, null);
			if (cursor == null) {
				return null;
			}
			try {
				String[] items = null;
				int count = cursor.getCount();
				if (count > 0) {
					items = new String[count];
					cursor.moveToFirst();
					for (int i = 0; i < count; i++) {
						items[i] = cursor.getString(0);
						cursor.moveToNext();
					}
				}
				return items;
			}
			finally {
				cursor.close();
			}
		}

		private String[] queryAttributeSubmenuItems(String attributeName, String menu_item)
			{
		// Unlike the menu query, a failing query here, such as one on a missing table, is logged
		// and yields null instead of throwing.
		String attribute_submenu_table = quoteName(mName + "_" + attributeName + "_" + menu_item + "_menu");

			Cursor cursor = null;
			String[] items = null;
			try
				{
				cursor = mDb.query(attribute_submenu_table, new String[] {"item"}, null, null, null, null, null);
				if (cursor == null)
					return null;
				int count = cursor.getCount();
				if (count > 0)
					{
					items = new String[count];
					cursor.moveToFirst();
					for (int i = 0; i < count; i++)
						{
						items[i] = cursor.getString(0);
						cursor.moveToNext();
						}
					}
				return items;
				}
			catch (SQLException e)
				{
				Log.d(TAG, e.toString());
				return items;
				}
			finally
				{
				if (cursor != null)
					cursor.close();
				}
			}

		public void close()
		{
			// Releases the feature's attribute cursor and the navigation cursor; the next
			// getFirstFeature() or getLastFeature() builds new ones.
			if (mCurrentFeature != null) {
				mCurrentFeature.close();
				mCurrentFeature = null;
			}
			if (mFeatureCursor != null && !mFeatureCursor.isClosed()) {
				mFeatureCursor.close();
			}
		}

		public Bounds getBounds()
			{
			// Spatial bounds, filtering and indexing are not provided here: getBounds() returns
			// null, the filter calls do nothing, and supportsSpatialIndex() reports false.
			return null;
			}

		public boolean isReadOnly()
			{
			return false;
			}

		public void setSpatialFilter(double southBound, double westBound, double northBound, double eastBound) {
			// do nothing...
		}

		public void resetSpatialFilter()
			{
			}

		public boolean supportsSpatialIndex()
			{
			return false;
			}

		/**
		 * One feature of the layer, identified by its attribute-table _id. Attribute reads go
		 * through a cursor cached per id, and attribute writes collect in mAttributeValues until
		 * add() or update(). The geometry is a GisGeometry over the `<layer>_geometry` rows whose
		 * gid equals the id.
		 */
		public class GisFeature {
			/**
			 * Zero until the feature is stored or given an id; geometry writes are held back while
			 * the id is not positive.
			 */
			private long mFeatureId = 0;

			GisGeometry mGeometry = null;
			ContentValues mAttributeValues = null;
			Cursor mAttributesCursor = null;

			public long getId()
				{
				return mFeatureId;
				}

			private void setId(long id) {
				// Resetting the geometry clears its cached part count and part index, so both are
				// recomputed for the new id.
				if(mGeometry != null) {
					mGeometry.reset();
				}
				this.mFeatureId = id;
			}

			public void close()
				{
				if (mAttributesCursor != null) {
					mAttributesCursor.close();
					mAttributesCursor = null;
				}
			}

			public GisLayer getLayer()
			{
				return GisLayer.this;
			}

		/**
		 * Reads and writes the points of one part (seq) of the feature's geometry. query() loads
		 * the current part's points into mGeoCursor, and getFirstPoint() and getNextPoint() move
		 * that cursor while a single GisPoint reads from it. A newly built object has no cursor,
		 * so points can be read only after query() has run, for example through getGeometry().
		 */
		public class GisGeometry {
				/**
				 * Zero means unset; getType() then falls back to the layer's or row's type.
				 * addPoint() writes this value into etype.
				 */
				private int mGeometryType = 0;
				private Cursor mGeoCursor;
				ContentValues mContentValues = null;
				private GisPoint mCurrentPoint = null;
				/**
				 * 1-based part number, stored in the seq column.
				 */
				private int mPartIndex = 1;
				/**
				 * Cached number of distinct parts; zero means unknown and makes getGeometryCount()
				 * query again.
				 */
				private int mPartsCount = 0;
				/**
				 * Rowid of the last inserted point, or -1 before any insert; deleteLastPoint()
				 * relies on it.
				 */
				private long mLastPointId = -1;

				public GisGeometry() {
					mCurrentPoint = new GisPoint();
					mPartIndex = 1;
					// Counts parts using the feature id at construction time. For a feature not
					// yet stored, no rows match and the count comes out as 1.
					mPartsCount = getGeometryCount();
				}

				public GisGeometry(int index) {
					// The code given here is what addPoint() writes into etype.
					mGeometryType = index;
					mPartIndex = 1;
					mPartsCount = getGeometryCount();
				}

				void reset() {
					mPartsCount = 0;
					mPartIndex = 1;
				}

			private boolean hasGeometry()
				{
				// query() closes the cursor when the part has no points, so a closed cursor here
				// means there is no geometry.
				if (mGeoCursor == null || mGeoCursor.isClosed() || mGeoCursor.getCount() <= 0)
					return false;
				return true;
				}
			/**
			 * @brief
			 * Finds geometry in the database based on id and part index and prepares the cursor.
			 */
			private void query()
				{
				// Selects the points of part mPartIndex of this feature, with columns in the order
				// GisPoint reads them: etype 0, x1 1, y1 2, z1 3, rowid 4. No ORDER BY is given.
				String query = String.format(Locale.ENGLISH,
						"select etype, x1, y1, z1, rowid from %s where gid=? and seq=?",
						quoteName(mGeometryTableName));
				if (mGeoCursor != null)
					{
					mGeoCursor.close();
					}
				String[] args = new String[2];
				args[0] = String.format(Locale.ENGLISH, "%d", mFeatureId);
				args[1] = String.format(Locale.ENGLISH, "%d", mPartIndex);
				mGeoCursor = mDb.rawQuery(query, args);
				// On success the cursor stays on the first point, which getType() reads directly.
				if (mGeoCursor != null && !mGeoCursor.moveToFirst())
					{
					mGeoCursor.close();
					}
				}

			/**
			 * @brief Gets the geometry type.
			 * @return
			 */
			public int getType() {
				// getGeometryType() here is the layer's type. Only when the layer's type is 0 is
				// the type taken from the etype of the current point row, which requires query()
				// to have found a point.
				if (getGeometryType() == 0) {
					mGeometryType = mGeoCursor.getInt(0);
					return mGeometryType;
				}
				return getGeometryType();
			}

			public int getGeometryCount() {

				// Rows with seq values 1, 1 and 2 give 2 parts; a feature with no rows gives 1, so
				// at least one part is always reported.
				if (mPartsCount == 0) {
					String query = String.format(Locale.ENGLISH, "select count(distinct seq) from %s where gid=?", quoteName(mGeometryTableName));
					String[] args = new String[1];
					args[0] = String.format(Locale.ENGLISH, "%d", mFeatureId);
					Cursor cursor = mDb.rawQuery(query, args);
					cursor.moveToFirst();
					int count = cursor.getInt(0);
					cursor.close();
					mPartsCount = count;
					mPartsCount = Math.max(1, mPartsCount);
				}

				return mPartsCount;
				}

			public GisGeometry getGeometry(int idx)
				{
				// idx is 0-based and maps to seq idx+1. The result is a separate geometry with its
				// own cursor, which the caller should close(), or null when that part has no
				// points.
				GisGeometry geo = new GisGeometry();
				geo.mPartIndex = idx + 1;
				geo.query();
				if (geo.mGeoCursor == null || geo.mGeoCursor.getCount() <= 0) {
					geo.close();
					return null;
				}
				return geo;
			}

			public GisGeometry addGeometry() {
				GisGeometry geo = new GisGeometry();
				// Reserves the next part number: with 2 parts, the new geometry writes seq 3. It
				// also copies this geometry's type code.
				mPartsCount++;
				geo.mPartIndex = mPartsCount;
				geo.mGeometryType = mGeometryType;
				return geo;
			}

			public boolean addPoint(double northing, double easting, double height)
				{
				return addPoint(northing, easting, height, 0);
				}

			public boolean addPoint(double northing, double easting, double height, long Feature_ID)
				{
				// Builds a point row with eseq 1 and this geometry's type and part, putting the
				// northing in y1 and the easting in x1, then hands it to store().
				mContentValues = new ContentValues();
				mContentValues.put("eseq", 1);
				mContentValues.put("etype", mGeometryType);
				mContentValues.put("seq", mPartIndex);
				mContentValues.put("x1", easting);
				mContentValues.put("y1", northing);
				mContentValues.put("z1", height);
				return store();
				}

			public boolean store() {
				// Writes only when the feature already has a positive id, adding gid at that
				// moment; before that, the values stay in mContentValues and true is returned.
				// GisFeature.add() calls store() after inserting the attribute row. Each
				// addPoint() replaces mContentValues, so for a new feature only the last point's
				// values are written then.
				if(mFeatureId > 0) {
					mContentValues.put("gid", mFeatureId);
					String table = quoteName(mGeometryTableName);
					mLastPointId = mDb.insert(table, null, mContentValues);
					if (mLastPointId < 0)
						return false;
				}
				return true;
			}

			/**
			 * @brief
			 *
			 * This function could be used to delete a point you've just added in the case you finally don't need it.
			 */
			public void deleteLastPoint()
				{
				// Does nothing before the first successful insert; after one, it deletes that
				// single row by rowid.
				if (mLastPointId < 0)
					return;
				String stmt = String.format(Locale.ENGLISH, "delete from %s where rowid=%d", quoteName(mGeometryTableName), mLastPointId);
				mDb.execSQL(stmt);
				}

			public long getLastPointId()
					{
					return mLastPointId;
					}

			public void deletePoint(long pointId)
				{
				String stmt = String.format(Locale.ENGLISH, "delete from %s where rowid=%d", quoteName(mGeometryTableName), pointId);
				mDb.execSQL(stmt);
                }

			public boolean setPoint(double northing, double easting, double height) 
			{
		// Updates every geometry row of the feature, whatever its part, to these coordinates and
		// the current part number. Returns false when the feature has no rows.
		mContentValues = new ContentValues();
				mContentValues.put("x1", easting);
				mContentValues.put("y1", northing);
				mContentValues.put("z1", height);
				mContentValues.put("seq", mPartIndex);

				String table = quoteName(mGeometryTableName);
				int rows = mDb.update(table, mContentValues,"gid=" + mFeatureId, null);
				if (rows > 0)
					return true;
				return false;
			}

			public boolean setPoint(long pointId, double northing, double easting, double height)
				{
				// Updates one point, identified by a rowid from GisPoint.getId() or
				// getLastPointId().
				mContentValues = new ContentValues();
				mContentValues.put("x1", easting);
				mContentValues.put("y1", northing);
				mContentValues.put("z1", height);
				mContentValues.put("seq", mPartIndex);

				String table = quoteName(mGeometryTableName);
				int rows = mDb.update(table, mContentValues,"rowid=" + pointId,
								null);
				if (rows > 0)
					return true;
				return false;
			}

			public GisPoint getFirstPoint() {
				// Rewinds the cursor set by query() and returns the shared point object, now
				// reading the first row. getNextPoint() returns the same object, so its values
				// change as the cursor moves.
				mGeoCursor.moveToFirst();
				mCurrentPoint.mGeoCursor = mGeoCursor;
				return mCurrentPoint;
			}

			public GisPoint getNextPoint() {
				// isLast() is checked first so the cursor never moves past the end; null is
				// returned there.
				if (mGeoCursor.isLast() || !mGeoCursor.moveToNext())
					return null;
				mCurrentPoint.mGeoCursor = mGeoCursor;
				return mCurrentPoint;
			}

            public void close()
                {
				// Closes only the point cursor; the object can read points again after a new
				// query().
				if (mGeoCursor != null ) {
					if (!mGeoCursor.isClosed())
						mGeoCursor.close();

                }
                }
				}

			// Instances are handed out only through the geometry object above.
			public class GisPoint
				{
				/**
				 * Reads whatever row the geometry's cursor is on: latitude is y1 (the northing
				 * given to addPoint), longitude is x1 (the easting), and the id is the rowid.
				 */
				private Cursor mGeoCursor;
				public double getLatitude()
					{
					return mGeoCursor.getDouble(2);
				}

				public double getLongitude()
					{
					return mGeoCursor.getDouble(1);
				}

				public double getAltitude()
					{
					return mGeoCursor.getDouble(3);
				}

				public long getId() {
                    return mGeoCursor.getLong(4);
                    }
				}

			public GisGeometry getGeometry()
				{
				// For a stored feature, this reuses or creates the geometry and runs query() with
				// its current part index, which reset() returns to 1 when the id changes; it
				// returns null if that part has no points. For an unstored feature (id 0), it
				// returns whatever setGeometry() supplied, possibly null, without querying.
				if(mFeatureId > 0) {
					if (null == mGeometry) {
						mGeometry = new GisGeometry();
					}
					mGeometry.query();
					mGeometry.mPartIndex = 1;
					if (!mGeometry.hasGeometry())
						return null;
				}
				return mGeometry;
			}

			public GisGeometry newGeometry()
				{
				return new GisGeometry();
				}

			public GisGeometry newGeometry(int geometry_type)
				{
				return new GisGeometry(geometry_type);
				}

			public void setGeometry(GisGeometry geo) {
				// add() stores the geometry set here after the attribute row exists and the
				// feature has its id.
				mGeometry = geo;
			}

			private void queryAttributeValues() {

				// If we have a cursor, first check for the id. If they match, just reuse the cursor.
				if (mAttributesCursor == null
						|| mFeatureId != mAttributesCursor.getLong(0)
						|| mAttributesCursor.getColumnCount() - 1 != mAttributeCount) {
					String table = quoteName(mName);
					if (mAttributesCursor != null)
						mAttributesCursor.close();
					mAttributesCursor = mDb.query(table, null, mGeometryColumnName + "=" + mFeatureId, null, null, null, null);
					if (mAttributesCursor != null && !mAttributesCursor.moveToFirst()) {
						mAttributesCursor.close();
						mAttributesCursor = null;
					}
				}
			}

			public String getAttributeTextValue(int idx)
				{
				queryAttributeValues();
				if (mAttributesCursor == null)
					return null;
				return mAttributesCursor.getString(idx+1);  // Need to account for the hidden column i.e. row id.
				}

			public int getAttributeNumericValue(int idx)
				{
				queryAttributeValues();
				if (mAttributesCursor == null)
					return 0;
				return mAttributesCursor.getInt(idx+1);
				}

			public double getAttributeDecimalValue(int idx)
				{
				queryAttributeValues();
				if (mAttributesCursor == null)
					return 0.0;
				return mAttributesCursor.getDouble(idx+1);
				}

			public Date getAttributeDateValue(int idx)
				{
				queryAttributeValues();
				if (mAttributesCursor == null)
					return null;
				String date = mAttributesCursor.getString(idx+1);
				if (date != null)
					{
					// Dates are kept as yyyy-mm-dd text, the form setAttributeValue() writes;
					// valueOf() throws IllegalArgumentException for any other form.
					return java.sql.Date.valueOf(date);
					}
				return null;
				}

			public boolean getAttributeBooleanValue(int idx)
				{
				queryAttributeValues();
				if (mAttributesCursor == null)
					return false;
				// Booleans are stored as integers, so any nonzero value reads as true.
				return (mAttributesCursor.getInt(idx+1) != 0);
				}

			public void setAttributeValue(int idx, final String value) {
				if (null == mAttributeValues) {
					mAttributeValues = new ContentValues();
				}

				// Values collect in mAttributeValues under the quoted column name, so setting the
				// same index twice keeps only the last value. Nothing is written until add() or
				// update().
				String name = quoteName(getAttributeName(idx));
				mAttributeValues.put(name, value);
			}

			public void setAttributeValue(int idx, int value)
				{
				if (null == mAttributeValues) {
					mAttributeValues = new ContentValues();
				}

				String name = quoteName(getAttributeName(idx));
				mAttributeValues.put(name, value);
				}

			public void setAttributeValue(int idx, double value)
				{
				if (null == mAttributeValues) {
					mAttributeValues = new ContentValues();
				}

				String name = quoteName(getAttributeName(idx));
				mAttributeValues.put(name, value);
				}

			public void setAttributeValue(int idx, Date value)
				{
				if (null == mAttributeValues) {
					mAttributeValues = new ContentValues();
				}

				String name = quoteName(getAttributeName(idx));
				// Converted to the yyyy-mm-dd text that getAttributeDateValue() parses back; the
				// time of day is dropped.
				java.sql.Date date = new java.sql.Date(value.getTime());
				mAttributeValues.put(name, date.toString());
				}

			public void setAttributeValue(int idx, boolean value)
				{
				if (null == mAttributeValues) {
					mAttributeValues = new ContentValues();
				}

				String name = quoteName(getAttributeName(idx));
				mAttributeValues.put(name, value ? 1 : 0);
				}

			public boolean add() {

				// Inserts the attribute row, takes its _id as the feature id, then stores the
				// geometry under that id. The first field is passed as the null-column hack so
				// that a feature with no values set still gets a row. For a layer with no fields,
				// no row is inserted and the id is unchanged, so the geometry is written only if
				// that id is already positive.
				if(GisLayer.this.getAttributeCount() > 0) {

					String table = quoteName(mName);

					String field_name = quoteName(getAttributeName(0));

					mFeatureId = mDb.insert(table, field_name, mAttributeValues);

				if ( mFeatureId < 0 ) {
                    return false;
                    }
				}

				if(mGeometry != null) {
					return mGeometry.store();
				}

				return true;
			}

			public boolean update() {

				// Writes the values set through setAttributeValue() on this object; with none set,
				// it reports success without touching the database. Returns false when no row has
				// this _id.
				if(mAttributeValues == null)
					return true;
			
				String table = quoteName(mName);

				if ( mDb.update(table, mAttributeValues,"_id=" + mFeatureId,null) <= 0 ) {
					return false;
				}

				return true;
			}
		}
	}

	/**
	 * Logs raw position fixes with their time, averaging, antenna height and offset in
	 * raw_data_links, which the constructor creates if missing. Fixes are read back as Records
	 * filtered by location_time.
	 */
	public class RawLink
		{
		private static final String TABLE_NAME = "raw_data_links";
		private static final String		POINT_ID_FIELD = "point_id";
		private static final String		LAYER_ID_FIELD = "layer_id";
		private static final String		X_FIELD = "x";
		private static final String		Y_FIELD = "y";
		private static final String		Z_FIELD = "z";
		private static final String		TIME_FIELD = "location_time";
		private static final String		AVERAGING_TIME_FIELD = "averaging_time";
		private static final String		ANTENNA_HEIGHT_FIELD = "antenna_height";
		private static final String		OFFSET_DIST_FIELD = "offset_distance";
		private static final String		OFFSET_BEARING_FIELD = "offset_bearing";

		/**
		 * Column order of every Records query; Record getters read by position, from x at 0 to
		 * offset bearing at 7.
		 */
		private final String[] FIELDS = {
			X_FIELD, Y_FIELD, Z_FIELD,
			TIME_FIELD,
			AVERAGING_TIME_FIELD, ANTENNA_HEIGHT_FIELD, OFFSET_DIST_FIELD, OFFSET_BEARING_FIELD
			};

		/**
		 * An Iterable over one fixed query. The cursor opened in the constructor serves the first
		 * iterator() call, and each later call opens another cursor kept in mIterators. close()
		 * releases all of them and must be called when iteration is done.
		 */
		public class Records implements Iterable<Records.Record> {

			/**
			 * A view of the cursor's current row, not a copy. The iterator returns this same
			 * Record from every next(), so read its values before advancing.
			 */
			public class Record
				{
				Cursor mCursor;

				public Record(Cursor cursor) {
					mCursor = cursor;
				}

				public double getX() {
					return mCursor.getDouble(0);
				}

				public double getY() {
					return mCursor.getDouble(1);
				}

				public double getZ() {
					return mCursor.getDouble(2);
				}

				public long getTime()
					{
					return mCursor.getLong(3);
				}

				public int getAveragingTime() {
					return mCursor.getInt(4);
				}

				public double getAntennaHeight()
					{
					return mCursor.getDouble(5);
				}

				public double getOffsetDistance() {
					return mCursor.getDouble(6);
				}

				public double getOffsetBearing() {
					return mCursor.getDouble(7);
				}
			}

			public class RecIterator implements Iterator<Record> {

				private Cursor mCursor;
				private Record mRecord;

				RecIterator(Cursor c) {
					mCursor = c;
					mRecord = new Record(mCursor);
				}

				@Override
				public boolean hasNext() { return mCursor.getCount() > 0 && !mCursor.isLast(); }

				@Override
				public Record next() {
					mCursor.moveToNext();
					return mRecord;
				}

				@Override
				public void remove() { }

				boolean isEmpty() { return mCursor.getCount() <= 0; }
				void close() { mCursor.close(); }
			}

			private ArrayList<RecIterator> mIterators = new ArrayList<RecIterator>();
			private boolean mIteratorInUse = false;
			private RecIterator mIterator;
			private String mQuery;
			private String[] mArgs;

			Records(String query, String[] args) {
				mQuery = query;
				mArgs = args;
				Cursor c = mDb.query(TABLE_NAME, FIELDS, mQuery, mArgs, null, null,
						null);
				mIterator = new RecIterator(c);
				mIteratorInUse = false;
			}

			@Override
			@NonNull
			public Iterator<Record> iterator() {
				if (!mIteratorInUse) {
					mIteratorInUse = true;
					return mIterator;
				}
				Cursor c = mDb.query(TABLE_NAME, FIELDS, mQuery, mArgs, null, null,
						null);
				RecIterator iterator = new RecIterator(c);
				mIterators.add(iterator);
				return iterator;
			}

			public boolean isEmpty() { return mIterator.isEmpty(); }

			public void close()
				{
				if (null != mIterator) {
					mIterator.close();
				}
				for (RecIterator iterator : mIterators) {
					iterator.close();
				}
			}
		}

		public RawLink() {
			// Creates the table on the current database if needed, so logging works on a file that
			// has never stored fixes.
			createTable(mDb);
		}

		protected void createTable(SQLiteDatabase db) {
			String stmt =
					"create table if not exists " + TABLE_NAME + " (" +
							"id integer primary key autoincrement," +
							POINT_ID_FIELD + " integer, " +
							LAYER_ID_FIELD + " integer, " +

							X_FIELD + " double, " +
							Y_FIELD + " double, " +
							Z_FIELD + " double, " +

							TIME_FIELD + " integer, " +
							AVERAGING_TIME_FIELD + " integer, " +

							ANTENNA_HEIGHT_FIELD + " double, " +

							OFFSET_DIST_FIELD + " double, " +
							OFFSET_BEARING_FIELD + " double)";
			db.execSQL(stmt);
		}

		public void add(long time, double x, double y, double z,
						int averagingTime, double antennaHeight, double offsetDist, double offsetBearing)
			{
				try
				{
					ContentValues initialValues = new ContentValues();
					// point_id and layer_id are written as 0 on every insert. SQLiteException is
					// logged and dropped, so the caller never learns that a fix was lost.
					initialValues.put(POINT_ID_FIELD, 0);
					initialValues.put(LAYER_ID_FIELD, 0);

					initialValues.put(TIME_FIELD, time);
					initialValues.put(X_FIELD, x);
					initialValues.put(Y_FIELD, y);
					initialValues.put(Z_FIELD, z);

					initialValues.put(AVERAGING_TIME_FIELD, averagingTime);
					initialValues.put(ANTENNA_HEIGHT_FIELD, antennaHeight);

					initialValues.put(OFFSET_DIST_FIELD, offsetDist);
					initialValues.put(OFFSET_BEARING_FIELD, offsetBearing);

					mDb.insert(TABLE_NAME, null, initialValues);
				} catch (SQLiteException e)
				{
					Log.d("GisData.RawLink", e.toString());
				}
			}

		public Records getRecords()
			{
			return new Records(null, null);
			}

		/**
		 * @brief
		 * @param sessionStartTime
		 * @return
		 *
		 * Assumes a new session has started with the specified time.
		 */
		public Records getUnlimitedRecords(long sessionStartTime)
			{
			String[] whereArgs = new String[1];
			whereArgs[0] = String.format(Locale.US, "%d", sessionStartTime);
			// Selects fixes at or after the start with no upper bound, which suits a session that
			// is still running.
			return new Records("location_time >= ?", whereArgs);
			}

		/**
		 * @brief
		 * @param sessionStartTime
		 * @param sessionStopTime
		 * @return
		 *
		 * Assumes that both session start and stop times are provided, so that they specify the start and end.
		 */
		public Records getLimitedRecords(long sessionStartTime, long sessionStopTime)
			{
			String[] whereArgs = new String[2];
			whereArgs[0] = String.format(Locale.US, "%d", sessionStartTime);
			whereArgs[1] = String.format(Locale.US, "%d", sessionStopTime);
			// BETWEEN includes both ends. A fix stamped exactly at the stop time, which getLinks()
			// may take from the next session's start, therefore falls in both sessions' ranges.
			return new Records("location_time between ? and ?", whereArgs);
			}
		}

		/**
		 * Keeps named time spans in raw_data_sessions, one row per unique name, and lists them by
		 * start time so that each session can return the RawLink fixes inside its span.
		 */
		public class RawSession
		{
			/**
			 * The version 2 migration drops this table; createTable() brings it back empty the
			 * next time a RawSession is built.
			 */
			private final String TABLE_NAME = "raw_data_sessions";
			private final String ID_FIELD = "id";
			private final String SESSION_NAME_FIELD = "session";
			private final String STARTED_AT_FIELD = "started_at";
			private final String STOPPED_AT_FIELD = "stopped_at";

		RawSession(SQLiteDatabase db)
			{
			createTable(db);
			}

		void createTable(SQLiteDatabase db)
			{
			String stmt = "create table if not exists " + TABLE_NAME + " (" +
					ID_FIELD + " integer primary key autoincrement," +
					SESSION_NAME_FIELD + " text unique, " +
					STARTED_AT_FIELD + " integer, " +
					STOPPED_AT_FIELD + " integer)";
			db.execSQL(stmt);
			}

		public class Records implements Iterable<Records.Record> {

			class Record
				{
					Cursor mCursor;
					Record(Cursor cs) { mCursor = cs; }
					String getSessionName() { return mCursor.getString(0); }
					long getStartTime() { return mCursor.getLong(1); }
					long getStopTime() { return mCursor.getLong(2); }
					RawLink.Records getLinks()
						{
						// For sessions which have the stop time, we must search for points from start to stop time.
						// For the current session, we must account for both cases - if the current session is still
						// running or the next session has started already. For the latter case, we again are able to find limited range
						// of points; otherwise, we use the unlimited records.
						long startTime = getStartTime();
						// Example with sessions A (start 100, stop 0) and B (start 200). For A,
						// the cursor steps to B, takes 200 as the stop and steps back, giving
						// fixes from 100 to 200. For B, the last row with stop 0, the result is
						// every fix from 200 on.
						long stopTime = getStopTime();
						// If the stop time is zero, we check if we're still on the current session. If there is a session following the current one, we query a limited range.
						if(0 == stopTime && !mCursor.isLast()) {
							mCursor.moveToNext();
							stopTime = getStartTime();
							// Stepping back restores the position that the iterator's next next()
							// call continues from.
							mCursor.moveToPrevious();
						}

						if (0 != stopTime)
						  return new RawLink().getLimitedRecords(startTime, stopTime);

						return new RawLink().getUnlimitedRecords(startTime);
						}
			}

			public class RecIterator implements Iterator<Record>
				{
				private Cursor mCursor;
				private Record mRecord;
				RecIterator(Cursor c)
					{
					mCursor = c;
					mRecord = new Record(mCursor);
					}
				@Override
				public boolean hasNext() { return mCursor.getCount() > 0 && !mCursor.isLast(); }

				@Override
				public Record next()
					{
					mCursor.moveToNext();
					return mRecord;
					}
				@Override
				public void remove()
					{
					}
				boolean isEmpty() { return mCursor.getCount() <= 0; }
				void close() { mCursor.close(); }
				}

			private ArrayList<RecIterator> mIterators = new ArrayList<RecIterator>();
			private boolean mIteratorInUse = false;
			private RecIterator mIterator;
			Records()
				{
				String[] cols = { SESSION_NAME_FIELD, STARTED_AT_FIELD, STOPPED_AT_FIELD };
				// Ascending start time is what lets getLinks() treat the next row as the following
				// session.
				Cursor c = mDb.query(TABLE_NAME, cols, null, null, null, null, STARTED_AT_FIELD+" asc");
				mIterator = new RecIterator(c);
				}
			
			@Override
			@NonNull
			public Iterator<Record> iterator()
					{
					if (!mIteratorInUse)
						{
						mIteratorInUse = true;
						return mIterator;
						}
					String[] cols = { SESSION_NAME_FIELD, STARTED_AT_FIELD, STOPPED_AT_FIELD };
					Cursor c = mDb.query(TABLE_NAME, cols, null, null, null, null, STARTED_AT_FIELD+" asc");
					RecIterator iterator = new RecIterator(c);
					mIterators.add(iterator);
					return iterator;
					}

			public boolean isEmpty() { return mIterator.isEmpty(); }
			public void close()
				{
				if (null != mIterator)
					{
					mIterator.close();
					}
				for (RecIterator iterator : mIterators)
					{
					iterator.close();
					}
				}
			}

		public void start(String name, long start_time)
			{
			try
				{
				String[] whereArgs = new String[1];
				whereArgs[0] = name;
				// A new name inserts a row with only the name and start time. An existing name is
				// restarted with the new start time and a stop time of 0, which getLinks() treats
				// as still open. A SQLiteException is swallowed without logging.
				long records_count = DatabaseUtils.queryNumEntries(mDb, TABLE_NAME, "session=?", whereArgs);
				if (records_count == 0)
					{
					ContentValues initialValues = new ContentValues();
					initialValues.put(SESSION_NAME_FIELD, name);
					initialValues.put(STARTED_AT_FIELD, start_time);
					mDb.insert(TABLE_NAME, null, initialValues);
					}
				else
					{
					ContentValues values = new ContentValues();
					values.put(STARTED_AT_FIELD, start_time);
					values.put(STOPPED_AT_FIELD, 0);
					mDb.update(TABLE_NAME, values, "session=?", whereArgs);
					}
				}
			catch (SQLiteException e)
				{
				}
			}

		public void stop(String name, long stop_time)
			{
			String[] whereArgs = new String[1];
			whereArgs[0] = name;
			ContentValues values = new ContentValues();
			values.put(STOPPED_AT_FIELD, stop_time);
			// Sets the stop time of the named session; an unknown name updates no row, and nothing
			// is reported.
			mDb.update(TABLE_NAME, values, "session=?", whereArgs);
			}

		Records getSessions()
			{
			return new Records();
			}
		}

	public RawSession createRawSession()
		{
		// Each call creates the sessions table if it is missing before returning the helper.
		return new RawSession(mDb);
		}

	public RawLink createRawLink()
	{
		return new RawLink();
	}

	public static int getMaxAttributesCount()
	{
		// Equals GisLayer.MAX_ATTRIBUTES; change the two values together.
		return 100;
	}
}
