/*
 * Screen that lists the background map's layers in one LayersAdapter, in a fixed order: job vector
 * layers, KML files, rasters, then web-map queries. A BackgroundData is created in onResume. In
 * onPause it saves the web-map queries, is closed and set to null, so each resume reloads from
 * disk and preferences. Tapping an item opens vector layer properties or the raster calibrator. A
 * long press starts a multi-choice action mode whose first checked item becomes mLayerIndex, which
 * the delete and move actions use. Vector properties come back through onActivityResult, where
 * they are stored and the item's icon is refreshed.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.renveren.mobilemapperfield.Raster.Calibrator;
import com.renveren.mobilemapperfield.Tiles.WMSQuery;
import com.renveren.mobilemapperfield.webmap.ServersActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class BackgroundDataActivity extends ListActivity {
	/**
	 * Null between onPause and the next onResume. onActivityResult recreates it if needed.
	 */
	BackgroundData mMap;
	private LayersAdapter mAdapter;
	private LayerPreference mPreferences;
	/**
	 * Adapter position of the selected item, or -1 while the action mode has nothing selected. It
	 * also indexes the job's layers, because vector layers take the first positions in the list.
	 */
	private int mLayerIndex;
	static private String TAG = "BckgDataActivity";
	private static final int SELECT_LAYER_PROPS = 1;
	/**
	 * Set while move up/down actions re-check the moved item, so that
	 * checking another item doesn't finish the action mode.
	 */
	private boolean mKeepItemChecked = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = new LayerPreference(this, false);
		createContextMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mMap != null)
			mMap.close();
	}

    /**
     * Vector indexes are valid job layer indexes because vector layers come first, and an index
     * past the layer count is ignored. File items that are not rasters (KML) are only deleted from
     * disk. A web-map query is removed by name and saved in onPause.
     */
    private void deleteLayer(int index)
    {
        final LayersAdapter.Item item = mAdapter.getItem(index);

        if (item.isGisDataItem()) {
            final GisData map = mMap.getJob();
            if (map == null  || !map.isOpen() || index >= map.getLayerCount())
                return;

            map.deleteLayer(index);
        }
        else if (item.isFileItem()) {
            if (item.isRasterItem()) {
                mMap.removeRasterLayer(item.getPath());
            }
            else {
                mMap.removeFileLayer(item.getPath());
            }
        }
        else if (item.isWebMapItem()) {
            mMap.webmap().removeQuery(item.getName());
        }
    }

    private void createContextMenu() {
        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(
                android.view.ActionMode actionMode,
                int position,
                long id,
                boolean checked
            ) {
                if (checked) {
                    // The first checked item sets mLayerIndex and the title. Checking another item
                    // ends the mode unless a move action is re-checking the moved item.
                    if (mLayerIndex < 0) {
                        mLayerIndex = position;
                        actionMode.setTitle(mAdapter.getItem(position).getName());
                        actionMode.invalidate();
                    }
                    else {
                        if (mKeepItemChecked) {
                            mLayerIndex = position;
                            actionMode.invalidate();
                        }
                        else {
                            actionMode.finish();
                        }
                    }
                }
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.layers_context, menu);
                // Reset so the next check is treated as the first one.
                mLayerIndex = -1;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                // Move up and down are hidden and disabled every time the menu is prepared.
                MenuItem down = menu.findItem(R.id.action_move_down);
                down.setEnabled(false);
                down.setVisible(false);
                MenuItem up = menu.findItem(R.id.action_move_up);
                up.setVisible(false);
                up.setEnabled(false);
                return true;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem)
            {
                switch (menuItem.getItemId()) {
                    case R.id.action_delete:
                        deleteLayer(mLayerIndex);
                        updateLayersList();
                        actionMode.finish();
                        return true;
                    case R.id.action_move_up:
                        mMap.getData().moveLayerZIndexUp(mLayerIndex);
                        updateLayersList();
                        // The check follows the moved item. With mKeepItemChecked set, the
                        // listener updates mLayerIndex instead of finishing. For example, a layer
                        // at 3 moved up is checked at 2 and mLayerIndex becomes 2.
                        int layerIndex = mLayerIndex;
                        mKeepItemChecked = true;
                        listView.setItemChecked(layerIndex, false);
                        listView.setItemChecked(layerIndex - 1, true);
                        mKeepItemChecked = false;
                        return true;
                    case R.id.action_move_down:
                        mMap.getData().moveLayerZIndexDown(mLayerIndex);
                        updateLayersList();
                        layerIndex = mLayerIndex;
                        mKeepItemChecked = true;
                        listView.setItemChecked(layerIndex, false);
                        listView.setItemChecked(layerIndex + 1, true);
                        mKeepItemChecked = false;
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {
                // Cleared so a later options-menu delete does not act on a stale selection.
                mLayerIndex  = -1;
            }
        });
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mMap == null)
			mMap = new BackgroundData(new WeakReference<Context>(this));
		updateLayersList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMap != null) {
			// Queries are saved before close so deletions made by removeQuery persist.
			mMap.webmap().storeQueries();
			mMap.close();
			mMap = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.background_data, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Starts the import screen for the background job with raster and background-map flags, the
	 * current coordinate system WKT and matching unit settings.
	 */
	private void onNew() {
		Intent intent = new Intent(this, ImportLayersActivity.class);
		intent.putExtra(
				"com.renveren.mobilemapperfield.JOB_PATH",
				mMap.getJobPath(this));
		intent.putExtra(
				"com.renveren.mobilemapperfield.raster",
				true);
		intent.putExtra(
				"com.renveren.mobilemapperfield.background_map",
				true);
		
		// set preferences for the background map coordinate system and units
        SharedPreferences preferences = getSharedPreferences(
                MapActivity.class.getSimpleName(),
                Context.MODE_PRIVATE
        );

        // Read from MapActivity's preferences. The default is a compound WGS 84 geographic and
        // ellipsoidal-height WKT.
        String currentCS = preferences.getString(
                "CurrentCSWKT",
                "COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563]" +
                " ,TOWGS84[0, 0, 0, 0, 0, 0, 0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433]," +
                "AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1]," +
                "AXIS[\"Height\",Up]]]"
        );
        intent.putExtra("com.renveren.mobilemapperfield.cs", currentCS);

		LinearUnits linearUnits = new LinearUnits(this);
		AreaUnits areaUnits = new AreaUnits(this);
		// Units are stored as strings and parsed, so a non-numeric value throws. They are written
		// only when they differ from the current setting.
		int preferencesUnits = Integer.parseInt(preferences.getString("l_units", "0"));
		if (preferencesUnits != linearUnits.get())
			linearUnits.set(preferencesUnits);
		preferencesUnits = Integer.parseInt(preferences.getString("sq_units", "0"));
		if (preferencesUnits != areaUnits.get())
			areaUnits.set(preferencesUnits);
		
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		case R.id.action_delete:
			// Uses mLayerIndex from the last tap or selection.
			deleteLayer(mLayerIndex);
			updateLayersList();
			return true;
		case R.id.action_new:
			onNew();
			return true;
		case R.id.action_new_web:
			Intent intent = new Intent(this, ServersActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showVectorLayerProperties(int position) {
		GisData data = mMap.getJob();
		// Properties open only for an open job. LayerPreference may return no intent, and then
		// nothing starts.
		if (data.isOpen()) {
			Intent intent = LayerPreference.getLayerPropsQuery(this, data.getLayer(position), mPreferences);
			if (intent != null)
				startActivityForResult(intent, SELECT_LAYER_PROPS);
		}
	}

	private void showRasterLayerProperties(String path) {
		if (!path.isEmpty()) {
			Intent intent = new Intent(this, Calibrator.class);
			intent.putExtra("raster", path);
			startActivity(intent);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mLayerIndex = position;
		final LayersAdapter.Item item = mAdapter.getItem(position);

		if (mMap != null) {
			if (item.isGisDataItem()) {
				showVectorLayerProperties(position);
			} else if (item.isRasterItem()) {
				// The calibrator opens on the Downloads file with the same name. If there is none,
				// the path is empty and nothing happens.
				showRasterLayerProperties(mMap.getSourcePath(item.getPath()));
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_LAYER_PROPS && resultCode == Activity.RESULT_OK) {
			// onPause may have cleared mMap while the properties screen was in front.
			if (mMap == null)
				mMap = new BackgroundData(
						new WeakReference<Context>(this));
			GisData job = mMap.getJob();

			if (job.isOpen()) {
                // mLayerIndex still holds the tapped position, which indexes the same vector
                // layer.
                GisData.GisLayer layer = job.getLayer(mLayerIndex);
                mPreferences.storeResult(data, layer);

                if (mAdapter != null) {
                    mAdapter.setIcon(mLayerIndex, mPreferences.getLayerIcon(layer));
                    mAdapter.notifyDataSetChanged();
                }
			}
		}
	}

	private void updateLayersList() {
		// Rebuilt from scratch each time. The add order must stay vector, KML, raster, web,
		// because positions are used as vector layer indexes.
		mAdapter = new LayersAdapter(this, false, false);

		GisData map = mMap.getJob();
        if (!(map == null || !map.isOpen())) {
            // Refreshes the job before reading the layer count.
            map.update();

            int layersCount = map.getLayerCount();

            for (int i = 0; i < layersCount; ++i) {
                GisData.GisLayer layer = map.getLayer(i);
                mAdapter.addItem(mPreferences, layer);
            }
        }

        File[] kmls = mMap.getKmls();
        if(kmls != null && kmls.length > 0) {
			Drawable drawableToDelete = this.getResources()
					.getDrawable(R.drawable.ic_marker_blue);
			for (File kml : kmls) {
				mAdapter.addKmlItem(drawableToDelete, kml.getName(), mPreferences.isVisible(kml.getAbsolutePath()), kml.getAbsolutePath());
			}
		}

		// Null when there are no rasters.
		String[] rasterLayers = mMap.getRasterLayers();
		Drawable drawableToDelete =
		this.getResources().getDrawable(R.drawable.ic_raster_layer);
		if(rasterLayers != null && rasterLayers.length > 0)
		{
			for(String rasterPath : rasterLayers)
			{
				File rasterFile = new File(rasterPath);
				String rasterName = rasterFile.getName();
				String path = rasterFile.getAbsolutePath();
				mAdapter.addRasterItem(drawableToDelete,
				                               rasterName, mPreferences.isVisible(path), path);
			}
		}

		List<WMSQuery> queries = mMap.webmap().queries();
		if (queries != null && !queries.isEmpty()) {
			for (WMSQuery q : queries) {
				mAdapter.addItem(q);
			}
		}

        setListAdapter(mAdapter);
	}
}
