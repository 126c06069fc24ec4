/*
 * Presents a read-only OGR datasource and a writable SQLite database, kept as data.mmd inside the
 * dataset directory, as one set of layers. open, create and update first open the OGR source;
 * syncWritable then opens or creates the database and adds an empty copy of each OGR layer that is
 * missing there, with its id column shifted past the OGR features. preloadLayers wraps each
 * distinct writable layer name in a Layer, which pairs it with the OGR layer of the same name and
 * walks OGR features first, then SQL ones. open or create must run before any method that reaches
 * mWritable.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.renveren.mobilemapperfield.Gis.Bounds;
import com.renveren.mobilemapperfield.Gis.DataUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MixedData extends GisData {
	private String mPath;
	/**
	 * Appended to the dataset directory, so "/maps/site" gives "/maps/site/data.mmd".
	 */
	private static String WRITABLE_SUFFIX = File.separator + "data.mmd";
	private Context mContext;
	private GisData mWritable;
	private GisOgr mReadOnly;
	private List<String> mLayerNames = new ArrayList<String>(15);
	/**
	 * Wrappers built by preloadLayers; close and update empty it, and getLayer indexes into it.
	 */
	private List<Layer> mLayers = new ArrayList<Layer>(15);

	public MixedData(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * An existing instance is closed and reused rather than replaced; the caller must then open or
	 * create a file on it.
	 */
	private void createWriteable() {
		if (mWritable != null)
			mWritable.close();
		else
			mWritable = new GisData(mContext);
	}

	private void createReadOnly() {
		if (mReadOnly != null)
			mReadOnly.close();
		else
			mReadOnly = new GisOgr(mContext);
	}

	/**
	 * mWritable must be non-null. The first update refreshes its layer list so getLayerByName sees
	 * layers already stored in the file.
	 */
	private void syncWritable(String path) throws SQLException {
		String writable = path + WRITABLE_SUFFIX;

		if (!new File(writable).exists())
			mWritable.create(writable);
		else
			mWritable.open(writable);

		mWritable.update();

		if (mReadOnly != null) {
			for (int i = 0; i < mReadOnly.getLayerCount(); ++i) {
				GisLayer layer = mReadOnly.getLayer(i);
				// if the layer does not exist on the database, we create an
				// empty one and fill it with attributes to be the same as on
				// the ogr datasource
				if (mWritable.getLayerByName(layer.getName()) == null) {
					DataUtils.createLayer(mReadOnly.getLayer(i), mWritable);
					// Refreshing here lets the next line find the layer just created by name.
					mWritable.update();

					// then we make the ids start after the ogr features
					mWritable.getLayerByName(layer.getName()).alterIDColumn(layer.getNonFilteredFeatureCount());
				}
			}
		}
	}

	public SQLiteDatabase getDatabase() {
		return mWritable.getDatabase();
	}

	public String getFilePath() {
		return mPath;
	}

	/**
	 * "/a/site.shp" gives "site" and "/a/site" gives "site". A path without a separator gives "".
	 * For "/a/", the slash is the last character, so it is not skipped and "/" is returned.
	 */
	public String getName() {
		int iSlash = mPath.lastIndexOf(File.separator);
		int iDot = mPath.lastIndexOf('.');

		if (iSlash == -1)
			return "";

		if (iSlash + 1 < mPath.length())
			++iSlash;

		if (iDot == -1 || iDot < iSlash)
			return mPath.substring(iSlash);

		return mPath.substring(iSlash, iDot);
	}

	public boolean open(String path) {
		createReadOnly();

		// A failed OGR open is not fatal: mReadOnly becomes null and the dataset works from SQLite
		// alone.
		if (!mReadOnly.open(path))
			mReadOnly = null;

		createWriteable();

		// SQLite errors are only logged, so the return value rests on isOpen.
		try {
			syncWritable(path);
		} catch (SQLiteException e) {
			Log.d("MixedData", e.toString());
		}
		mPath = path;

		if (isOpen())
			preloadLayers();

		return isOpen();
	}

	public boolean create(String path) {
		// mkdirs returns false when the directory already exists, so create fails on an existing
		// path. It does not call preloadLayers, so getLayerCount stays 0 until update runs.
		if (new File(path).mkdirs()) {
			createWriteable();
			mWritable.create(path + WRITABLE_SUFFIX);

			createReadOnly();
			if( !mReadOnly.open(path) )
				mReadOnly = null;

			mPath = path;
			return isOpen();
		}

		return false;
	}

	public boolean isOpen() {
		return (mWritable != null && mWritable.isOpen());
	}

	/**
	 * mWritable is closed but kept for reuse, while mReadOnly is dropped and rebuilt on the next
	 * open or update.
	 */
	public void close() {
		if (mWritable != null)
			mWritable.close();

		if (mReadOnly != null) {
			mReadOnly.close();
			mReadOnly = null;
		}

		mLayers.clear();
	}

	/**
	 * A name appearing more than once in the database yields a single wrapper. Each wrapper reads
	 * mWritable and mReadOnly in its constructor, so both must already be synced.
	 */
	private void preloadLayers() {
		List<String> added = new ArrayList<String>();
		mLayers.clear();

		for (int i = 0; i < mWritable.getLayerCount(); ++i) {
			String name = mWritable.getLayer(i).getName();
			if (added.indexOf(name) == -1) {
				added.add(name);
				mLayers.add(new Layer(name));
			}
		}
	}

	public void moveLayerZIndexUp(int layerIndex) {
		// Indices are those of mWritable's layer order, and the caller must keep layerIndex - 1 in
		// range.
		mWritable.swapZIndex(layerIndex, layerIndex - 1);
	}

	public void moveLayerZIndexDown(int layerIndex) {
		mWritable.swapZIndex(layerIndex, layerIndex + 1);
	}

	public void update() {
		try {
			mLayers.clear();

			// A missing or closed OGR source, for example after close(), is reopened from mPath;
			// an open one is only refreshed.
			if (mReadOnly == null || !mReadOnly.isOpen()) {
				mReadOnly = new GisOgr(mContext);
				mReadOnly.open(mPath);
				if (!mReadOnly.isOpen())
					mReadOnly = null;
			} else {
				mReadOnly.update();
			}

			// The database is closed and reopened through syncWritable so that new OGR layers get
			// SQL copies before the wrappers are rebuilt.
			mWritable.close();
			syncWritable(mPath);
			preloadLayers();
		} catch (SQLException e) {
			Log.d("MixedData", e.toString());
		}
	}

	public int getLayerCount() {
		return mLayers.size();
	}

	public GisLayer getLayer(int index) {
		return mLayers.get(index);
	}

	public GisLayer newLayer(String name, int type) {
		return new Layer(name, type);
	}

	public boolean addLayer(GisLayer layer) {
		return mWritable.addLayer(layer);
	}

	public void deleteLayer(int index) {
		// Layer.delete removes both the SQL and the OGR layer before the wrapper is dropped and
		// the database list is refreshed.
		mLayers.get(index).delete();
		mLayers.remove(index);
		mWritable.update();
	}

	public RawLink createRawLink() {
		return mWritable.createRawLink();
	}

	public RawSession createRawSession() {
		return mWritable.createRawSession();
	}

	public boolean isImportSupported() {
		return true;
	}

	/**
	 * Fields starting with mOgrFeature, mIsSqlFeatureActive and mSqlFeature hold a single shared
	 * cursor. The flag tells which source the cursor is in.
	 */
	public class Layer extends GisLayer {
		private String mName;
		private GisLayer mReadOnlyLayer;
		private GisFeature mOgrFeature;
		private GisLayer mWritableLayer;
		private boolean mIsSqlFeatureActive = false;
		private GisFeature mSqlFeature;

		/**
		 * Used by preloadLayers. mReadOnlyLayer stays null when there is no OGR source or it has
		 * no layer of this name.
		 */
		private Layer(String layername) {
			super(layername, 0);

			mName = layername;
			mWritableLayer = mWritable.getLayerByName(mName);

			if (mReadOnly != null)
				mReadOnlyLayer = mReadOnly.getLayerByName(mName);
		}

		public Layer(String name, int geomType) {
			super(name, geomType);
			// Builds an unsaved layer on the database only; mName and mReadOnlyLayer stay null, so
			// getName goes through mWritableLayer.
			mWritableLayer = mWritable.new GisLayer(name, geomType);
		}

		// ******************** GENERIC LAYER METHODS ********************//

		public void setSpatialFilter(double southBound, double westBound, double northBound, double eastBound) {
			// Only the OGR side is filtered; SQL features are always counted and iterated.
			if (mReadOnlyLayer != null)
				mReadOnlyLayer.setSpatialFilter(southBound, westBound, northBound, eastBound);
		}

		public void resetSpatialFilter() {
			if (mReadOnlyLayer != null)
				mReadOnlyLayer.resetSpatialFilter();
		}

		public long getFeatureCount() {
			// The OGR part may reflect the spatial filter: 120 OGR plus 5 SQL features gives 125.
			long count = 0;

			if (mReadOnlyLayer != null)
				count += mReadOnlyLayer.getFeatureCount();

			if (mWritableLayer != null)
				count += mWritableLayer.getFeatureCount();

			return count;
		}

		public Bounds getBounds() {
			return null;
		}

		public String getName() {
			if (mWritableLayer != null)
				return mWritableLayer.getName();

			if (mReadOnlyLayer != null)
				return mReadOnlyLayer.getName();

			return "";
		}

		public int getGeometryType() {
			// Schema questions go to the SQL copy alone, whose attributes syncWritable made equal
			// to the OGR ones.
			return mWritableLayer.getGeometryType();
		}

		public int getAttributeCount() {
			return mWritableLayer.getAttributeCount();
		}

		public String getAttributeName(int index) {
			return mWritableLayer.getAttributeName(index);
		}

		public int getAttributeType(int index) {
			return mWritableLayer.getAttributeType(index);
		}

		public boolean isReadOnly() {
			return false;
		}

		public boolean isAttributeMandatory(int index) {
			return mWritableLayer.isAttributeMandatory(index);
		}

		public void setAttributeName(int index, String name) {
			mWritableLayer.setAttributeName(index, name);
		}

		public void setAttributeType(int index, int type) {
			mWritableLayer.setAttributeType(index, type);
		}

		public void setAttributeMandatory(int index, boolean enable) {
			mWritableLayer.setAttributeMandatory(index, enable);
		}

		public String[] getAttributeMenuItems(String attrName) {
			return mWritableLayer.getAttributeMenuItems(attrName);
		}

		public String[] getAttributeSubmenuItems(String attrName, String group) {
			return mWritableLayer.getAttributeSubmenuItems(attrName, group);
		}

		public void setAttributeMenuItems(String attrName, String[] items) {
			mWritableLayer.setAttributeMenuItems(attrName, items);
		}

		public void setAttributeSubmenuItems(String attrName, String group, String[] items) {
			mWritableLayer.setAttributeSubmenuItems(attrName, group, items);
		}

		public boolean supportsSpatialIndex() {
			return true;
		}

		public void addAttribute(String name, int type, boolean mandatory) {
			// Applied to both sides so the two schemas keep matching by index.
			mWritableLayer.addAttribute(name, type, mandatory);

			if (mReadOnlyLayer != null)
				mReadOnlyLayer.addAttribute(name, type, mandatory);
		}

		public void removeAttribute(int index) {
			mWritableLayer.removeAttribute(index);

			if (mReadOnlyLayer != null)
				mReadOnlyLayer.removeAttribute(index);
		}

		public boolean add() {
			// After the table exists, its ids are moved past the OGR features. Then
			// MixedData.update rebuilds the wrappers so the new layer shows up in getLayer.
			if (mWritableLayer.add()) {
				if (mReadOnlyLayer != null && mReadOnlyLayer.getNonFilteredFeatureCount() > 0)
					mWritableLayer.alterIDColumn(mReadOnlyLayer.getNonFilteredFeatureCount());

				MixedData.this.update();
				return true;
			}

			return false;
		}

		public void delete() {
			mWritableLayer.delete();

			if (mReadOnlyLayer != null)
				mReadOnlyLayer.delete();
		}

		// ******************** FEATURES AND CURSORS
		// ********************//

		private void closeOgrFeature() {
			if (mOgrFeature != null)
				mOgrFeature.close();

			mOgrFeature = null;
		}

		public GisFeature getFirstFeature() {
			// Restarts the cursor in the OGR layer and falls through to SQL only when OGR yields
			// nothing.
			if (mReadOnlyLayer != null) {
				mOgrFeature = mReadOnlyLayer.getFirstFeature();

				if (mOgrFeature != null) {
					mIsSqlFeatureActive = false;
					return mOgrFeature;
				}
			}

			mSqlFeature = mWritableLayer.getFirstFeature();
			mIsSqlFeatureActive = (mSqlFeature != null);

			return mSqlFeature;
		}

		public GisFeature getNextFeature() {
			if (!mIsSqlFeatureActive) {
				if (mReadOnlyLayer != null) {
					GisFeature feat = mReadOnlyLayer.getNextFeature();
					if (feat != null) {
						mOgrFeature = feat;
						return mOgrFeature;
					}
				}

				// OGR is exhausted, so the cursor jumps to the first SQL feature. If SQL is empty,
				// null is returned and the flag stays false, so the next call asks OGR again.
				mSqlFeature = mWritableLayer.getFirstFeature();
				mIsSqlFeatureActive = (mSqlFeature != null);
			} else {
				mSqlFeature = mWritableLayer.getNextFeature();
			}

			return mSqlFeature;
		}

		public GisFeature getPreviousFeature() {
			// Stepping back from the first SQL feature returns mOgrFeature, the last OGR feature
			// reached going forward, and clears the flag so the following call moves backward
			// within OGR.
			if (mIsSqlFeatureActive) {
				mSqlFeature = mWritableLayer.getPreviousFeature();
				mIsSqlFeatureActive = (mSqlFeature != null);

				if (mSqlFeature != null)
					return mSqlFeature;
				else
					// fall back to the current ogr feature
					if (mReadOnlyLayer != null && mOgrFeature != null)
						return mOgrFeature;
			}

			// move backwards on the ogr file
			if (mReadOnlyLayer != null && mOgrFeature != null) {
				mOgrFeature = mReadOnlyLayer.getPreviousFeature();
				return mOgrFeature;
			} else {
				return null;
			}
		}

		public GisFeature getFeature(long id) {
			// With 120 unfiltered OGR features, id 119 is read from OGR and id 120 from SQLite.
			if (mReadOnlyLayer != null && id < mReadOnlyLayer.getNonFilteredFeatureCount())
				return mReadOnlyLayer.getFeature(id);

			return mWritableLayer.getFeature(id);
		}

		public GisFeature getLastFeature() {
			// if the SQL layer does not have features go to the end of the ogr
			// file
			if (mWritableLayer != null && mWritableLayer.getFeatureCount() == 0 && mReadOnlyLayer != null) {
				mOgrFeature = mReadOnlyLayer.getLastFeature();
				mIsSqlFeatureActive = false;
				return mOgrFeature;
			}

			if (mWritableLayer != null) {
				// The OGR cursor is also placed at its end, so stepping back from the first SQL
				// feature lands on the last OGR feature.
				if (mReadOnlyLayer != null)
					mOgrFeature = mReadOnlyLayer.getLastFeature();
				mSqlFeature = mWritableLayer.getLastFeature();
				mIsSqlFeatureActive = (mSqlFeature != null);
				return mSqlFeature;
			}

			return null;
		}

		public boolean isFirstFeature() {
			// Whenever OGR has features, the answer comes from OGR, whichever source the cursor is
			// in.
			if (mReadOnlyLayer != null && mReadOnlyLayer.getFeatureCount() > 0)
				return mReadOnlyLayer.isFirstFeature();
			
			return mWritableLayer.isFirstFeature();
		}

		public boolean isLastFeature() {
			if (mIsSqlFeatureActive)
				return mWritableLayer.isLastFeature();
			else {
				// While the cursor is in OGR, it is at the end only if the SQL layer has no
				// features.
				if (mWritableLayer.getFeatureCount() == 0 && mReadOnlyLayer != null)
					return mReadOnlyLayer.isLastFeature();
			}

			return false;
		}

		public GisFeature newFeature() {
			return mWritableLayer.newFeature();
		}

		public boolean addFeature(GisFeature feature) {
			return mWritableLayer.addFeature(feature);
		}

		public void deleteFeature(long id) {
			// Uses the same id split as getFeature.
			if (mReadOnlyLayer != null && id < mReadOnlyLayer.getNonFilteredFeatureCount())
				mReadOnlyLayer.deleteFeature(id);
			else
				mWritableLayer.deleteFeature(id);
		}

		public boolean updateFeature(GisFeature feature) {
			// The feature saves itself, so it is written to whichever source produced it.
			return feature.update();
		}

		public void close() {
			if (mReadOnlyLayer != null)
				mReadOnlyLayer.close();

			mWritableLayer.close();
		}
	}
}
