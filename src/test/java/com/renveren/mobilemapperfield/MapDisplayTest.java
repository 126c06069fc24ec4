/*
 * Checks how the map screen draws and handles a job's features: layer styles, visibility by zoom,
 * scale bar units, info windows, deletion, attribute search, the feature list and the About and
 * Exit actions. makeJob writes a small job file, and openJob loads it through the Open screen so
 * the map draws it. Screens started for a result are built by hand, and their results are passed
 * back in reverse order of opening, with returnTo taking the map through a full pause, stop,
 * restart and resume. Markers are picked by latitude, since the three tree points share one
 * longitude.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renveren.mobilemapperfield.Gis.DataUtils;
import com.renveren.mobilemapperfield.GisData.GisLayer;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature.GisGeometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class MapDisplayTest {
    static final double LAT = 45.0;
    static final double LON = 5.0;
    static final String[] NAMES = {"Oak", "Ash", "Elm"};

    /**
     * Makes site.mmd in the trial job folder with the app's classes: layer Trees (Name, Height)
     * with three points 100 m apart to the north, layer Roads (Name) with one line, and with
     * withArea layer Parks with one area.
     */
    static void makeJob(Context ctx, boolean withArea) {
        // The job is written into the trial job folder, where the Open screen of a trial launch
        // lists it.
        GisData d = GisData.create(DataUtils.getTrialJobFolder(ctx) + "/site.mmd", ctx);
        GisLayer l = d.newLayer("Trees", 1);
        l.addAttribute("Name", GisData.TEXT_ATTRIBUTE_TYPE, false);
        l.addAttribute("Height", GisData.DECIMAL_ATTRIBUTE_TYPE, false);
        d.addLayer(l);
        l = d.newLayer("Roads", 2);
        l.addAttribute("Name", GisData.TEXT_ATTRIBUTE_TYPE, false);
        d.addLayer(l);
        if (withArea) {
            l = d.newLayer("Parks", 3);
            l.addAttribute("Name", GisData.TEXT_ATTRIBUTE_TYPE, false);
            d.addLayer(l);
        }
        // update() comes after the layers are added and before they are looked up by name to
        // receive features.
        d.update();
        l = d.getLayerByName("Trees");
        for (int i = 0; i < 3; i++) {
            GisFeature f = l.newFeature();
            f.setAttributeValue(0, NAMES[i]);
            // Heights are 10.5, 11.5 and 12.5, so Ash, at i = 1, shows 11.5.
            f.setAttributeValue(1, 10.5 + i);
            GisGeometry g = f.newGeometry(1);
            // 0.0009 degrees of latitude apart puts the three trees at LAT, LAT + 0.0009 and LAT +
            // 0.0018 on the LON meridian.
            g.addPoint(LAT + i * 0.0009, LON, 200.0);
            f.setGeometry(g);
            assertTrue(l.addFeature(f));
        }
        addShape(d.getLayerByName("Roads"), 2, "Main", 0.001, 0.002);
        if (withArea) {
            addShape(d.getLayerByName("Parks"), 3, "Green", -0.002, -0.001);
        }
        d.close();
    }

    private static void addShape(GisLayer l, int type, String name, double lon1, double lon2) {
        GisFeature f = l.newFeature();
        f.setAttributeValue(0, name);
        // Here the feature is added first, then its geometry is attached and filled with points.
        assertTrue(l.addFeature(f));
        GisGeometry g = f.newGeometry(type);
        f.setGeometry(g);
        // The vertices are (LAT, LON + lon1), (LAT + 0.002, LON + lon2) and (LAT, LON + lon2);
        // Roads uses offsets 0.001 and 0.002, Parks -0.002 and -0.001, so they lie east and west
        // of the trees.
        g.addPoint(LAT, LON + lon1, 0);
        g.addPoint(LAT + 0.002, LON + lon2, 0);
        g.addPoint(LAT, LON + lon2, 0);
    }

    /** File > Open, pick the only job, back on the map. */
    static void openJob(ActivityController<MapActivity> c) {
        MapActivity a = c.get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(a).clickMenuItem(R.id.action_open);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        OpenJobActivity open = Robolectric.buildActivity(OpenJobActivity.class, req.intent).setup().get();
        // Row 0 is taken as site.mmd; the Open screen must finish after a pick.
        open.getListView().performItemClick(null, 0, 0);
        assertTrue(open.isFinishing());
        returnTo(c, req.intent, shadowOf(open).getResultCode(), shadowOf(open).getResultIntent());
    }

    /** The activity comes back from a screen started for a result. */
    static void returnTo(ActivityController<MapActivity> c, Intent request, int code, Intent result) {
        // The result arrives while the activity is stopped, then restart and resume run as on a
        // real return, and idle lets the redraw run.
        c.pause().stop();
        shadowOf(c.get()).receiveResult(request, code, result);
        c.restart().resume();
        AppRun.idle();
    }

    static ActivityController<MapActivity> startWithJob(boolean withArea) throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        makeJob(c.get(), withArea);
        openJob(c);
        return c;
    }

    static Marker markerAt(GoogleMap map, double lat) {
        for (Marker m : map.getMarkers()) {
            // Markers without a tag are skipped, and the latitude must match within 1e-9 degrees.
            if (m.getTag() != null && Math.abs(m.getPosition().latitude - lat) < 1e-9) {
                return m;
            }
        }
        throw new AssertionError("no marker at " + lat);
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The started screen is set up, that is created, started and resumed, so its list and menu
        // are live.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    @Test
    public void jobLayersAreDrawnWithTheirStyles() throws Exception {
        // Symbols and colours as the layer properties screen stores them.
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        // Styles are stored before the job is made and opened, so the first draw already uses
        // them.
        LayerPreference pref = new LayerPreference(c.get(), true);
        pref.setMarkerIconName("Trees", c.get().getString(R.string.red));
        pref.setColor("Roads", 5);
        pref.setLineStyle("Roads", 3);
        pref.setColor("Parks", 2);
        pref.setContourColor("Parks", 6);
        makeJob(c.get(), true);
        openJob(c);
        GoogleMap map = AppRun.map(c.get());

        // The test expects marker icon Red to show as the red hue, colour 5 as red, colour 2 as a
        // green fill, colour 6 as a yellow outline, and line style 3 to give the line a dash
        // pattern.
        assertEquals(3, map.getMarkers().size());
        for (Marker m : map.getMarkers()) {
            assertEquals(BitmapDescriptorFactory.HUE_RED, m.getIcon().getValue());
        }
        assertEquals(1, map.getPolylines().size());
        assertEquals(android.graphics.Color.RED, map.getPolylines().get(0).getColor());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertNotNull(map.getPolylines().get(0).getPattern());
        assertEquals(1, map.getPolygons().size());
        assertEquals(android.graphics.Color.GREEN, map.getPolygons().get(0).getFillColor());
        assertEquals(android.graphics.Color.YELLOW, map.getPolygons().get(0).getStrokeColor());
        // The title is the job's file name without its extension.
        assertEquals("site", c.get().getTitle().toString());
    }

    @Test
    public void minimumScaleLayerIsDrawnOnlyAtItsZoom() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        new LayerPreference(c.get(), true).setMinScaleVisibility("Trees", 15);
        makeJob(c.get(), false);
        openJob(c);
        GoogleMap map = AppRun.map(c.get());
        // At the zoom the job opens with, the Trees layer with minimum scale 15 is hidden, while
        // Roads is still drawn.
        assertEquals(0, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());

        // Zoom 16 shows the trees and zoom 14 hides them again, so visibility is checked on every
        // camera move.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 16));
        AppRun.idle();
        assertEquals(3, map.getMarkers().size());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 14));
        AppRun.idle();
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void scaleBarFollowsZoomAndUnitsAndCameraIsRestored() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        GoogleMap map = AppRun.map(a);
        View bar = a.findViewById(R.id.scale_bar);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 10));
        AppRun.idle();
        // The first text drawn on the scale bar is its distance label: kilometres at zoom 10,
        // metres at zoom 18.
        String far = new NavigationTest.Drawn(bar).texts.get(0);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 18));
        AppRun.idle();
        String near = new NavigationTest.Drawn(bar).texts.get(0);
        assertTrue(far, far.endsWith(" " + a.getString(R.string.km)));
        assertTrue(near, near.endsWith(" " + a.getString(R.string.m)));

        // Setting l_units to "1" switches to feet, which is read again when the screen resumes.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("l_units", "1").commit();
        c.pause().resume();
        AppRun.idle();
        String feet = new NavigationTest.Drawn(bar).texts.get(0);
        assertTrue(feet, feet.endsWith(" " + a.getString(R.string.ft)));

        c.pause().stop().destroy();
        // A new map screen must open where the last one left off, centred on LAT, LON at zoom 18.
        MapActivity again = AppRun.launch().get();
        AppRun.idle();
        LatLng target = AppRun.map(again).getCameraPosition().target;
        assertEquals(LAT, target.latitude, 1e-9);
        assertEquals(LON, target.longitude, 1e-9);
        assertEquals(18f, AppRun.map(again).getCameraPosition().zoom, 0f);
    }

    @Test
    public void tapOnMarkerShowsAttributesAndPositionAndTapOnMapShowsCoordinates() throws Exception {
        ActivityController<MapActivity> c = startWithJob(false);
        GoogleMap map = AppRun.map(c.get());
        // LAT + 0.0009 is the Ash marker.
        map.clickMarker(markerAt(map, LAT + 0.0009));
        String info = ((TextView) map.getInfoWindowView()).getText().toString();
        assertTrue(info, info.startsWith("Name: Ash\nHeight: 11.500000\n"));
        // 0.0009 degrees is 3.24 arc seconds, so the position shows either as 45°00'03.24 or as a
        // decimal 45.0009.
        assertTrue(info, info.contains("45°00'03.24") || info.contains("45.0009"));

        map.clickMap(new LatLng(LAT - 0.5, LON + 0.25));
        info = ((TextView) map.getInfoWindowView()).getText().toString();
        // The tapped point 44.5, 5.25 shows as 44°30' and 5°15'.
        assertTrue(info, info.contains("44°30'") && info.contains("5°15'"));
    }

    @Test
    public void deleteSelectedFeatureAfterConfirmation() throws Exception {
        ActivityController<MapActivity> c = startWithJob(false);
        MapActivity a = c.get();
        GoogleMap map = AppRun.map(a);
        map.clickMarker(markerAt(map, LAT + 0.0009));
        shadowOf(a).clickMenuItem(R.id.action_delete_feature);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The feature must be gone both from the map and from the saved job file.
        assertEquals(2, map.getMarkers().size());
        GisData d = GisData.open(DataUtils.getTrialJobFolder(a) + "/site.mmd", a);
        assertEquals(2, d.getLayerByName("Trees").getFeatureCount());
        d.close();
    }

    @Test
    public void featureWithIdZeroCanBeDeleted() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        String dir = DataUtils.getTrialJobFolder(a) + "/wells.mx";
        // The job here is a directory created through GisOgr rather than GisData, holding one
        // layer with a single feature.
        assertTrue(new java.io.File(dir).mkdirs());
        GisOgr shp = new GisOgr(a);
        shp.create(dir);
        GisLayer l = shp.newLayer("Wells", 1);
        l.addAttribute("Name", GisData.TEXT_ATTRIBUTE_TYPE, false);
        assertTrue(l.add());
        l = shp.getLayer(0);
        GisFeature f = l.newFeature();
        f.setAttributeValue(0, "W0");
        GisGeometry g = f.newGeometry(1);
        g.addPoint(LAT, LON, 0);
        f.setGeometry(g);
        assertTrue(l.addFeature(f));
        shp.close();
        openJob(c);
        GoogleMap map = AppRun.map(a);
        // The camera is moved first so that the well's marker is drawn and can be found.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 15));
        AppRun.idle();
        Marker well = markerAt(map, LAT);
        map.clickMarker(well);
        shadowOf(a).clickMenuItem(R.id.action_delete_feature);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After confirmation, the marker object itself is removed from the map.
        assertTrue(well.isRemoved());
    }

    @Test
    public void searchByAttributesCentresAndSelectsTheFeature() throws Exception {
        // AsyncTasks now run immediately on the calling thread, so search results are ready
        // without waiting for a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MapActivity> c = startWithJob(false);
        MapActivity a = c.get();
        shadowOf(a).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        SearchActivity layers = Robolectric.buildActivity(SearchActivity.class, req.intent).setup().get();
        int trees = layerRow(layers.getListView(), "Trees");
        layers.getListView().performItemClick(null, trees, trees);
        ShadowActivity.IntentForResult req2 = shadowOf(layers).getNextStartedActivityForResult();
        SearchByAttributesActivity form = Robolectric.buildActivity(SearchByAttributesActivity.class, req2.intent).setup().get();
        ((EditText) form.mAttributeViewArray[0]).setText("El");
        shadowOf(form).clickMenuItem(R.id.action_find);
        ShadowActivity.IntentForResult req3 = shadowOf(form).getNextStartedActivityForResult();
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, req3.intent).setup().get();
        AppRun.idle();
        assertEquals(1, results.getListAdapter().getCount());
        assertEquals("Elm", results.getListAdapter().getItem(0));
        results.getListView().performItemClick(null, 0, 0);

        // Results flow back in reverse order: results to form, form to layer list, layer list to
        // the map.
        shadowOf(form).receiveResult(req3.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        shadowOf(layers).receiveResult(req2.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        returnTo(c, req.intent, shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());

        GoogleMap map = AppRun.map(a);
        // The camera centres on Elm at LAT + 0.0018, and its info window opens.
        assertEquals(LAT + 0.0018, map.getCameraPosition().target.latitude, 1e-9);
        String info = ((TextView) map.getInfoWindowView()).getText().toString();
        assertTrue(info, info.startsWith("Name: Elm\n"));
        shadowOf(a).clickMenuItem(R.id.action_delete_feature);
        // A confirmation dialog shows that the found feature is the current selection.
        assertNotNull("selected: delete asks", AppRun.latestAlertDialog());
    }

    static int layerRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are found by name so the test does not depend on the order in which layers are
            // listed.
            if (((LayersAdapter.Item) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no layer " + name);
    }

    @Test
    public void featureListShowsColumnsEditsAndDeletes() throws Exception {
        ActivityController<MapActivity> c = startWithJob(false);
        MapActivity a = c.get();
        shadowOf(a).clickMenuItem(R.id.action_feature_list);
        FeatureListLayersActivity layers = next(a, FeatureListLayersActivity.class);
        int trees = layerRow(layers.getListView(), "Trees");
        layers.getListView().performItemClick(null, trees, trees);
        FeaturesListActivity list = next(layers, FeaturesListActivity.class);

        assertEquals("Trees", list.getTitle().toString());
        assertEquals(3, list.mAdapter.getCount());
        assertEquals(2, list.mAdapter.getAttributeViewCount());
        assertEquals("Ash", list.mAdapter.getItemText(1, 0).toString());
        ListView lv = list.getListView();
        // List position 2 opens Ash, which is adapter row 1, as the following assertions show.
        lv.performItemClick(null, 2, lv.getItemIdAtPosition(2));
        UpdateAttributesActivity edit = next(list, UpdateAttributesActivity.class);
        assertEquals("Ash", ((EditText) edit.mAttributeViewArray[0]).getText().toString());
        ((EditText) edit.mAttributeViewArray[0]).setText("Birch");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
        // Saving in the edit screen updates the row already shown, without rebuilding the list.
        assertEquals("Birch", list.mAdapter.getItemText(1, 0).toString());

        lv.setItemChecked(2, true);
        // The action mode and its callback are private fields of the list view, read by reflection
        // to drive the multi-choice delete.
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener modeListener = ReflectionHelpers.getField(lv, "mMultiChoiceModeCallback");
        // The action mode is titled with the checked row's name.
        assertEquals("Birch", mode.getTitle().toString());
        modeListener.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        assertEquals(2, list.mAdapter.getCount());
        // After Birch is deleted, Elm moves up to row 1.
        assertEquals("Elm", list.mAdapter.getItemText(1, 0).toString());
    }

    @Test
    public void aboutShowsVersionAndExitStopsServicesAndFinishes() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        shadowOf(a).clickMenuItem(R.id.action_about);
        AppRun.idle();
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.app_version);
        // The About dialog shows the version label followed by 1.0.
        assertEquals(a.getString(R.string.version) + " 1.0", version.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        a.onBackPressed();
        // Back asks for confirmation; after it, the screen finishes and the stopped-service queue
        // is drained to check that both services were stopped.
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        List<String> stopped = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(a.getApplication()).getNextStoppedService()) != null) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(RangefinderService.class.getName()));
        assertTrue(stopped.toString(), stopped.contains(com.renveren.ublox.Recorder.class.getName()));
    }
}
