/*
 * Shows the background map's layers as a list: the vector job's layers first, then KML files from
 * the vector folder, then the saved raster layers. Tapping a vector layer opens its property
 * screen and stores the result; tapping a raster layer opens Calibrator on the matching file in
 * Downloads. A modal action mode deletes the one selected layer, and the options menu starts
 * ImportLayersActivity with the job path, a coordinate system and unit settings. The BackgroundMap
 * is created in onResume and closed and dropped in onPause, and the list adapter is rebuilt in
 * onResume and after each deletion. mLayerIndex carries the chosen position between the click,
 * action mode and result handlers.
 */
package com.renveren.mobilemapperfield;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renveren.mobilemapperfield.Raster.Calibrator;

import java.io.File;
import java.lang.ref.WeakReference;

public class BackgroundMapActivity extends ListActivity {

    private LayersAdapter mAdapter;
    private static final int SELECT_LAYER_PROPS = 1;
    /**
     * Position of the layer being acted on; set to -1 whenever an action mode starts or ends.
     */
    private int mLayerIndex;

    private LayerPreference mPreferences;

    BackgroundMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new LayerPreference(this, false);
        createContextMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMap != null) {
            mMap.close();
        }
    }

    /**
     * Treats an item with an empty path as a layer of the vector job.
     */
    private boolean isVectorLayer(int pos) {
        LayersAdapter.Item item = mAdapter.getItem(pos);
        String name = item.getPath();
        return name.isEmpty();
    }

    private boolean isRasterLayer(int pos) {
        String ext[] = {".bmp", ".gif", ".tif", ".tiff",".jpg", ".jpeg", ".ecw"};
        LayersAdapter.Item item = mAdapter.getItem(pos);
        String name = item.getPath();

        // For "/a/map.tif", ".tif" is found at index 6, which equals 10 - 4, so the item counts as
        // a raster layer.
        if (!name.isEmpty()) {
            for (String str : ext) {
                int ind = name.lastIndexOf(str);
                if (ind == name.length() - str.length())
                    return true;
            }
        }
        return false;
    }

    /**
     * Relies on the list order built in updateLayersList: positions below the job's layer count
     * are job layers, and later positions go to removeRasterLayer.
     */
    private void deleteLayer(int pos) {
        GisData data = mMap.getJob();
        int count = 0;
        if (data != null && data.isOpen()) {
            count = data.getLayerCount();
            // With 3 job layers, pos 1 deletes job layer 1, while pos 4 skips this and removes the
            // item's path from the raster list.
            if (pos < count) {
                data.deleteLayer(pos);
            }
        }

        if (pos >= count) {
            // The path is taken from the item at mLayerIndex, which both delete handlers also pass
            // as pos.
            LayersAdapter.Item item = mAdapter.getItem(mLayerIndex);
            mMap.removeRasterLayer(item.getPath());
        }
    }

    private void createContextMenu() {
        ListView list = getListView();
        // Long-press starts a modal action mode whose menu comes from layers_context.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The first checked item becomes the target and names the action mode; checking
                // another item ends the mode, so only one layer is ever acted on.
                if (mLayerIndex < 0) {
                    mLayerIndex = position;
                    LayersAdapter.Item item = mAdapter.getItem(position);
                    String name = item.getName();
                    mode.setTitle(name);
                } else {
                    mode.finish();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        // The list is rebuilt right after deletion so that positions match the
                        // data again.
                        deleteLayer(mLayerIndex);
                        updateLayersList();
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.layers_context, menu);
                // Reset so that the next checked item is taken as the target.
                mLayerIndex = -1;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mLayerIndex = -1;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause drops the map, so it is recreated here before the list is rebuilt.
        if (mMap == null) {
            mMap = new BackgroundMap(new WeakReference<Context>(this));
        }
        updateLayersList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMap != null) {
            // Closing releases the opened vector data while the screen is not in the foreground.
            mMap.close();
            mMap = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.layers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_delete: {
                // The delete result falls through to the super call after the switch.
                deleteLayer(mLayerIndex);
                updateLayersList();
                break;
            }
            case R.id.action_new: {
                Intent intent = new Intent(this, ImportLayersActivity.class);
                // Tells the import screen to target the background map job and to allow raster
                // layers.
                intent.putExtra("com.renveren.mobilemapperfield.JOB_PATH", mMap.getJobPath(this)) ;
                intent.putExtra("com.renveren.mobilemapperfield.raster", true);
                intent.putExtra("com.renveren.mobilemapperfield.background_map", true);

                String mapSettings = MapActivity.class.getSimpleName();
                SharedPreferences mapPreferences = getSharedPreferences(mapSettings, Context.MODE_PRIVATE);
                String key = "CurrentCSWKT";
                String value = "COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563] ,TOWGS84[0, 0, 0, 0, 0, 0, 0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]";
                // Passes the map's current coordinate system WKT, or the built-in WGS 84 compound
                // definition when none has been saved.
                intent.putExtra("com.renveren.mobilemapperfield.cs", mapPreferences.getString(key, value));

                LinearUnits mLengthUnits = new LinearUnits(this);
                AreaUnits mSquareUnits = new AreaUnits(this);
                // Unit choices are stored as strings and parsed here; a value that is not an
                // integer throws NumberFormatException. The saved units are copied into
                // LinearUnits and AreaUnits only when they differ.
                int linear_units = Integer.parseInt(mapPreferences.getString("l_units", "0"));
                if (linear_units != mLengthUnits.get()) mLengthUnits.set(linear_units);
                int area_units = Integer.parseInt(mapPreferences.getString("sq_units", "0"));
                if (area_units != mSquareUnits.get()) mSquareUnits.set(area_units);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // Saved so that onActivityResult can find the layer whose properties were edited.
        mLayerIndex = position;
        if (isVectorLayer(position)) {
            GisData data = mMap.getJob();
            if (data.isOpen()) {
                Intent intent = LayerPreference.getLayerPropsQuery(this, data.getLayer(position), mPreferences);
                if (intent != null) {
                    startActivityForResult(intent, SELECT_LAYER_PROPS);
                }
            }
        } else if (isRasterLayer(position)) {
            LayersAdapter.Item item = mAdapter.getItem(position);
            // Calibration works on the file in Downloads; if that file is not found, nothing
            // opens.
            String path = mMap.getSourcePath(item.getPath());
            if(!path.isEmpty()) {
                Intent intent = new Intent(this, Calibrator.class);
                intent.putExtra("raster", path);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == SELECT_LAYER_PROPS && resultCode == RESULT_OK) {
            // onActivityResult runs before onResume, after onPause has dropped the map, so the map
            // must be created again here.
            if (mMap == null) {
                mMap = new BackgroundMap(new WeakReference<Context>(this));
            }
            GisData gisData = mMap.getJob();
            if (gisData.isOpen()) {
                // mLayerIndex is still the tapped position and indexes the job's layers directly,
                // since those come first in the list.
                GisData.GisLayer gisLayer = gisData.getLayer(mLayerIndex);
                mPreferences.storeResult(data, gisLayer);
                if (mAdapter != null) {
                    // Refreshes only the icon of the edited row instead of rebuilding the whole
                    // list.
                    mAdapter.setIcon(mLayerIndex, mPreferences.getLayerIcon(gisLayer));
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateLayersList() {
        // A new adapter is built each time, so rows from removed layers do not remain.
        mAdapter = new LayersAdapter(this, false, false);

        GisData data = mMap.getJob();
        if (data != null && data.isOpen()) {
            // Refreshes the job's data before its layer count is read.
            data.update();
            int count = data.getLayerCount();

            for (int l = 0; l < count; l++) {
                GisData.GisLayer layer = data.getLayer(l);
                mAdapter.addItem(mPreferences, layer);
            }
        }

        File[] kmls = mMap.getKmls();
        if (kmls != null && kmls.length > 0) {
            // Every KML row uses the same blue marker icon, and visibility is looked up by
            // absolute path.
            Drawable vectorIcon = getResources().getDrawable(R.drawable.ic_marker_blue);
            for (File kml : kmls) {
                String name = kml.getName();
                String path = kml.getAbsolutePath();
                mAdapter.addKmlItem(vectorIcon, name, mPreferences.isVisible(path), path);
            }
        }

        String[] layers = mMap.getRasterLayers();
        // Raster rows are shown by file name but keyed by absolute path, which is what deletion
        // and calibration later read.
        Drawable rasterIcon = getResources().getDrawable(R.drawable.ic_raster_layer);
        if (layers != null && layers.length > 0) {
            for (String layer : layers) {
                File file = new File(layer);
                String name = file.getName();
                String path = file.getAbsolutePath();
                mAdapter.addRasterItem(rasterIcon, name, mPreferences.isVisible(path), path);

            }
        }
        setListAdapter(mAdapter);
    }
}
