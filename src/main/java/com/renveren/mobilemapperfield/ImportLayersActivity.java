/*
 * Lists importable datasets found in the public Downloads folder and starts importing the one the
 * user taps. The intent picks a set of Loader strategies. Background-map mode uses shapefile,
 * raster and KML loaders, while job mode uses shapefile, CSV and MIF layers plus DXF files. Each
 * loader appends its rows to one shared adapter and remembers the positions it added, and a tap is
 * offered to the loaders in order until one claims it. The work itself runs in an ImportFragment
 * found by tag, so a recreated activity reattaches to it. Its callbacks drive a progress dialog
 * and collect a status message, and on completion they reopen the background data and rebuild the
 * list.
 */
package com.renveren.mobilemapperfield;

import android.app.FragmentManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.renveren.mobilemapperfield.DataSource.Drivers;
import com.renveren.mobilemapperfield.Raster.Calibrator;
import com.renveren.mobilemapperfield.Tiles.PrjFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconst;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;

public class ImportLayersActivity extends ListActivity implements ImportFragment.Callbacks
{
	/**
	 * addDatasets appends rows and records their adapter positions, and doImport returns true only
	 * when it handled the tapped position, which ends the search in onListItemClick.
	 */
	private interface Loader
	{
		void addDatasets (File path, IconTextListAdapter adapter);
		void close ();
		boolean doImport (int position, IconTextListAdapter.Item item);
	}

	public static final String EXTRA_JOB_PATH = "com.renveren.mobilemapperfield.JOB_PATH";
	public static final String EXTRA_COORD_SYSTEM = "com.renveren.mobilemapperfield.cs";
	public static final String EXTRA_LINEAR_UNITS = "com.renveren.mobilemapperfield.linear_units";
	public static final String EXTRA_AREA_UNITS = "com.renveren.mobilemapperfield.area_units";
	public static final String EXTRA_BACKGROUND_MAP = "com.renveren.mobilemapperfield.background_map";
	public static final String EXTRA_SUPPORT_RASTER = "com.renveren.mobilemapperfield.raster";

	private static final String TAG_IMPORT_FRAGMENT = "import_fragment";
	private static final String TAG = "MMF.Import";

	private ProgressDialog mProgressDialog;
	private List<Loader> mLoaders;
	private ImportFragment mImportFragment;
	private BackgroundData mBackgroundData;
	private String mJobName;
	/**
	 * Cleared only when EXTRA_BACKGROUND_MAP is set; it picks where OGR layers are imported to and
	 * which LayerPreference is used.
	 */
	private boolean mIsForegroundMap = true;
	private IconTextListAdapter mAdapter;
	/**
	 * Holds the last non-empty status reported by the fragment; an empty string means there is
	 * nothing to show the user.
	 */
	private String mStatus = "";

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		Intent intent = getIntent ();
		String jobPath = intent.getStringExtra (EXTRA_JOB_PATH);

		// Drivers are registered only when none are, so reopening the activity does not register
		// them a second time.
		if (ogr.GetDriverCount() == 0)
			ogr.RegisterAll ();

		if (gdal.GetDriverCount () == 0)
			gdal.AllRegister ();

		mLoaders = new ArrayList<Loader> ();

		mJobName = jobPath;
		if (intent.getBooleanExtra (EXTRA_BACKGROUND_MAP, false))
		{
			// Raster and Kml call into mBackgroundData from addDatasets, so it must exist before
			// the first list build; in job mode it stays null and those loaders are not added.
			mBackgroundData = new BackgroundData (new WeakReference<>(this));
			// With no job, hasLayer is always false and only the shapefile driver is used.
			mLoaders.add (new Ogr (null, false));
			mLoaders.add (new Raster ());
			mLoaders.add (new Kml ());
			mIsForegroundMap = false;
		}
		else
		{
			mLoaders.add (new Ogr (mJobName, true));
			mLoaders.add (new Dxf ());
		}

		String wkt = intent.getStringExtra (EXTRA_COORD_SYSTEM);
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog (this);
			// Touches outside are ignored, so the only way to cancel is the dialog's cancel
			// action, which cancels the fragment's work below.
			mProgressDialog.setCanceledOnTouchOutside (false);
			mProgressDialog.setTitle (getString (R.string.import_layer));

			mProgressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
			{
				@Override
				public void onCancel (DialogInterface dialog)
				{
					mImportFragment.cancel ();
				}
			});
		}

		FragmentManager fm = getFragmentManager ();
		mImportFragment = (ImportFragment)fm.findFragmentByTag (TAG_IMPORT_FRAGMENT);

		// Only a newly created fragment is configured from the intent; a found fragment keeps the
		// settings it already has.
		if (mImportFragment == null)
		{
			mImportFragment = new ImportFragment ();
			fm.beginTransaction ().add (mImportFragment, TAG_IMPORT_FRAGMENT).commit ();
			// A missing or empty WKT leaves the fragment's coordinate system untouched.
			if (wkt != null && !wkt.isEmpty ())
				mImportFragment.setWkt (wkt);

			int linearUnits = intent.getIntExtra (EXTRA_LINEAR_UNITS, 0);
			int areaUnits = intent.getIntExtra (EXTRA_AREA_UNITS, 0);
			mImportFragment.setUnit (linearUnits, areaUnits);

			File filesDir = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);
			LayerPreference pref = new LayerPreference (this, mIsForegroundMap);
			mImportFragment.setDataPaths (filesDir.getAbsolutePath (), jobPath, this, pref);
		}

		// After recreation the progress dialog is shown again if an import is still running.
		if (mImportFragment.isRunning ())
			mProgressDialog.show ();
	}

	/**
	 * The adapter is rebuilt from scratch, and the order of mLoaders fixes both the row order and
	 * the positions each loader records.
	 */
	private void updateDatasetsList ()
	{
		mAdapter = new IconTextListAdapter (this);
		File filesDir = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);

		for (Loader loader : mLoaders)
			loader.addDatasets (filesDir, mAdapter);

		setListAdapter (mAdapter);
	}

	@Override
	protected void onStart ()
	{
		super.onStart ();
		Log.d ("MML", "Import activity: onStart");
		// Rebuilding on every start picks up files added to Downloads while the activity was
		// hidden.
		updateDatasetsList ();
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();

		if (mProgressDialog != null && mProgressDialog.isShowing ())
			mProgressDialog.dismiss ();

		if (mBackgroundData != null)
			mBackgroundData.close ();

		for (Loader loader : mLoaders)
			loader.close ();
	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id)
	{
		// Taps are ignored while an import runs, so only one import runs at a time.
		if (mImportFragment.isRunning ())
			return;
		
		File filesDir = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);
		LayerPreference pref = new LayerPreference (this, mIsForegroundMap);
		// Paths are set again before each import, this time with the application context rather
		// than the activity.
		mImportFragment.setDataPaths (filesDir.getAbsolutePath (), mJobName, getApplicationContext (), pref);

		IconTextListAdapter.Item item = (IconTextListAdapter.Item)mAdapter.getItem (position);
		for (Loader loader : mLoaders)
		{
			// The first loader that claims the position handles it; positions do not overlap
			// because each loader records only the rows it appended itself.
			if (loader.doImport (position, item))
				break;
		}
	}

	@Override
	public void onPreExecute ()
	{
		mStatus = "";
		mProgressDialog.show ();
	}

	@Override
	public void onProgressUpdate (long progress, long total)
	{
		mProgressDialog.setMessage (String.format (Locale.ENGLISH, getString (R.string.import_progress), progress, total));
	}

	@Override
	public void onStatusUpdate (int titleID, String status)
	{
		// An empty status is ignored so that an earlier message is not wiped out.
		if (status.isEmpty () == false)
			mStatus = String.format (Locale.ENGLISH, getString (titleID), status);
	}

	@Override
	public void onCancelled ()
	{
		if (mStatus.isEmpty () == false)
			MessageBoxDialog.show (R.string.action_import, mStatus, this);
	}

	@Override
	public void onPostExecute ()
	{
		// After the import the background data is reopened and the list rebuilt, so the dataset
		// just imported drops out of the list.
		mProgressDialog.dismiss ();
		if (mStatus.isEmpty () == false)
			MessageBoxDialog.show (R.string.action_import, mStatus, this);

		if (mBackgroundData != null)
			mBackgroundData.close ();
		mBackgroundData = new BackgroundData (new WeakReference<>(this));
		updateDatasetsList ();
	}

	private class Ogr implements Loader
	{
		private ArrayList<Driver> mOgrDrivers = new ArrayList<> ();
		private List<Integer> mIndexes = new ArrayList<Integer> ();
		/**
		 * Opened only when a job file name is given, and used to skip layers the job already
		 * contains.
		 */
		private GisData mJob;

		Ogr (String jobFilename, boolean extendedDriverList)
		{
			if (jobFilename != null)
				mJob = GisData.open (jobFilename, ImportLayersActivity.this);

			mOgrDrivers.add (Drivers.getShpDriver ());
			if (extendedDriverList)
			{
				mOgrDrivers.add (Drivers.getCsvDriver ());
				mOgrDrivers.add (Drivers.getMifDriver ());
			}
		}

		private boolean hasLayer (String layerName)
		{
			return mJob != null && mJob.getLayerByName (layerName) != null;
		}

		/**
		 * Compares every pair of field names, case-sensitively; for fields A, B, A it returns true
		 * at i = 0, j = 2.
		 */
		private boolean hasAttributeDuplicates (FeatureDefn featureDefn)
		{
			for (int i = 0; i < featureDefn.GetFieldCount (); ++i)
			{
				String fldName = featureDefn.GetFieldDefn (i).GetName ();
				for (int j = i + 1; j < featureDefn.GetFieldCount (); ++j)
				{
					String fldNameTest = featureDefn.GetFieldDefn (j).GetName ();
					if (fldName.equals (fldNameTest))
						return true;
				}
			}
			return false;
		}

		@Override
		public void addDatasets (File path, IconTextListAdapter adapter)
		{
			mIndexes.clear ();

			// Refreshing the job lets layers imported since the last listing be excluded.
			if (mJob != null)
				mJob.update ();

			for (Driver driver : mOgrDrivers)
			{
				if (driver == null)
					continue;

				// The CSV driver opens a folder only when most of its entries are .csv files, so each
				// .csv file is opened on its own.
				File[] sources = driver.GetName ().equals ("CSV") ? path.listFiles (new ExtFileFilter (new String[] { ".csv" })) : new File[] { path };
				// listFiles returns null if the folder cannot be read, which the null check turns
				// into an empty loop.
				for (int s = 0; sources != null && s < sources.length; ++s)
				{
					DataSource dataSource = driver.Open (sources[s].getAbsolutePath ());
					if (dataSource == null)
						continue;

					int featureCount = dataSource.GetLayerCount ();
					for (int i = 0; i < featureCount; ++i)
					{
						Layer layer = dataSource.GetLayer (i);
						FeatureDefn featureDefn = layer.GetLayerDefn ();
						int geometryType = featureDefn.GetGeomType ();
						// 100 = layer without geometry, accepted only from CSV
						boolean validType = !(geometryType == 100 && !driver.GetName ().equals ("CSV"));
						// A layer must have at least one field and no more than the job's
						// attribute limit.
						boolean validAttributes = featureDefn.GetFieldCount () > 0 && featureDefn.GetFieldCount () <= GisData.getMaxAttributesCount ();

						if (validType && validAttributes && !hasLayer (layer.GetName ()) && !hasAttributeDuplicates (featureDefn))
						{
							// Style attributes saved for the layer's drawing file, if any, choose
							// its icon.
							String drawing = ImportFragment.getDrwPath (path.getAbsolutePath (), layer.GetName ());
							LayerAttributes attributes = ImportFragment.readLayerAttributes (layer.GetName (), drawing);

							Drawable icon = getLayerIcon (layer, attributes);

							// The stored path is the scanned folder, not the file, and this holds
							// even for a CSV opened from its own file.
							adapter.addItem (icon, layer.GetName (), driver.GetName (), path.getAbsolutePath ());
							mIndexes.add (adapter.getCount () - 1);
						}
					}

					// Releases the native data source once its layers have been read.
					dataSource.delete ();
				}
			}
		}

		/**
		 * idx becomes 1 for point, 2 for line and 3 for polygon types, and stays 0 for any other
		 * type. With attributes, points get their custom marker and every other idx goes through
		 * getLayerIcon. Without attributes, every geometry gets the blue marker.
		 */
		private Drawable getLayerIcon (Layer layer, LayerAttributes attributes)
		{
			Drawable icon;
			int geometryType;
			int idx = 0;

			geometryType = layer.GetGeomType ();

			// OGR geometry codes: plain, 2.5D, M and ZM variants
			switch (geometryType)
			{
				case 1:
				// Written in hex because the 2.5D flag sets the high bit, making the value
				// negative as a Java int, just as GetGeomType returns it.
				case 0x80000001:
				case 2001:
				case 3001:
					idx = 1;
					break;
				case 2:
				case 0x80000002:
				case 2002:
				case 3002:
					idx = 2;
					break;
				case 3:
				case 0x80000003:
				case 2003:
				case 3003:
					idx = 3;
			}

			if (attributes != null)
			{
				if (idx != 1)
					icon = getResources ().getDrawable (attributes.getLayerIcon (idx));
				else
				{
					PointMarkers pm = new PointMarkers (ImportLayersActivity.this);
					Log.d ("Markers", "A custom icon");
					icon = pm.getDrawable (attributes.getIcon (), ImportLayersActivity.this);
				}
			}
			else
			{
				Log.d ("Markers", "Default icon");
				icon = getResources ().getDrawable (R.drawable.ic_marker_blue);
			}

			return icon;
		}

		@Override
		public boolean doImport (int position, IconTextListAdapter.Item item)
		{
			if (mIndexes.contains (position))
			{
				if (mIsForegroundMap)
				{
					// In job mode, CSV and MIF layers are imported by driver and layer name, while
					// shapefiles are copied from their folder into the job.
					if (!item.getDriver ().equals ("ESRI Shapefile"))
						mImportFragment.importOgr (item.getDriver (), item.getText (), getApplicationContext ());
					else
						mImportFragment.copyOgr (item.getFullPath (), mJobName, item.getText (), ImportLayersActivity.this);
				}
				else
					mImportFragment.copyOgr (item.getFullPath (), mBackgroundData.getShpFilesLocation (), item.getText (), ImportLayersActivity.this);

				return true;
			}
			else
				return false;
		}

		@Override
		public void close ()
		{
			if (mJob != null && mJob.isOpen ())
				mJob.close ();

			Log.d ("MML", "Import: closed via loader");
		}
	}

	private class Raster implements Loader
	{
		private List<Integer> mIndexes = new ArrayList<Integer> ();
		private Drawable mCalibrated;
		private Drawable mNonCalibrated;

		Raster ()
		{
			mCalibrated = getResources ().getDrawable (R.drawable.ic_raster_layer);
			mNonCalibrated = getResources ().getDrawable (R.drawable.ic_raster_layer_uncalibrated);
		}

		@Override
		public void addDatasets (File path, IconTextListAdapter adapter)
		{
			String[] rasterExt = { ".bmp", ".gif", ".tif", ".tiff", ".jpg", ".jpeg", ".ecw" };
			File[] files = path.listFiles (new ExtFileFilter (rasterExt));
			mIndexes.clear ();

			if (files == null)
				return;

			for (File f : files)
			{
				Dataset dataset = gdal.Open (f.getAbsolutePath (), gdalconst.GA_ReadOnly);
				if (dataset != null)
				{
					String projRef = dataset.GetProjectionRef ();
					// The projection falls back in turn to a .prj file beside the raster, then the
					// map's saved current coordinate system, then the fixed WGS 84 WKT.
					if (projRef == null || projRef.isEmpty ())
					{
						projRef = PrjFile.read (f.getAbsolutePath ());
						if (projRef == null || projRef.isEmpty ())
							projRef = getSharedPreferences (MapActivity.class.getSimpleName (), 0).getString ("CurrentCSWKT", 
								"COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563] ,TOWGS84[0, 0, 0, 0, 0, 0, 0]],PRIMEM[\"Greenwich\",0]," +
								"UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]");
					}
					boolean calibrated = true;
					double[] transform = dataset.GetGeoTransform ();

					// GDAL reports a zero origin for an image without georeferencing, so an origin
					// of (0, 0) counts as uncalibrated, as does an empty projection.
					if (transform[0] == 0 && transform[3] == 0)
						calibrated = false;
					else if (projRef.isEmpty ())
						calibrated = false;

					// Rasters already in the background data are not listed again.
					if (!mBackgroundData.containsRasterLayer (f.getAbsolutePath ()))
					{
						Drawable icon = calibrated ? mCalibrated : mNonCalibrated;

						adapter.addItem (icon, f.getName (), "", f.getAbsolutePath ());
						mIndexes.add (adapter.getCount () - 1);
					}

					dataset.delete ();
				}
			}
		}

		@Override
		public boolean doImport (int position, IconTextListAdapter.Item item)
		{
			if (mIndexes.contains (position))
			{
				if (item.getIcon ().equals (mCalibrated))
				{
					mImportFragment.importRaster (item.getFullPath (), ImportLayersActivity.this);
					return true;
				}
				else
				{
					// An uncalibrated raster opens the calibrator instead of importing, and
					// returning false lets the remaining loaders see the tap.
					Intent intent = new Intent (ImportLayersActivity.this, Calibrator.class);

					intent.putExtra ("raster", item.getFullPath ());
					startActivity (intent);
				}
			}

			return false;
		}

		@Override
		public void close ()
		{
		}
	}

	private class Kml implements Loader
	{
		private List<Integer> mIndexes = new ArrayList<Integer> ();

		@Override
		public void addDatasets (File path, IconTextListAdapter adapter)
		{
			mIndexes.clear ();

			// Names of KML files already in the background data, used below to skip files with the
			// same name.
			File[] kmls = mBackgroundData.getKmls ();
			List<String> kmlNames = new ArrayList<String> ();
			if (kmls != null && kmls.length > 0)
			{
				for (File kml : kmls)
					kmlNames.add (kml.getName ());
			}

			String[] kmlExt = { ".kml" };
			File[] files = path.listFiles (new ExtFileFilter (kmlExt));

			if (files != null && files.length > 0)
			{
				Drawable icon = getResources ().getDrawable (R.drawable.ic_marker_blue);

				for (File f : files)
				{
					// Matching is by file name only, so a file with the same name as an imported
					// one is hidden even if its contents differ.
					if (kmlNames.contains (f.getName ()))
						continue;

					adapter.addItem (icon, f.getName (), "", f.getPath ());
					mIndexes.add (adapter.getCount () - 1);
				}
			}
		}

		@Override
		public boolean doImport (int position, IconTextListAdapter.Item item)
		{
			if (mIndexes.contains (position))
			{
				// KML files are imported into the background shapefile folder.
				mImportFragment.importFile (item.getFullPath (), mBackgroundData.getShpFilesLocation ());
				return true;
			}
			else
				return false;
		}

		@Override
		public void close ()
		{
		}
	}

	private class Dxf implements Loader
	{
		private List<Integer> mIndexes = new ArrayList<Integer> ();

		@Override
		public void addDatasets (File path, IconTextListAdapter adapter)
		{
			String[] dxfExt = { ".dxf" };
			File[] files = path.listFiles (new ExtFileFilter (dxfExt));

			if (files != null && files.length > 0)
			{
				Drawable icon = getResources ().getDrawable (R.drawable.ic_marker_blue);

				for (File f : files)
				{
					adapter.addItem (icon, f.getName (), "", f.getPath ());
					mIndexes.add (adapter.getCount () - 1);
				}
			}
		}

		@Override
		public boolean doImport (int position, IconTextListAdapter.Item item)
		{
			if (mIndexes.contains (position))
			{
				// DXF files are imported into the current job.
				mImportFragment.importDxf (item.getFullPath (), getApplicationContext (), mJobName);
				return true;
			}
			else
				return false;
		}

		@Override
		public void close ()
		{
		}
	}
}
