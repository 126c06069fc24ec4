/*
 * Exposes shapefile-style data sources read through GDAL/OGR as the app's GisData, GisLayer and
 * GisFeature types. A static SourceRegistry, shared by every GisOgr instance, keeps one open OGR
 * DataSource per path with a reference count. GisOgr's open, create and close only adjust that
 * registry, and each Layer looks up its OGR layer through it by path and layer index. A Layer
 * wraps one OGR layer: it converts extents, spatial filters and point coordinates between WGS84
 * and a layer-local or app-wide coordinate system, and it drives the feature cursor. Feature and
 * its geometry classes read and write attributes through an OGRFieldMapper and coordinates through
 * OGR geometries.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renveren.mobilemapperfield.DataSource.FileMenuAttribute;
import com.renveren.mobilemapperfield.DataSource.Shapefile;
import com.renveren.mobilemapperfield.Gis.Bounds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.gdal.gdalconst.gdalconst;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;

/**
 * Each instance holds one data source path plus access mode, units and coordinate-system settings
 * read at construction; inner Layer objects read these outer fields directly.
 */
@SuppressWarnings("deprecation")
public class GisOgr extends GisData
{
	private static final String TAG = "GisOgr";
	
	// Default coordinate system; no transformation is needed when it is active
	private static final String WGS84_WKT = "COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563] ,TOWGS84[0, 0, 0, 0, 0, 0, 0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]";
	
	/**
	 * Static, so two GisOgr objects opening the same path share one DataSource handle and one
	 * reference count.
	 */
	private static SourceRegistry registry = new SourceRegistry();
	private Context mContext = null;
	private String mPath;
	private Driver mDriver;

	private int mAreaUnits;
	private int mLinearUnits;
	private CoordinateSystem mCoordSystem;
	private boolean mIsNeedTransformation = false;
	private int mAccess = gdalconst.GA_ReadOnly;
	
	public GisOgr(Context context)
	{
		super(context);
		mContext = context;
		
		// Drivers are registered before the shapefile driver is looked up; the registry
		// constructor does the same for its own driver field.
		ogr.RegisterAll();
		mDriver = Shapefile.getDriver();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unit preferences are stored as strings and parsed here, so a non-numeric stored value
		// throws NumberFormatException.
		mLinearUnits = Integer.parseInt(prefs.getString("l_units", "0"));
		mAreaUnits = Integer.parseInt(prefs.getString("sq_units", "0"));
		SharedPreferences sharedPref = context.getSharedPreferences(MapActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
		String wkt = sharedPref.getString("CurrentCSWKT", WGS84_WKT);
		// A CoordinateSystem is built and mIsNeedTransformation set only when the stored WKT
		// differs from the default. Otherwise mCoordSystem stays null, and layers without their
		// own .wkt file use stored coordinates unchanged.
		if (!wkt.equals(WGS84_WKT))
		{
			mCoordSystem = new CoordinateSystem();
			mCoordSystem.set(wkt);
			mCoordSystem.setLinearUnits(mLinearUnits);
			
			mIsNeedTransformation = true;
		}
	}

	@Override
	public boolean isImportSupported()
	{
		return false;
	}

	@Override
	public boolean isReadOnly()
	{
		return mAccess == gdalconst.GA_ReadOnly;
	}

	@Override
	public boolean create(String path)
	{
		mPath = path;
		mAccess = gdalconst.GA_Update;
		// Succeeds when the registry holds a DataSource for the path; if the path is already
		// registered, its reference count is raised instead of a new source being created.
		return registry.create(path) != null;
	}
	
	@Override
	public boolean open(String path)
	{
		mPath = path;
		// Always asks the registry for update access, but mAccess keeps its earlier value, so
		// isReadOnly reports the setting from construction or the last two-argument open.
		registry.open(mPath, gdalconst.GA_Update);
		
		// Success is judged only by registry membership: a failed first open leaves the path
		// unregistered, and a failed reopen with a different access mode drops the existing entry.
		return isOpen();
	}
	
	@Override
	public boolean open(String path, boolean readOnly)
	{
		mAccess = readOnly ? gdalconst.GA_ReadOnly : gdalconst.GA_Update;
		mPath = path;
		
		registry.open(mPath, mAccess);

		return isOpen();
	}
	
	@Override
	public void close()
	{
		// Only decrements the shared count; the DataSource is released when the count reaches
		// zero, so each successful open or create needs a matching close.
		registry.close(mPath);
	}

	@Override
	public boolean isOpen()
	{
		return registry.contains(mPath);
	}

	@Override
	public int getLayerCount()
	{
		// Returns 0 when the path is not registered instead of dereferencing a null source.
		return registry.get(mPath) != null ? registry.get(mPath).GetLayerCount() : 0;
	}
	
	@Override
	public Layer getLayer(int nIndex)
	{
		// The index is kept so the Layer can fetch its OGR layer again after the registry reopens
		// the DataSource.
		return new Layer(registry.get(mPath).GetLayer(nIndex), nIndex);
	}

	@Override
	public GisLayer newLayer(String name, int geometryType)
	{
		// The returned Layer has no OGR layer yet; it collects a name, type and attributes until
		// Layer.add creates the layer.
		return new Layer(name, geometryType);
	}

	@Override
	public void deleteLayer(int nLayer)
	{
		// The registry releases the DataSource, deletes the layer's files and reopens the source
		// with the same access and reference count.
		registry.removeLayer(mPath, nLayer);
	}
	
	@Override
	public void update()
	{
		// Reopens the registered DataSource so changes on disk become visible, or registers the
		// path read-only when it is not registered yet.
		registry.update(mPath);
	}

	/**
	 * Maps each path to one DSource. Opening an already-registered path reuses its handle and
	 * increments the count, and closeDS releases the native handle and removes the entry.
	 */
	private static class SourceRegistry
	{
		private String TAG = "GisOgr.SourceRegistry";
		private Driver mDriver;
		
		@SuppressWarnings("unused")
		private class DSource
		{
			/**
			 * Native handle; it is replaced whenever the path is reopened with another access mode
			 * or refreshed by update or removeLayer.
			 */
			DataSource mDs;
			/**
			 * Number of open or create calls not yet matched by close; the entry is released when
			 * this reaches 0.
			 */
			int mRefCounter = 0;
			int mAccess = gdalconst.GA_ReadOnly;

			DSource(DataSource ds, int access)
			{
				mDs = ds;
				mRefCounter = 1;
				mAccess = access;
			}
		}

		private Map<String, DSource> mSources = new HashMap<String, DSource>(10);

		SourceRegistry()
		{
			ogr.RegisterAll();
			mDriver = Shapefile.getDriver();
		}

		private DataSource openNewDS(String path, int access)
		{
			// A failed Open yields a null handle; the DSource is then discarded and nothing is
			// registered.
			DSource dsMmd = new DSource(mDriver.Open(path, access), access);
			if (dsMmd.mDs == null)
				return null;
			mSources.put(path, dsMmd);
			return dsMmd.mDs;
		}

		private void closeDS(String path)
		{
			// Expects an entry for the path. It deletes the native handle and removes the mapping
			// whatever the reference count is.
			DSource dsMmd = mSources.get(path);
			if (dsMmd.mDs != null)
			{
				dsMmd.mDs.delete();
			}
			mSources.remove(path);
		}

		/**
		 * Handles three cases: a new path is opened fresh; a registered path with the same access
		 * only gets its count raised; a different access mode reopens the file and replaces the
		 * shared handle. For example, a path opened read-only twice (count 2) and then opened for
		 * update ends with one update handle and count 3, seen by all holders.
		 */
		public DataSource open(String path, int access)
		{
			if (!mSources.containsKey(path))
			{
				return openNewDS(path, access);
			}
			else
			{
				DSource dsMmd = mSources.get(path);
				if (dsMmd.mAccess == access)
				{
					dsMmd.mRefCounter++;
				}
				else
				{
					// The new handle is opened before the old one is deleted, so a failed reopen
					// never leaves a half-replaced entry.
					DataSource ds = mDriver.Open(path, access);
					if (ds != null)
					{
						if (dsMmd.mDs != null)
						{
							dsMmd.mDs.delete();
						}
						dsMmd.mDs = ds;
						dsMmd.mAccess = access;
						dsMmd.mRefCounter++;
					}
					else
					{
						// If reopening with the other access mode fails, the whole entry is
						// dropped, including the counts held by earlier openers.
						closeDS(path);
						return null;
					}
				}
				return dsMmd.mDs;
			}
		}

		public DataSource create(String path)
		{
			if (!mSources.containsKey(path))
			{
				// Data sources created here are registered with update access and a count of 1.
				DSource dsMmd = new DSource(mDriver.CreateDataSource(path), gdalconst.GA_Update);
				if (dsMmd.mDs == null)
					return null;
				mSources.put(path, dsMmd);
			}
			else
			{
				DSource dsMmd = mSources.get(path);
				dsMmd.mRefCounter++;
			}
			return mSources.get(path).mDs;
		}
		
		public boolean contains(String path)
		{
			return mSources.containsKey(path);
		}
		
		/**
		 * Returns null, with a debug log, for an unregistered path; callers such as getLayerCount
		 * rely on this.
		 */
		public DataSource get(String path)
		{
			if (mSources.containsKey(path))
				return mSources.get(path).mDs;
				
			Log.d(TAG, String.format(Locale.ENGLISH, "Querying non-existed %s", path));
			return null;
		}
		
		public void close(String path)
		{
			// Unknown paths are ignored. A count of 2 drops to 1 and keeps the source open; a
			// count of 1 drops to 0 and closes it.
			DSource dsMmd = mSources.get(path);
			if (dsMmd != null)
			{
				dsMmd.mRefCounter--;
				if (dsMmd.mRefCounter == 0)
					closeDS(path);
			}
		}

		/**
		 * Treats path as a folder and deletes the files named exactly layerName plus one of the
		 * listed extensions. The prefix test is case-sensitive and the full-name test is not, so
		 * for layer "roads", "roads.SHP" is deleted but "roads2.shp" and "ROADS.shp" are not.
		 */
		private void deleteLayerImpl(String path, final String layerName)
		{
			final String[] exts = { ".shp", ".dbf", ".prj", ".qix", ".shx", ".mnu", ".mnd", ".drw", ".wkt" };
			File folderToDelete = new File(path);
			if (folderToDelete.exists() && folderToDelete.isDirectory())
			{
				FilenameFilter filter = new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String file)
					{
						for (String ext : exts)
						{
							if (file.startsWith(layerName) && file.equalsIgnoreCase(layerName + ext))
								return true;
						}
						return false;
					}
				};
				File[] filesToDelete = folderToDelete.listFiles(filter);
				// Files that fail to delete are logged and skipped; the loop carries on with the
				// rest.
				for (File f : filesToDelete)
				{
					if (f.exists())
					{
						boolean deleted = f.delete();
						if (!deleted)
						{
							Log.d(TAG, String.format(Locale.ENGLISH, "%s couldn't be deleted", layerName));
						}
					}
				}
			}
		}

		/**
		 * The DataSource is released before deleting so the files are not held open, then reopened
		 * with the same access. The reference count is kept, and the entry is removed if the
		 * reopen fails.
		 */
		void removeLayer(String path, String layerName)
		{
			DSource dsMmd = mSources.get(path);
			if (dsMmd != null)
			{
				dsMmd.mDs.delete();
				
				deleteLayerImpl(path, layerName);
				
				dsMmd.mDs = mDriver.Open(path, dsMmd.mAccess);
				if (dsMmd.mDs == null)
					mSources.remove(path);
			}
		}

		void removeLayer(String path, int nLayer)
		{
			DSource dsMmd = mSources.get(path);
			if (dsMmd != null)
			{
				// The layer name is read before the handle is deleted, since the layer object is
				// not usable after that.
				String layerName = dsMmd.mDs.GetLayer(nLayer).GetName();
				dsMmd.mDs.delete();
				
				deleteLayerImpl(path, layerName);

				dsMmd.mDs = mDriver.Open(path, dsMmd.mAccess);
				if (dsMmd.mDs == null)
					mSources.remove(path);
			}
		}
		
		/**
		 * Swaps in a fresh handle with the registered access mode, keeping the reference count. A
		 * failed reopen removes the entry, leaving the old handle undeleted.
		 */
		void update(String path)
		{
			DSource dsMmd = mSources.get(path);
			if (dsMmd != null)
			{
				DataSource ds = mDriver.Open(path, dsMmd.mAccess);
				if (ds == null)
				{
					mSources.remove(path);
				}
				else
				{
					if (dsMmd.mDs != null)
					{
						dsMmd.mDs.delete();
					}
					dsMmd.mDs = ds;
				}
			}
			else // a source that isn't registered yet gets registered read-only
			{
				open(path, gdalconst.GA_ReadOnly);
			}
		}
	}

	/**
	 * Holds a SQLiteOpenHelper that opens a version-1 database at a given path. Its onCreate and
	 * onUpgrade do nothing, so no schema is created or migrated.
	 */
	private class LocalStore
	{
		private SQLiteDatabase mDb;
		private DbHelper mDbHelper;

		private class DbHelper extends SQLiteOpenHelper
		{
			private static final int DATABASE_VERSION = 1;

			DbHelper(Context context, String path)
			{
				super(context, path, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db)
			{
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}

		}
	}
	
	/**
	 * A Layer works in one of two modes. It is either backed by the OGR layer at mLayerIndex in
	 * the registered DataSource, or pending, with mName, mMmdGeometryType and mAttributeNames kept
	 * until add creates the OGR layer.
	 */
	public class Layer extends GisLayer
	{
		private org.gdal.ogr.Layer mLayer;

		/**
		 * Attribute names added before the OGR layer exists; add() uses them to create fields in
		 * order.
		 */
		private ArrayList<String> mAttributeNames = new ArrayList<String>(15);
		private int mMmdGeometryType = 0;
		private String mName = "";
		private Bounds mBounds = new Bounds();
		private OGRFieldMapper mAttributesMap;
		private long mRealFeatureCount = -1;  // Cached unfiltered feature count, -1 when unknown
		/**
		 * One Feature object is reused for every cursor result. Each navigation call replaces, and
		 * deletes, the OGR feature it held, so a returned feature is only valid until the next
		 * navigation call.
		 */
		private Feature mFeatureHolder = new Feature(null);
		/**
		 * Cursor position. In custom-order mode it is used as the FID of the current feature.
		 */
		private int mCurPos = 0;
		/**
		 * Set by getPreviousFeature; while true, getNextFeature fetches by FID instead of reading
		 * sequentially.
		 */
		private boolean mUseCustomOrder = false;
		private FileMenuAttribute mMenu = new FileMenuAttribute();
		/**
		 * True when a non-empty <layer>.wkt file exists. It gives the layer's own system priority
		 * over the app-wide one, even when that file holds the default WKT.
		 */
		private boolean mHasLocalWkt = false;
		private CoordinateSystem mLayerCS;
		private int mLayerIndex = -1; 
		
		public Layer(String name, int geometryType)
		{
			super(name, geometryType);
			mAttributesMap = new OGRFieldMapper(mLinearUnits, mAreaUnits, mContext);
			mName = name;
			mMmdGeometryType = geometryType;
		}
		
		public Layer(String filePath, String srcTblName, String fidColName, int geometryType)
		{
			super(filePath, srcTblName, fidColName, geometryType);
			mAttributesMap = new OGRFieldMapper(mLinearUnits, mAreaUnits, mContext);
			mMmdGeometryType = geometryType;
			// A layer described by file path and table starts with a known total of 0 features, so
			// addFeature and deleteFeature keep the count up to date.
			mRealFeatureCount = 0;
		}
		
		public Layer(org.gdal.ogr.Layer layer, int nIndex)
		{
			super(layer.GetName(), 0);
			mLayerIndex = nIndex;
			mMmdGeometryType = getMmdGeometryType(layer.GetGeomType());
			// The two corners are built from the extent pairs (in[0], in[2]) and (in[1], in[3]),
			// with x first, before any transformation.
			double[] in = layer.GetExtent(); // west, east, south, north
			double[] nw = {in[0], in[2], 0.0};
			double[] se = {in[1], in[3], 0.0};
			//convert to mmd
			String wkt = readWkt(layer.GetName());
			mHasLocalWkt = !wkt.isEmpty();
			// A .wkt equal to the default leaves mLayerCS null while mHasLocalWkt is true, so
			// getTransformer returns null and the layer's coordinates are used as stored.
			if (!wkt.isEmpty() && 
					!wkt.equals(WGS84_WKT))
			{
				mLayerCS = new CoordinateSystem();
				mLayerCS.set(wkt);
			}
			CoordinateSystem transformer = getTransformer();
			if (transformer != null)
			{
				// Each corner is converted to WGS84 separately; only x and y are kept.
				double[] res = transformer.toWgs(in[0], in[2], 0.0);
				nw[0] = res[0];
				nw[1] = res[1];
				res = transformer.toWgs(in[1], in[3], 0.0);
				se[0] = res[0];
				se[1] = res[1];
			}
			mBounds.set(nw[0], nw[1], se[0], se[1]);
			
			mAttributesMap = OGRFieldMapper.createImportMap(layer, mLinearUnits, mAreaUnits, mContext);
			// The spatial filter is cleared before counting so mRealFeatureCount holds the
			// unfiltered total.
			layer.SetSpatialFilter(null);
			mRealFeatureCount = layer.GetFeatureCount();
			// Uses the outer data source path, which is the folder holding the layer's companion
			// files.
			loadMenus(mPath, layer);
		}
		private void fetchLayer()
		{
			// Always re-reads the layer from the registry, which requires mPath to be registered;
			// this keeps the wrapper current after the DataSource is reopened.
			mLayer = registry.get(mPath).GetLayer(mLayerIndex);
		}
		private org.gdal.ogr.Layer getLayer()
		{
			if (mLayer == null)
				fetchLayer();
			return mLayer;
		}
		/**
		 * Reads only the first line of <mPath>/<layerName>.wkt. A missing or unreadable file falls
		 * into the empty catch and yields "".
		 */
		private String readWkt(String layerName)
		{
			String wkt = "";
			String path = mPath + File.separator + layerName + ".wkt";
			
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(path));
				String line;
				try
				{
					line = br.readLine();
					if (line != null)
						wkt = line;
				}
				finally
				{
					br.close();
				}
			}
			catch (IOException e)
			{
				
			}
			return wkt;
		}
		/**
		 * A layer-local system takes precedence over the app-wide one; null means coordinates need
		 * no conversion.
		 */
		private CoordinateSystem getTransformer()
		{
			CoordinateSystem transformer = null;
			if (mHasLocalWkt)
			{
				transformer = mLayerCS;
			}
			else if (mIsNeedTransformation)
			{
				transformer = mCoordSystem;
			}
			return transformer;
		}
		private void loadMenus(String path, org.gdal.ogr.Layer layer)
		{
			// Menus are loaded only when the path contains a separator. Each field's name and
			// index are passed, so menu definitions are matched per attribute.
			int idx = path.lastIndexOf(File.separator);
			String layerName = layer.GetName();
			if (idx != -1)
			{
				for (int i = 0; i < layer.GetLayerDefn().GetFieldCount(); i++)
				{
					String attributeName = getAttributeName(i);
					mMenu.load(path, layerName, attributeName, i);
				}
			}
		}
		
		@Override
		public boolean add()
		{
			boolean res = true;
			// Layer creation runs only when no OGR layer is found and the layer has a name;
			// otherwise the result only reports whether a layer exists.
			org.gdal.ogr.Layer layer = getLayer();
			// if layer wasn't created yet
			if (layer == null && !mName.isEmpty())
			{
				int gdalGeometryType = 0;
				// Maps the app's codes to 2.5D OGR types: 1 gives point, 2 gives line string, 3
				// gives polygon. Any other code leaves 0 and nothing is created.
				switch (mMmdGeometryType)
				{
					case 1:
						gdalGeometryType = ogr.wkbPoint25D;
						break;
					case 2:
						gdalGeometryType = ogr.wkbLineString25D;
						break;
					case 3:
						gdalGeometryType = ogr.wkbPolygon25D;
						break;
					default:
						break;
				}
				
				if (gdalGeometryType != 0)
				{
					DataSource ds = registry.get(mPath);
					if (ds == null)
					{
						// If the path is not registered yet, the data source is created and
						// registered here.
						ds = registry.create(mPath);
					}

					if (ds != null)
					{
						CoordinateSystem transformer = getTransformer();
						// New layers get the transformer's WKT when one applies, otherwise the
						// default WGS84 one.
						String wkt = WGS84_WKT;
						if (transformer != null)
						{
							wkt = transformer.getWkt();
						}
						layer = ds.CreateLayer(mName,
								new SpatialReference(wkt),
								gdalGeometryType);
						
						// create attribures
						if (layer != null)
						{
							mLayer = layer;
							// The new layer is taken to be the last one in the data source; later
							// fetchLayer calls use this index.
							mLayerIndex = ds.GetLayerCount() - 1;
							// Fields are created from the map entries and names collected by
							// addAttribute while the layer was pending.
							for (int i = 0; i < mAttributesMap.fieldCount(); i++)
								mAttributesMap.createField(mAttributeNames.get(i), layer, i);
						}
					}
				}
			}
			
			res = layer != null;
			return res;
		}

		@Override
		public boolean isReadOnly()
		{
			return GisOgr.this.isReadOnly();
		}

		@Override
		public int getGeometryType()
		{
			// Requires a backed layer, because the type is read from OGR each call.
			return getMmdGeometryType(getLayer().GetGeomType());
		}

		@Override
		public String getName()
		{
			org.gdal.ogr.Layer ogrLayer = getLayer();
			// Pending layers report the name given at construction.
			return ogrLayer != null? ogrLayer.GetName() : mName; 
		}
		
		@Override
		public void addAttribute(String name, int type, boolean isMandatory) 
		{
			// The map and name list are updated first. A RuntimeException from createField is only
			// logged, so the attribute then exists only in the map and list until add() creates
			// fields from them.
			mAttributesMap.addFieldByMmd(name, type, mContext);
			mAttributeNames.add(name);
			try
			{
				mAttributesMap.createField(name, getLayer(), mAttributesMap.fieldCount() - 1);
			}
			catch (RuntimeException ex)
			{
				Log.d(TAG, ex.toString());
			}
		}
		
		@Override
		public void removeAttribute(int nIndex) 
		{
			mAttributesMap.removeField(nIndex);
			mAttributeNames.remove(nIndex);
			// remove from table as well. Rare case is when attribute doesnt exist in table, but map can't differentiate
			// so just check before removing and use nIndex because field and map indices are the same
			if (nIndex < getAttributeCount())
				getLayer().DeleteField(nIndex);
		}
		

		@Override
		public int getAttributeCount()
		{
			int count = 0;
			// Counts OGR fields when backed; for a pending layer it counts names collected so far.
			org.gdal.ogr.Layer ogrLayer = getLayer();
			if (ogrLayer != null)
				count = ogrLayer.GetLayerDefn().GetFieldCount();
			else
				count = mAttributeNames.size();
			
			return count;
		}

		@Override
		public String getAttributeName(int nAttribute)
		{
			org.gdal.ogr.Layer ogrLayer = getLayer();
			return ogrLayer != null ? ogrLayer.GetLayerDefn().GetFieldDefn(nAttribute).GetName() : mAttributeNames.get(nAttribute);
		}
		
		@Override
		public int getAttributeType(int nAttribute) 
		{
			// Menu membership is checked before submenu; only attributes in neither take their
			// type from the field map.
			if (mMenu.isMenuAttribute(getAttributeName(nAttribute)))
			{
				return 6; // menu attribute
			}
			else if (mMenu.isSubmenu(getAttributeName(nAttribute)))
			{
				return 8; // submenu attribute
			}
			
			return mAttributesMap.getAttribute(nAttribute).getType();
		}
		
		@Override
		public String[] getAttributeMenuItems(String menuAttributeName)
		{
			return mMenu.getMenuItems(menuAttributeName);
		}
		
		@Override
		public String[] getAttributeSubmenuItems(String menuAttributeName, String activeMenuItem)
		{
			return mMenu.getSubmenuItems(menuAttributeName, activeMenuItem);
		}

		@Override
		public void setSpatialFilter(double southBound, double westBound, double northBound, double eastBound)
		{
			org.gdal.ogr.Layer layer = getLayer();
			// The unfiltered total is computed lazily, before the new filter changes what
			// GetFeatureCount reports.
			if (mRealFeatureCount == -1)
			{
				layer.SetSpatialFilter(null);
				mRealFeatureCount = layer.GetFeatureCount();
			}
			// Inputs are in degrees; the rectangle corners are (west, south) and (east, north) as
			// (x, y).
			double[] nw = {westBound, southBound, 0.0};
			double[] se = {eastBound, northBound, 0.0};
			CoordinateSystem transformer = getTransformer();
			if (transformer != null)
			{
				// toLocal takes latitude before longitude, hence the swapped argument order, and
				// returns local x, y.
				double[] res = transformer.toLocal(southBound, westBound, 0.0);
				nw[0] = res[0];
				nw[1] = res[1];
				res = transformer.toLocal(northBound, eastBound, 0.0);
				se[0] = res[0];
				se[1] = res[1];
			}
			layer.SetSpatialFilterRect(nw[0], nw[1], se[0], se[1]);
		}

		@Override
		public void resetSpatialFilter()
		{
			org.gdal.ogr.Layer layer = getLayer();
			layer.SetSpatialFilter(null);
		}
		
		@Override
		public Bounds getBounds()
		{
			return mBounds;
		}

		@Override
		public boolean supportsSpatialIndex()
		{
			return true;
		}
		
		@Override
		public void delete()
		{
			// Removal is by name; the registry reopens the data source afterwards, so this layer's
			// cached OGR handle is refreshed through fetchLayer on next use.
			registry.removeLayer(mPath, getName());
		}

		@Override
		public long getFeatureCount()
		{
			// The result honours any active spatial filter; getNonFilteredFeatureCount gives the
			// total instead.
			fetchLayer();
			return getLayer().GetFeatureCount();
		}
		
		@Override
		public long getNonFilteredFeatureCount()
		{
			// Falls back to the filtered count only when no total has been cached.
			long res = mRealFeatureCount;
			if (res == -1)
				res = getFeatureCount();
			return res;
		}
		
		private GisFeature getFeatureHolder(org.gdal.ogr.Feature feature)
		{
			// A null OGR feature, meaning the end of the data or a missing FID, maps to a null
			// GisFeature and leaves the holder unchanged.
			if (feature != null)
			{
				mFeatureHolder.setOGRFeature(feature);
				return mFeatureHolder;
			}

			return null;
		}

		@Override
		public GisFeature getFirstFeature()
		{
			// Resets reading and position and returns to sequential mode, so a following
			// getNextFeature honours the spatial filter.
			fetchLayer();
			org.gdal.ogr.Layer layer = getLayer();
			layer.ResetReading();
			mCurPos = 0;
			mUseCustomOrder = false;
			return getFeatureHolder(layer.GetNextFeature());
		}

		@Override
		public GisFeature getNextFeature()
		{
			org.gdal.ogr.Layer layer = getLayer();
			org.gdal.ogr.Feature feature;
			// In custom-order mode the next feature is fetched by FID mCurPos + 1; otherwise it is
			// read sequentially.
			if (mUseCustomOrder)
				feature = layer.GetFeature(mCurPos + 1);
			else		
				feature = layer.GetNextFeature();
			if (feature != null)
			{
				// The position only advances when a feature was found, so repeated calls at the
				// end keep returning null.
				mCurPos++;
				return getFeatureHolder(feature);
			}

			return null;
		}

		@Override
		public GisFeature getPreviousFeature()
		{
			// Switches to FID mode until getFirstFeature or getLastFeature resets it. For example,
			// at mCurPos 3 this fetches FID 2 and sets mCurPos to 2, and a following
			// getNextFeature fetches FID 3.
			mUseCustomOrder = true;
			org.gdal.ogr.Feature feature = getLayer().GetFeature(mCurPos - 1);
			if (feature != null)
				mCurPos--;

			return getFeatureHolder(feature);
		}
		
		@Override
		public GisFeature getLastFeature()
		{
			fetchLayer();
			org.gdal.ogr.Layer layer = getLayer();
			layer.ResetReading();
			mUseCustomOrder = false;
			// With 5 features the position becomes 4 and FID 4 is fetched; with none it becomes -1
			// and null is returned.
			mCurPos = (int) (layer.GetFeatureCount() - 1);
			
			return mCurPos >= 0 ? getFeatureHolder(layer.GetFeature(layer.GetFeatureCount() - 1)) : null;
		}
		
		@Override
		public boolean isFirstFeature()
		{
			return mCurPos == 0;
		}
		
		@Override
		public boolean isLastFeature()
		{
			// Compares against the current, possibly filtered, count each time.
			return mCurPos == getLayer().GetFeatureCount() - 1;
		}
		
		@Override
		public GisFeature getFeature(long nIndex)
		{
			fetchLayer();
			// The index is used both as the new position and as the FID to fetch.
			mCurPos = (int) nIndex;
			return getFeatureHolder(getLayer().GetFeature(nIndex));
		}
		
		@Override
		public Feature newFeature()
		{
			// Returns a separate Feature, not the shared holder, built from the layer definition;
			// nothing is written until addFeature.
			return new Feature(new org.gdal.ogr.Feature(getLayer().GetLayerDefn()));
		}

		@Override
		public boolean addFeature(GisFeature feature)
		{
			// The cached total is adjusted only when it is known (-1 means not yet counted).
			if (mRealFeatureCount != -1)
				mRealFeatureCount++;
			return feature.add();
		}

		@Override
		public void deleteFeature(long fid)
		{
			if (mRealFeatureCount != -1)
				mRealFeatureCount--;
			int res = getLayer().DeleteFeature(fid);
			if (res != 0)
			{
				Log.d(TAG, String.format(Locale.ENGLISH, "DeleteFeature filed: %d", res));
			}
			// The shapefile driver's REPACK statement physically removes deleted records from the
			// layer's files.
			registry.get(mPath).ExecuteSQL(String.format(Locale.ENGLISH, "repack %s", getLayer().GetName()));
		}
		
		@Override
		public boolean updateFeature(GisFeature feature)
		{
			return feature.update();
		}

		// Maps an OGR geometry type to 0 (unknown), 1 (point), 2 (line), 3 (polygon), or -1 if unsupported
		private int getMmdGeometryType(int gdalGeometryType)
		{
			switch (gdalGeometryType)
			{
			case ogr.wkbUnknown:
			case ogr.wkbNone:
				return 0;
			case ogr.wkbPoint:
			case ogr.wkbPoint25D:
			case 2001: // measured (M) variant
			case 3001: // ZM variant
				return 1;
			case ogr.wkbLineString:
			case ogr.wkbLineString25D:
			case ogr.wkbMultiLineString:
			case ogr.wkbMultiLineString25D:
			case 2002:
			case 2005:
			case 3002:
			case 3005:
				return 2;
			case ogr.wkbPolygon:
			case ogr.wkbPolygon25D:
			case ogr.wkbMultiPolygon:
			case ogr.wkbMultiPolygon25D:
			case 2003:
			case 2006:
			case 3003:
			case 3006:
				return 3;
			default:
				break;
			}
			return -1;
		}

		/**
		 * Wraps one OGR feature. Attribute access goes through the layer's field map by index, and
		 * geometry access goes through a reused Geometry.
		 */
		public class Feature extends GisFeature
		{
			private org.gdal.ogr.Feature mFeature;
			private Geometry mGeometry = new Geometry();

			protected Feature(org.gdal.ogr.Feature feature)
			{
				mFeature = feature;
			}

			protected void setOGRFeature(org.gdal.ogr.Feature feature)
			{
				// The previous native feature is deleted before being replaced, so any caller
				// still using it loses it.
				if (mFeature != null)
					mFeature.delete();
				mFeature = feature;
			}

			@Override
			public long getId()
			{
				return mFeature.GetFID();
			}

			@Override
			public String getAttributeTextValue(int nIndex)
			{
				// Indices at or past the attribute count give a default result: "" here, 0, 0.0,
				// null and false in the getters below.
				return (nIndex < getAttributeCount()) ? mAttributesMap.getAttribute(nIndex).getFieldAsString(mFeature, nIndex) : "";
			}

			@Override
			public int getAttributeNumericValue(int nIndex)
			{
				if (nIndex >= getAttributeCount())
					return 0;
				try
				{
					return mAttributesMap.getAttribute(nIndex).getFieldAsInteger(mFeature, nIndex);
				}
				catch (ParseException ex)
				{
					Log.d(TAG, ex.toString());
				}
				return 0;
			}

			@Override
			public double getAttributeDecimalValue(int nIndex)
			{
				if (nIndex >= getAttributeCount())
					return 0;
				try
				{
					return mAttributesMap.getAttribute(nIndex).getFieldAsDouble(mFeature, nIndex);
				}
				catch (ParseException ex)
				{
					Log.d(TAG, ex.toString());
				}
				
				return 0;
			}

			@Override
			public Date getAttributeDateValue(int nIndex)
			{
				return (nIndex < getAttributeCount()) ? mAttributesMap.getAttribute(nIndex).getFieldAsDate(mFeature, nIndex) : null;
			}

			@Override
			public boolean getAttributeBooleanValue(int nIndex)
			{
				return (nIndex < getAttributeCount()) ? mAttributesMap.getAttribute(nIndex).getFieldAsBoolean(mFeature, nIndex) : false;
			}
			
			@Override
			public void setAttributeValue(int nAttribute, String value)
			{
				// Writes to indices at or past the attribute count are silently ignored.
				if (nAttribute < getAttributeCount())
					mAttributesMap.getAttribute(nAttribute).setAttributeValue(mFeature, nAttribute, value);
			}

			@Override
			public void setAttributeValue(int nAttribute, int value)
			{
				if (nAttribute < getAttributeCount())
					mAttributesMap.getAttribute(nAttribute).setAttributeValue(mFeature, nAttribute, value);
			}

			@Override
			public void setAttributeValue(int nAttribute, double value)
			{
				if (nAttribute < getAttributeCount())
					mAttributesMap.getAttribute(nAttribute).setAttributeValue(mFeature, nAttribute, value);
			}
			
			@Override
			public void setAttributeValue(int nAttribute, Date value)
			{
				if (nAttribute < getAttributeCount())
					mAttributesMap.getAttribute(nAttribute).setAttributeValue(mFeature, nAttribute, value);
			}

			@Override
			public void setAttributeValue(int nAttribute, boolean value)
			{
				if (nAttribute < getAttributeCount())
					mAttributesMap.getAttribute(nAttribute).setAttributeValue(mFeature, nAttribute, value);
			}

			@Override
			public Geometry getGeometry()
			{
				// Reuses one Geometry object per feature, pointed at the feature's current
				// geometry reference.
				if (mGeometry != null && mFeature != null)
				{
					mGeometry.mGeometryRef = mFeature.GetGeometryRef();
					if (mGeometry.mGeometryRef == null)	// Avoiding exceptions
						return null;
					// a single part without own points: use that part
					if (mGeometry.getGeometryCount() == 1 && mGeometry.mGeometryRef.GetPointCount() == 0)
					{
						mGeometry.mGeometryRef = mGeometry.mGeometryRef.GetGeometryRef(0);
					}
				}
				else
					return null;
				return mGeometry;
			}
			
			@Override
			public Geometry newGeometry()
			{
				return new Geometry();
			}

			@Override
			public Geometry newGeometry(int type)
			{
				// The requested type is ignored; the geometry type is taken from the layer when
				// points are added.
				return newGeometry();
			}
			
			private void copyAttributeValue(GisFeature src, GisFeature target, int nAttribute, int type)
			{
				// Copies one attribute by type code: 2 as integer, 3 as double, 5 as boolean, 4 as
				// date, and 1, 6, 7, 8 as text; other codes copy nothing.
				switch (type)
				{
				case 2:
					target.setAttributeValue(nAttribute, src.getAttributeNumericValue(nAttribute));
					break;
				case 3:
					target.setAttributeValue(nAttribute, src.getAttributeDecimalValue(nAttribute));
					break;
				case 5:
					target.setAttributeValue(nAttribute, src.getAttributeBooleanValue(nAttribute));
					break;
				case 4:
					target.setAttributeValue(nAttribute, src.getAttributeDateValue(nAttribute));
					break;
				case 1:
				case 6:
				case 7:
				case 8:
					target.setAttributeValue(nAttribute, src.getAttributeTextValue(nAttribute));
					break;
				default:
					break;
				}
			}
			
			@Override
			public boolean add()
			{
				try
				{
					// OGR returns 0 on success; any RuntimeException from the layer is logged and
					// reported as false.
					return Layer.this.getLayer().CreateFeature(mFeature) == 0;
				}
				catch (RuntimeException ex)
				{
					Log.d(TAG, ex.toString());
				}
				return false;
			}

			@Override
			public boolean update()
			{
				return Layer.this.getLayer().SetFeature(mFeature) == 0;
			}

			public class Point extends GisPoint
			{
				/**
				 * Array as returned by OGR GetPoint: x (longitude), y (latitude), z (altitude).
				 */
				private double[] mCoords;
				
				public Point()
				{
				}

				@Override
				public double getLatitude()
				{
					return mCoords[1];
				}

				@Override
				public double getLongitude()
				{
					return mCoords[0];
				}

				@Override
				public double getAltitude()
				{
					return mCoords[2];
				}
			}

			public class Geometry extends GisGeometry
			{
				private org.gdal.ogr.Geometry mGeometryRef;
				/**
				 * One part object is reused by getGeometry, so each call repoints the part
				 * returned earlier.
				 */
				private Geometry mGeometryPart = null;
				private int mPointIndex = 0;
				private Point mPoint = new Point();
				
				public Geometry()
				{
				}
				
				@Override
				public int getGeometryCount()
				{
					if (mGeometryRef != null)
						return mGeometryRef.GetGeometryCount();
					// With no OGR geometry attached, the geometry counts as a single part.
					return 1;
				}
				
				@Override
				public Geometry getGeometry(int nIndex)
				{
					if (mGeometryPart == null)
						mGeometryPart = new Geometry();
					mGeometryPart.mGeometryRef = mGeometryRef.GetGeometryRef(nIndex); 
					return mGeometryPart;
				}
				
				@Override
				public int getType()
				{
					// The layer's own type is used first; only layers of unknown type (0) fall
					// back to this geometry's type.
					int res = Layer.this.getGeometryType();
					if (res == 0)
					{
						res = getMmdGeometryType(mGeometryRef.GetGeometryType());
					}
					return res;
				}
				
				private void extract(int idx, org.gdal.ogr.Geometry geom)
				{
					// Only x and y are transformed to WGS84, passing altitude 0; z keeps the
					// stored value.
					mPoint.mCoords = geom.GetPoint(idx);
					CoordinateSystem transformer = getTransformer();
					if (transformer != null)
					{
						double[] cs = transformer.toWgs(mPoint.mCoords[0], mPoint.mCoords[1], 0.0);
						mPoint.mCoords[0] = cs[0];
						mPoint.mCoords[1] = cs[1];
					}
				}
				
				@Override
				public Point getFirstPoint()
				{
					mPointIndex = 0;
					extract(mPointIndex, mGeometryRef);
					return mPoint;
				}
				
				@Override
				public Point getNextPoint()
				{
					extract(++mPointIndex, mGeometryRef);
					// Returns null once the index passes the last point of the geometry.
					return mPointIndex < mGeometryRef.GetPointCount() ? mPoint : null;
				}
				
				@Override
				public boolean addPoint(double latitude, double longitude, double altitude)
				{
					// For points, a new 2.5D point is set on the feature and true is returned. For
					// lines, the point is appended to mGeometryRef, created when missing, which is set
					// on the feature, and true is returned.
					mMmdGeometryType = getMmdGeometryType(Layer.this.getLayer().GetGeomType());
					if (mMmdGeometryType == 1)
					{
						org.gdal.ogr.Geometry geometry = new org.gdal.ogr.Geometry(ogr.wkbPoint25D);
						CoordinateSystem transformer = getTransformer();
						if (transformer != null)
						{
							// Local results come back as x, y, z, so they go into SetPoint in that
							// order; untransformed input is stored longitude-first.
							double[] res = transformer.toLocal(latitude, longitude, altitude);
							geometry.SetPoint(0, res[0], res[1], res[2]);
						}
						else
						{
							geometry.SetPoint(0, longitude, latitude, altitude);
						}
						mFeature.SetGeometry(geometry);
						
						return true;
					}
					else if (mMmdGeometryType == 2)
					{
						// The line string persists in mGeometryRef, so successive calls append
						// points to the same line and reset it on the feature each time.
						if (mGeometryRef == null)
							mGeometryRef = new org.gdal.ogr.Geometry(ogr.wkbLineString25D);
						CoordinateSystem transformer = getTransformer();
						if (transformer != null)
						{
							double[] res = transformer.toLocal(latitude, longitude, altitude);
							mGeometryRef.AddPoint(res[0], res[1], res[2]);
						}
						else
						{
							mGeometryRef.AddPoint(longitude, latitude, altitude);
						}
						mFeature.SetGeometry(mGeometryRef);
						
						return true;
					}
					return false;
				}

				@Override
				public boolean setPoint(double latitude, double longitude, double altitude)
				{
					// Works only for point layers, as recorded in the Layer's type field by
					// construction or the last addPoint.
					if (mMmdGeometryType != 1)
						return false;
					
					if (mGeometryRef == null)
					{
						mGeometryRef = new org.gdal.ogr.Geometry(ogr.wkbPoint25D);
					}
					
					CoordinateSystem transformer = getTransformer();
					if (transformer != null)
					{
						double[] res = transformer.toLocal(latitude, longitude, altitude);
						mGeometryRef.SetPoint(0, res[0], res[1], res[2]);
					}
					else
					{
						mGeometryRef.SetPoint(0, longitude, latitude, altitude);
					}
					mFeature.SetGeometry(mGeometryRef);
					
					return true;
				}
			}
			
			/**
			 * Walks every point of a feature's geometry in order, using a single-sequence
			 * extractor for simple geometries and a part-by-part one for polygons and multi-lines.
			 */
			public class PrimitiveGeometry extends GisGeometry 
			{
				private org.gdal.ogr.Geometry mGeometry;
				private Point mPoint = new Point();
				private Extractor mExtractor; 
				
				public PrimitiveGeometry()
				{
				}
				
				private void extractCoords(int idx, org.gdal.ogr.Geometry geom)
				{
					mPoint.mCoords = geom.GetPoint(idx);
					CoordinateSystem transformer = getTransformer();
					if (transformer != null)
					{
						double[] cs = transformer.toWgs(mPoint.mCoords[0], mPoint.mCoords[1], 0.0);
						mPoint.mCoords[0] = cs[0];
						mPoint.mCoords[1] = cs[1];
					}
					
				}
				@Override
				public int getGeometryCount()
				{
					return mGeometry.GetGeometryCount();
				}
				
				@Override
				public GisGeometry getGeometry(int nIndex)
				{
					// Returns a fresh empty Geometry whatever the index.
					return new Geometry();
				}
				
				@Override
				public int getType()
				{
					int res = Layer.this.getGeometryType();
					if (res == 0)
					{
						res = getMmdGeometryType(mGeometry.GetGeometryType());
					}
					return res;
				}
				
				/**
				 * The expected call order is moveToFirst and readPoint, then repeated hasNext,
				 * moveToNext and readPoint.
				 */
				private abstract class Extractor
				{
					public abstract void moveToFirst();
					public abstract boolean hasNext();
					public abstract void moveToNext();
					public abstract void readPoint();
				}
				
				private class NormalExtractor extends Extractor
				{
					/**
					 * Index into the geometry's own point list.
					 */
					private int mIndex;
					
					@Override
					public void moveToFirst()
					{
						mIndex = 0;
					}
					
					@Override
					public boolean hasNext()
					{
						return mIndex < mGeometry.GetPointCount();
					}
					
					@Override
					public void moveToNext()
					{
						mIndex++;
					}
					
					@Override
					public void readPoint()
					{ 
						extractCoords(mIndex, mGeometry);
					}
				}
				
				private class MultiExtractor extends Extractor
				{
					/**
					 * Index of the current part and of the point within it; mGeometryRef caches
					 * that part.
					 */
					private int mPartIndex = 0;
					private int mIndex = 0;
					private org.gdal.ogr.Geometry mGeometryRef;
					
					@Override
					public void moveToFirst()
					{
						mPartIndex = 0;
						mIndex = 0;
						mGeometryRef = mGeometry.GetGeometryRef(mPartIndex);
					}
					
					@Override
					public boolean hasNext()
					{
						// True while parts remain after the current one, or while on the last part
						// with points after the current index. For rings of 4 and 5 points it
						// turns false at part 1, index 4.
						return mPartIndex < mGeometry.GetGeometryCount() - 1 || 
								mPartIndex == mGeometry.GetGeometryCount() - 1	&&
											  mIndex < mGeometry.GetGeometryRef(mPartIndex).GetPointCount() - 1;
					}

					@Override
					public void moveToNext()
					{
						mIndex++;
						int gc = mGeometry.GetGeometryCount();
						int pc = mGeometryRef.GetPointCount();
						String s = Layer.this.getLayer().GetName();
						// When the index runs past the current part and another part exists, the
						// walk moves to point 0 of the next part; for example, index 4 of a
						// 4-point part becomes part 1, index 0.
						if (mIndex >= mGeometryRef.GetPointCount() && 
								mPartIndex < mGeometry.GetGeometryCount() - 1)
						{
							mPartIndex++;
							mIndex = 0;
							mGeometryRef = mGeometry.GetGeometryRef(mPartIndex);
						}
					}
					
					@Override
					public void readPoint()
					{
						extractCoords(mIndex, mGeometryRef);
					}
				}
				
				@Override
				public Point getFirstPoint()
				{
					// The geometry is re-read from the feature each time, and the extractor is
					// chosen by type because polygons and multi-lines keep their points in
					// sub-geometries.
					mGeometry = mFeature.GetGeometryRef();
					int type = mGeometry.GetGeometryType();
					if (type == ogr.wkbPolygon25D || 
							type == ogr.wkbMultiLineString25D ||
							type == ogr.wkbPolygon ||
							type == ogr.wkbMultiLineString ||
							type == 2003 || // measured (M) and ZM variants
							type == 2005 ||
							type == 3005 ||
							type == 3003)
					{
						mExtractor = new MultiExtractor();
					}
					else
					{
						mExtractor = new NormalExtractor();
					}
					mExtractor.moveToFirst();
					mExtractor.readPoint();
					
					return mPoint;
				}
				
				@Override
				public Point getNextPoint()
				{
					// Returns null without moving once the extractor reports no further point.
					if (!mExtractor.hasNext())
						return null;
					mExtractor.moveToNext();
					mExtractor.readPoint();
					
					return mPoint;
				}
			}
		}
	}
}
