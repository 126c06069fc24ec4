/*
 * Keeps the parts of a background map and saves them between runs. An OGR vector job is opened
 * from a private "background/vector" folder, and KML files are kept in that same folder. Raster
 * file paths are saved as a JSON array in shared preferences. Web-map servers and queries are
 * handled by the inner WebMap, which saves them as Gson JSON under its own preference file. The
 * constructor reads the raster list, opens the vector folder if it has any entries, and then
 * builds WebMap. Most changes are written back at once with apply(), and close() releases the
 * vector data.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renveren.mobilemapperfield.Gis.DataUtils;
import com.renveren.mobilemapperfield.Tiles.WMS;
import com.renveren.mobilemapperfield.Tiles.WMSQuery;
import com.renveren.mobilemapperfield.Tiles.WMSServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class BackgroundData {
	private static final String TAG = "BackgroundData";

	private static final String BACKGROUND_JOB = "background.mmd";
	private static final String BACKGROUND_VECTOR_FOLDER = "background/vector";
	private static final String RASTER_PREF_KEY = 
			"com.renveren.mobilemmapperfield.RASTER_LAYERS";
	private static final String RASTER_PREF_NAME = "raster";
	@SuppressWarnings("unused")
	private static final String UNCALIBRATED_RASTER_PREF_KEY = 
			"com.renveren.mobilemmapperfield.UNCALIBRATED_RASTER_LAYERS";

	/**
	 * Raster paths in the order they were added. Only addRasterLayer keeps duplicates out, by
	 * exact string comparison.
	 */
	private List<String> mRasterList = new ArrayList<String>();
	/**
	 * Held weakly so this object does not keep the activity alive. The raster-list methods check
	 * get() and do nothing once the reference is cleared.
	 */
	private WeakReference<Context> mContext;
	/**
	 * Null unless the vector folder existed and had at least one entry when this object was built.
	 */
	private GisData mData;
	private WebMap mWebMap;

	public BackgroundData(WeakReference<Context> context)
	{
		mContext = context;
		readList(RASTER_PREF_NAME, RASTER_PREF_KEY, mRasterList);
		String path = getShpFilesLocation();
		File f = new File(path);
		if(f.exists() && f.isDirectory())
		{
			String[] files = f.list();
			// Any entry counts here, not only vector files, so a folder holding one stray file
			// still gets opened.
			if(files.length != 0)
				mData = GisOgr.open(path, context.get());
		}
		mWebMap = new WebMap();
	}
	
	/**
	 * Appends each string of the JSON array stored under prefKey to list. A missing or empty value
	 * leaves list unchanged. For malformed JSON the error is logged, and any elements added before
	 * the failure stay in the list. For example, stored ["/a.tif","/b.tif"] adds two entries.
	 */
	private void readList(String prefName, String prefKey,
	                         List<String> list) {
		if (mContext == null)
			return;
		Context context = mContext.get();

		SharedPreferences pref = context.getSharedPreferences(prefName,
		                                                                Context.MODE_PRIVATE);
		String data = pref.getString(prefKey, "");
		if (data.isEmpty())
			return;

		try {
			JSONArray array = new JSONArray(data);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.toString());
		}
	}

	private void saveList(String prefName, String prefKey,
	                         List<String> list) {
		// The whole list replaces the previous stored value, and apply() writes it asynchronously.
		JSONArray array = new JSONArray((list));
		Context context = mContext.get();
		SharedPreferences pref = context.getSharedPreferences(prefName,
		                                             Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(prefKey, array.toString());
		editor.apply();
	}

	public void close() {
		if (mData != null && mData.isOpen())
			mData.close();
	}

	public WebMap webmap() {
		return mWebMap;
	}

	/**
	 * Creates the folder under the app's files directory on first use and throws if mkdirs fails.
	 */
	public String getBackgroundMapFolder() {
		String map_folder = "background_map";
		Context context = mContext.get();
		String map_folder_path = context.getFilesDir().getAbsolutePath()
				+ File.separator + map_folder;
		File mapFolder = new File(map_folder_path);
		if (!mapFolder.exists())
			if (!mapFolder.mkdirs())
				throw new RuntimeException("Dir creation failed");
		return map_folder_path;
	}
	
	public void addRasterLayer(String path) {
		if (mContext.get() == null)
			return;

		if (!mRasterList.contains(path)) {
			mRasterList.add(path);
			saveList(RASTER_PREF_NAME, RASTER_PREF_KEY, mRasterList);
		}
	}

	/**
	 * Deletes the file only. The raster list and preferences are not touched.
	 */
	boolean removeFileLayer(String path) {
		File f = new File(path);
		return f.delete();
	}

	void removeRasterLayer(String path) {
		if (mContext.get() == null)
			return;
		
		// The list and preferences are updated before the delete. If the delete fails, the entry
		// is already gone from the list and the failure is only logged.
		mRasterList.remove(path);
		saveList(RASTER_PREF_NAME, RASTER_PREF_KEY, mRasterList);
		File toDelete = new File(path);
		if (!toDelete.delete()) {
			Log.d(TAG, String.format(Locale.ENGLISH, "Couldn't delete %s", path));
		}
	}
	
	String[] getRasterLayers() {
		if (mContext.get() == null)
			return null;

		// Returns null, not an empty array, when there are no rasters, so callers must test for
		// null.
		if (!mRasterList.isEmpty()) {
			String[] tmp = new String[mRasterList.size()];
			return mRasterList.toArray(tmp);
		}
		return null;
	}
	
	/**
	 * Get source path of a raster in the public downloads folder. If file
	 * doesn't exist there, it will return empty string.
	 * @param path to raster.
	 * @return path of raster source file.
	 */
	String getSourcePath(String path) {
		File source_dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// For "/data/x/map.tif" the name is "map.tif", which is looked up as Downloads/map.tif. A
		// path with no '/' gives "".
		int slash_idx = path.lastIndexOf('/');
		if (slash_idx == -1 || slash_idx >= path.length())
			return "";

		String filename = path.substring(slash_idx + 1);
		String source_path = source_dir.getAbsolutePath() +
				File.separator + filename;
		File source = new File(source_path);
		if(!source.exists())
			source_path = "";
		return source_path;
	}
	
	/**
	 * Compare file names.
	 * @param path - path of raster
	 * @return true if raster layer exists in background map
	 */
	boolean containsRasterLayer(String path) {
		// Matches on file name only, so "/a/map.tif" and "/b/map.tif" count as the same layer.
		if (!mRasterList.isEmpty()) {
			File source = new File(path);
			String source_name = source.getName();
			for (String raster : mRasterList) {
				File raster_file = new File(raster);
				String raster_name = raster_file.getName();
				if (source_name.equals(raster_name)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	File[] getKmls() {
		File kmlDir = new File(getShpFilesLocation());
		// listFiles returns null if the folder does not exist.
		return kmlDir.listFiles(new ExtFileFilter(new String[] { "kml" }));
	}

	public void deleteKml(String name) {
			// The name comes without extension, and ".kml" is appended here.
			File toDelete = new File(getShpFilesLocation() +  File.separator + name+".kml");
		    if (!toDelete.delete()) {
		   	Log.d(TAG, String.format(Locale.ENGLISH, "Couldn't delete %s kml", name));
		    }
	}

	public GisData getJob() {
		return mData;
	}

	String getJobPath(Context context)
	{
		return DataUtils.getPrivateJobPath(getJobName(), context);
	}
	
	public GisData getData() {
		return mData;
	}
	
	String getShpFilesLocation() {
		Context context = mContext.get();
		return context.getFilesDir().getAbsolutePath()
				+ File.separator + BACKGROUND_VECTOR_FOLDER;
	}
		
	/**
	 * Returns name of background job file.
	 * 
	 * @return name
	 */
	public String getJobName() {
		return BACKGROUND_JOB;
	}
	
	/**
	 * Uses the outer mContext. Servers and queries are two separate JSON lists stored under one
	 * preference file.
	 */
	public class WebMap {
		private static final String PREF_NAME = "web_map_services";
		private static final String SERVERS_KEY = "wms_servers";
		private static final String QUERIES_KEY = "wms_queries";
		
		private List<WMSServer> mServers = new ArrayList<>(5);
		
		private List<WMSQuery> mQueries = new ArrayList<>(5);
		
		/**
		 * If the context is gone, both lists stay empty. Each list is replaced by the Gson result
		 * only when its key holds non-empty text.
		 */
		WebMap()
		{
			Context context = mContext.get();
			if (context != null)
			{
				SharedPreferences pref =
						context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				Type type = new TypeToken<ArrayList<WMSQuery>>(){}.getType();
				GsonBuilder builder = new GsonBuilder();
				String data = pref.getString(QUERIES_KEY, "");
				if(data != null && !data.isEmpty())
					mQueries = builder.create().fromJson(data, type);
				type = new TypeToken<ArrayList<WMSServer>>(){}.getType();
				data = pref.getString(SERVERS_KEY, "");
				if(data != null && !data.isEmpty())
					mServers = builder.create().fromJson(data, type);
			}
		}
		
		/**
		 * Reads the stored server list again. It returns a new empty list when nothing is stored
		 * or the context is gone.
		 */
		private List<WMSServer> loadServers() {
			Context context = mContext.get();
			if (context != null) {
				final SharedPreferences pref =
						context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				final GsonBuilder builder = new GsonBuilder();
				final Type type = new TypeToken<ArrayList<WMSServer>>() {
				}.getType();
				String data = pref.getString(SERVERS_KEY, "");
				if (data != null && !data.isEmpty())
					return builder.create().fromJson(data, type);
			}
			return new ArrayList<>(1);
		}
		
		private void storeServers() {
			Context context = mContext.get();
			if (context != null) {
				SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				Gson gson = new GsonBuilder().create();
				editor.putString(SERVERS_KEY, gson.toJson(mServers));
				editor.apply();
			}
		}
		
		void storeQueries()
		{
			Context context = mContext.get();
			if(context != null)
			{
				SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				Gson gson = new GsonBuilder().create();
				editor.putString(QUERIES_KEY, gson.toJson(mQueries));
				editor.apply();
			}
		}

		/**
		 * Copies the server's URL and credentials into every query with the same URL. It saves the
		 * queries only if at least one changed.
		 */
		private void updateQueries(WMSServer server) {
			boolean queriesUpdated = false;
			for(WMSQuery query : mQueries)
			{
				if(query.url().equals(server.url()))
				{
					query.updateServer(server.url(), server.username(), server.password());
					queriesUpdated = true;
				}
			}
			if(queriesUpdated)
				storeQueries();
		}

		private WMSServer findServer(String url) {
			for(WMSServer server : mServers)
				if(server.url().equals(url))
					return server;
			return null;
		}
		
		/**
		 * The URL is the key. An existing server with that URL is updated in place and its queries
		 * get the new credentials, and then the whole server list is saved.
		 */
		public void addServer(String url, String username, String password, String title, String description) {
			WMSServer server = findServer(url);
			if(server == null)
			{
				server = new WMSServer(url, username, password, title, description);
				mServers.add(server);
			}
			else
			{
				server.update(url, username, password, title, description);
				updateQueries(server);
			}
			storeServers();
		}
		
		/**
		 * Queries are moved from oldUrl to the new URL before server.update, so the updateQueries
		 * call afterwards matches them on the new URL. The server list is saved even when oldUrl
		 * is not found.
		 */
		public void updateServer(String oldUrl, String url, String username, String password, String title, String description){
			WMSServer server = findServer(oldUrl);
			if(server != null)
			{
				for(WMSQuery query : mQueries)
					if(query.url().equals(oldUrl))
						query.updateServer(url, username, password);
				server.update(url, username, password, title, description);
				updateQueries(server);
			}
			storeServers();
		}


		/**
		 * This removal is not written to preferences, and servers() reloads the stored list.
		 */
		public void removeServer(int position) {
			mServers.remove(position);
		}
		
		public void removeServer(String url) {
			if(mServers != null)
	        {
	            WMSServer server = findServer(url);
	            if(server != null) {
	            	mServers.remove(server);
	            	storeServers();
	            }
	        }
		}
		
		public List<WMSServer> servers() {
			// Replaces the in-memory list with the stored one, dropping any unsaved changes.
			mServers = loadServers();
			return mServers;
		}
		
		/**
		 * A query matches when both its URL and its layer name match.
		 */
		private boolean hasQuery(String url, WMS.Layer layer) {
			for(WMSQuery q : queries())
			{
				if(url.equals(q.url()) && q.hasLayer(layer.name()))
					return true;
			}
			return false;
		}
		
		/**
		 * Brings the queries for one URL in line with layers. Missing layers are added first, and
		 * then queries for that URL whose layers are all absent are removed. For example, with
		 * layers {A,B} and existing queries A and C, B is added, C is removed and A stays. Each
		 * addition is saved by addQuery, and the final storeQueries saves the removals.
		 */
		public void setQueries(String url, List<WMS.Layer> layers) {
			for (WMS.Layer l : layers) {
				if (!hasQuery(url, l))
					addQuery(url, l);
			}
			Iterator<WMSQuery> query_iterator = mQueries.iterator();
            while(query_iterator.hasNext()) {
            	WMSQuery query = query_iterator.next();
            	if(query.url().equals(url))
                {
                    // Check, if this query exists in layers list
                	boolean exists = false;
					for(String layer_name : query.layers()) {
						for(Object o : layers) {
							WMS.Layer g = (WMS.Layer) o;
							if(g.name().equals(layer_name)) {
								exists = true;
							}
						}
					}
					// A query with several layers survives if at least one of them is still
					// listed.
					if(exists == false) {
						query_iterator.remove();
					}
                }
            }
			storeQueries();
		}

		/**
		 * The new query has an empty username and password, the layer's preferred CRS and format,
		 * a 0 value, and the layer's title, and it holds just this layer.
		 */
		void addQuery(String url, WMS.Layer layer) {
			if(!hasQuery(url, layer))
			{
				WMSQuery new_query = new WMSQuery(url, "",
						                                 "", layer.getPreferredCrs(),
						                                 layer.getPreferredFormat(),
						                                 0.f);
				new_query.setTitle(layer.title());
				new_query.addLayer(layer.name(), "");
				mQueries.add(new_query);
				storeQueries();
			}
		}
		
		/**
		 * Removes only the first query with that name and does not save. The activity saves
		 * through storeQueries in onPause.
		 */
		void removeQuery(String queryName)
		{
			for(Iterator<WMSQuery>
				iterator = mQueries.iterator();
				iterator.hasNext();
				) {
				WMSQuery shpQuery = iterator.next();
				if(shpQuery.name().equals(queryName))
				{
					iterator.remove();
					break;
				}
			}
		}

		/**
		 * Returns the live list, so changes made through it affect this WebMap.
		 */
		public List<WMSQuery> queries() {
			return mQueries;
		}
	}
}
