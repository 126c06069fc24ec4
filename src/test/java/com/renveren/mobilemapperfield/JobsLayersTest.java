/*
 * Drives MapActivity, the Layers screen and the attribute screens through menus, dialogs and list
 * clicks, once for each job format in TYPES, then checks the result by opening the job with
 * GisData. Screens started for a result are built by hand from the intent the host queued, and
 * their results are handed back with receiveResult, because Robolectric does not run this exchange
 * itself. start must run first in every test, since it sets mApp and mMap, which the helpers use.
 * AppRun.idle follows most actions so that posted dialogs, started activities and redraws are in
 * place before the next step.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renveren.mobilemapperfield.Gis.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs, layers and attributes, driven from MapActivity's options menu, for .mmd and .mx jobs. */
@RunWith(GdalTestRunner.class)
public class JobsLayersTest {
    /**
     * Each looping test repeats every step for both formats, in this order, within the same app
     * run.
     */
    private static final String[] TYPES = {".mmd", ".mx"};
    /**
     * Set by start; back restarts this controller to bring the map screen to the front again.
     */
    private ActivityController<MapActivity> mApp;
    private MapActivity mMap;

    /** Spinners report selections on layout, as on a device, not at once inside setSelection. */
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinners() {
        // Clearing the property keeps other test classes in the same JVM on Robolectric's default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Checks that a name containing a slash is refused and leaves the job folder on the trial
     * folder, then, for each format, creates Base with a Trees layer and one feature, and makes
     * Copy from it as a template, so Copy has Base's attributes, menus and mandatory flags but no
     * features.
     */
    @Test
    public void newJobIsCreatedInTrialFolderAndCanCopyTemplate() throws Exception {
        start();
        newJob("a/b", ".mmd");
        assertEquals(mMap.getString(R.string.invalid_file_name), title());
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DataUtils.getTrialJobFolder(mMap), DataUtils.getJobFolder(mMap));
        for (String ext : TYPES) {
            newJob("Base", ext);
            assertTrue(new File(DataUtils.getTrialJobFolder(mMap), "Base" + ext).exists());
            assertEquals("Base", mMap.getTitle().toString());
            GisData base = GisData.open("Base" + ext, mMap);
            GisData.GisLayer trees = base.newLayer("Trees", 1);
            trees.addAttribute("Note", 1, false);
            trees.addAttribute("Kind", 6, true);
            trees.setAttributeMenuItems("Kind", new String[] {"Oak", "Pine"});
            base.addLayer(trees);
            base.close();
            addFeature("Base" + ext, "Trees", 45, 7);

            menu(mMap, R.id.action_new);
            type(R.id.job_name, "Copy" + ext);
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // The template prompt names the job that is open, here Base with its extension.
            assertTrue(String.valueOf(shadowOf(dlg()).getMessage()).contains("Base" + ext));
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Copy", mMap.getTitle().toString());
            GisData copy = GisData.open("Copy" + ext, mMap);
            copy.update();
            assertEquals(1, copy.getLayerCount());
            // assertAttributes also checks Kind's menu items, so the template copy must carry
            // menus as well.
            assertAttributes(copy.getLayer(0), "Note", 1, "Kind", 6);
            assertTrue(copy.getLayer(0).isAttributeMandatory(1));
            assertEquals(0, copy.getLayer(0).getFeatureCount());
            copy.close();
        }
    }

    /**
     * Site gets one point and one line; Other starts empty, and reopening Site must draw them
     * again.
     */
    @Test
    public void openJobListsJobsAndOpensThePickedOne() throws Exception {
        start();
        for (String ext : TYPES) {
            newJob("Site", ext);
            makeLayers("Site" + ext);
            newJob("Other", ext);
            assertTrue(map().getMarkers().isEmpty());
            openJob("Site" + ext);
            assertEquals("Site", mMap.getTitle().toString());
            assertEquals(1, map().getMarkers().size());
            assertEquals(45.0, map().getMarkers().get(0).getPosition().latitude, 1e-6);
            assertEquals(1, map().getPolylines().size());
        }
    }

    /**
     * Covers the visibility switch, which is stored in LayerPreference and shown on the map after
     * back, then moving the checked first row down and up, and deleting it.
     */
    @Test
    public void layersListShowsHidesMovesAndDeletesLayers() throws Exception {
        start();
        for (String ext : TYPES) {
            newJob("Layers", ext);
            makeLayers("Layers" + ext);
            ActivityController<LayersActivity> lc = layers();
            LayersActivity la = lc.get();
            ListView lv = la.getListView();
            List<String> order = layerNames("Layers" + ext);
            // Rows follow the stored layer order, so the test locates Trees by index instead of
            // assuming where it is.
            assertEquals(order.get(0), ((TextView) row(lv, 0).findViewById(R.id.layer_name)).getText().toString());
            assertEquals(2, lv.getAdapter().getCount());
            int trees = order.indexOf("Trees");

            // The first click hides Trees, so only the Roads line is drawn; the second click shows
            // it again, so the marker returns.
            visibility(lv, trees).performClick();
            assertFalse(new LayerPreference(mMap, true).isVisible("Trees"));
            back();
            assertTrue(map().getMarkers().isEmpty());
            assertEquals(1, map().getPolylines().size());
            visibility(lv, trees).performClick();
            back();
            assertEquals(1, map().getMarkers().size());

            // Checking a row starts the list's multi-choice action mode, which actionItem needs.
            lv.setItemChecked(0, true);
            actionItem(lv, R.id.action_move_down);
            assertEquals(Arrays.asList(order.get(1), order.get(0)), layerNames("Layers" + ext));
            actionItem(lv, R.id.action_move_up);
            assertEquals(order, layerNames("Layers" + ext));
            actionItem(lv, R.id.action_delete);
            assertEquals(order.subList(1, 2), layerNames("Layers" + ext));
            assertEquals(1, lv.getAdapter().getCount());
            lc.pause().stop().destroy();
        }
    }

    /**
     * For each format: refused layer and attribute names, a case-insensitive duplicate check, a
     * menu attribute with a submenu, a cancelled edit and a confirmed edit of that submenu, a
     * predefined Time attribute, a rename that is refused and one that is accepted, and a
     * deletion. The end state is Kind, Species, Girth and Time.
     */
    @Test
    public void newLayerIsWrittenWithItsAttributesMenusAndSubmenus() throws Exception {
        start();
        for (String ext : TYPES) {
            newJob("Survey", ext);
            LayersActivity la = layers().get();
            menu(la, R.id.action_new);
            type(R.id.layer_name, "a-b");
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(mMap.getString(R.string.invalid_layer_name), title());
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            LayerAttributesActivity aa = newLayer(la, "Trees", 0);

            // The name with a space is refused, while the names that follow use only letters.
            addAttribute(aa, "bad name", 1);
            assertEquals(mMap.getString(R.string.invalid_attribute_name), title());
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            addAttribute(aa, "Note", 1);
            // "note" clashes with "Note", so the duplicate check ignores case.
            addAttribute(aa, "note", 2);
            assertEquals(mMap.getString(R.string.attribute_already_exists), title());
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            addAttribute(aa, "Kind", 6);
            menuItems(aa, "Oak", "Pine");
            addAttribute(aa, "Species", 6);
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);   // yes, a submenu of Kind
            IntentForResult r = shadowOf(aa).getNextStartedActivityForResult();
            SubmenuItemsActivity sub = Robolectric.buildActivity(SubmenuItemsActivity.class, r.intent).setup().get();
            Spinner main = sub.findViewById(R.id.mainMenuItems);
            // With real spinner selection, setSelection does not notify at once, so onItemSelected
            // is called by hand to switch the main item before adding its submenu item.
            for (String[] items : new String[][] {{"Oak", "Red oak"}, {"Pine", "Scots pine"}}) {
                main.setSelection(Arrays.asList("Oak", "Pine").indexOf(items[0]));
                sub.onItemSelected(main, null, main.getSelectedItemPosition(), 0);
                menu(sub, R.id.action_add);
                type(R.id.item_name, items[1]);
                AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            }
            menu(sub, R.id.action_done);
            // The result of the submenu screen is handed back, or the attribute screen would never
            // record the submenu.
            shadowOf(aa).receiveResult(r.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());

            // An edit of the submenu that is cancelled leaves the next new attribute as typed.
            click(aa.getListView(), 2);
            // Row 2 is Species; cancelling must not disturb the next attribute, Height, which is
            // added right after.
            AppRun.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
            addAttribute(aa, "Height", 3);
            // Once it is no longer last, the submenu edited with OK keeps its menu's items.
            click(aa.getListView(), 2);
            // Species is now no longer the last row, and confirming with Done and no changes must
            // keep Red oak and Scots pine.
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            r = shadowOf(aa).getNextStartedActivityForResult();
            sub = Robolectric.buildActivity(SubmenuItemsActivity.class, r.intent).setup().get();
            menu(sub, R.id.action_done);
            shadowOf(aa).receiveResult(r.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
            menu(aa, R.id.action_add);
            // Item 0 of the category dialog is the user-defined choice used by attributeDialog;
            // item 1 opens a list of predefined attributes.
            shadowOf(dlg()).clickOnItem(1);
            AppRun.idle();
            shadowOf(dlg()).clickOnItem(5);      // Time
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // Row 3 is Height; renaming it to "kind" clashes with Kind, so the rename is refused,
            // then retried as Girth.
            click(aa.getListView(), 3);
            type(R.id.attribute_name, "kind");
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(mMap.getString(R.string.attribute_already_exists), title());
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            click(aa.getListView(), 3);
            type(R.id.attribute_name, "Girth");
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // Row 0 is Note, so deleting it leaves Kind, Species, Girth and Time.
            aa.getListView().setItemChecked(0, true);
            actionItem(aa.getListView(), R.id.action_delete);
            menu(aa, R.id.action_done);
            assertTrue(aa.isFinishing());

            GisData job = GisData.open("Survey" + ext, mMap);
            job.update();
            GisData.GisLayer layer = job.getLayerByName("Trees");
            assertEquals(1, layer.getGeometryType());
            // Species was added as type 6 but is stored as type 8 once it has a submenu, and Time
            // arrives as type 1 under the localized name.
            assertAttributes(layer, "Kind", 6, "Species", 8, "Girth", 3, mMap.getString(R.string.time), 1);
            assertArrayEquals(new String[] {"Red oak"}, layer.getAttributeSubmenuItems("Species", "Oak"));
            assertArrayEquals(new String[] {"Scots pine"}, layer.getAttributeSubmenuItems("Species", "Pine"));
            job.close();
        }
    }

    /** As a new user: job "Survey 1", layers Trees and Roads, Trees symbol red, reopen, read back. */
    @Test
    public void layerPropertiesAreStoredAndDrawnAndSurviveReopening() throws Exception {
        // Creates layers as a new user would, then sets a red symbol and an extra attribute on
        // Trees, and a minimum scale and then a red colour on Roads. It checks the drawing at two
        // zooms and reads everything back after opening the job again, once for each format.
        start();
        for (String ext : TYPES) {
            // Preferences are kept by layer name across loop passes, so the values set in the
            // first pass are reset before the second starts.
            LayerPreference prefs = new LayerPreference(mMap, true);
            prefs.setMarkerIconName("Trees", "");
            prefs.setColor("Roads", 0);
            prefs.setMinScaleVisibility("Roads", 0);
            newJob("Survey 1", ext);
            assertTrue(new File(DataUtils.getTrialJobFolder(mMap), "Survey 1" + ext).exists());
            ActivityController<LayersActivity> lc = layers();
            LayersActivity la = lc.get();
            LayerAttributesActivity aa = newLayer(la, "Trees", 0);
            addAttribute(aa, "Note", 1);
            addAttribute(aa, "Kind", 6);
            menuItems(aa, "Oak", "Pine");
            menu(aa, R.id.action_done);
            aa = newLayer(la, "Roads", 1);
            addAttribute(aa, "Surface", 1);
            menu(aa, R.id.action_done);
            // Restarting the Layers screen makes it reload the list, which now shows both new
            // layers.
            lc.pause().stop().start().resume();
            assertEquals(2, la.getListAdapter().getCount());
            addFeature("Survey 1" + ext, "Trees", 45, 7);
            addFeature("Survey 1" + ext, "Roads", 45, 7, 45.001, 7.001);

            // Trees: red symbol, and an attribute added to the existing layer.
            List<String> order = layerNames("Survey 1" + ext);
            // Layer order comes from the stored job, so each properties screen is opened at the
            // row found for that name.
            TabHostActivity tabs = properties(la, order.indexOf("Trees"));
            SelectMarkerIconActivity symbols = tab(tabs, "Symbols", SelectMarkerIconActivity.class);
            ListView icons = symbols.getListView();
            // The assertions expect symbol row 5 to give a marker with hue HUE_RED.
            icons.performItemClick(icons.getAdapter().getView(5, null, icons), 5, 0);
            LayerAttributesTabActivity attrs = tab(tabs, "Attributes Tab", LayerAttributesTabActivity.class);
            attrs.findViewById(R.id.button_add).performClick();
            AppRun.idle();
            attributeDialog("Height", 3);
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // The Done press is handled by the Symbols page, while the Attributes page keeps the
            // added Height.
            tabOk(tabs, symbols, R.id.button_done);
            returnResult(la, tabs);

            // Roads: a minimum scale, then a colour-only change that must keep it.
            tabs = properties(la, order.indexOf("Roads"));
            LayerPreferencePageScale scale = tab(tabs, "Scale Visibility Tab", LayerPreferencePageScale.class);
            ((SeekBar) scale.findViewById(R.id.seek_bar)).setProgress(3);
            // Progress 3 is the stored minimum scale value, checked again after the colour change.
            tabOk(tabs, scale, R.id.button_done);
            returnResult(la, tabs);
            tabs = properties(la, order.indexOf("Roads"));
            SelectLayerColorActivity color = tab(tabs, "Color", SelectLayerColorActivity.class);
            color.findViewById(R.id.radioButtonRed).performClick();
            tabOk(tabs, color, R.id.image_button_ok);
            returnResult(la, tabs);
            // A change to the colour alone must not reset the minimum scale set earlier.
            assertEquals(3, prefs.getMinScaleVisiblity("Roads"));

            // back redraws the map for the camera just set: at zoom 10 the red line is drawn, and
            // at zoom 2 no polyline is drawn, so the minimum scale applies.
            map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45, 7), 10));
            back();
            assertRedStyle();
            map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45, 7), 2));
            back();
            assertTrue(map().getPolylines().isEmpty());
            map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45, 7), 10));

            // Reopen through Open job and read everything back.
            newJob("Other", ext);
            // openJob expects Other to be listed, and switching away first shows that the style
            // comes back from storage.
            openJob("Survey 1" + ext);
            assertEquals("Survey 1", mMap.getTitle().toString());
            assertRedStyle();
            GisData job = GisData.open("Survey 1" + ext, mMap);
            job.update();
            assertEquals(2, job.getLayerCount());
            assertAttributes(job.getLayerByName("Trees"), "Note", 1, "Kind", 6, "Height", 3);
            assertEquals("Surface", job.getLayerByName("Roads").getAttributeName(0));
            job.close();
        }
    }

    /**
     * Exactly one marker with the red hue and one polyline in Color.RED; callers first create one
     * Trees point and one Roads line.
     */
    private void assertRedStyle() {
        List<Marker> markers = map().getMarkers();
        assertEquals(1, markers.size());
        assertEquals(BitmapDescriptorFactory.HUE_RED, markers.get(0).getIcon().getValue());
        assertEquals(1, map().getPolylines().size());
        assertEquals(Color.RED, map().getPolylines().get(0).getColor());
    }

    /**
     * Takes name and type pairs: ("Note", 1, "Kind", 6) expects 2 attributes, Note of type 1 at
     * index 0 and Kind of type 6 at index 1. It always checks Kind's menu items too, so every
     * layer passed in must have Kind with Oak and Pine.
     */
    private static void assertAttributes(GisData.GisLayer layer, Object... nameTypes) {
        assertEquals(nameTypes.length / 2, layer.getAttributeCount());
        for (int i = 0; i < nameTypes.length; i += 2) {
            assertEquals(nameTypes[i], layer.getAttributeName(i / 2));
            assertEquals(nameTypes[i + 1], layer.getAttributeType(i / 2));
        }
        assertArrayEquals(new String[] {"Oak", "Pine"}, layer.getAttributeMenuItems("Kind"));
    }

    /**
     * The storage state is set to mounted before launch, so the jobs on external storage can be
     * created and opened.
     */
    private void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp = AppRun.launchWithTrial();
        mMap = mApp.get();
    }

    private GoogleMap map() {
        return AppRun.map(mMap);
    }

    /** Returns to the map screen from another screen. */
    private void back() {
        // The stop and start cycle brings the map screen back to the front, and idle lets its
        // reload and redraw run before the map is checked.
        mApp.pause().stop().start().resume();
        AppRun.idle();
    }

    /**
     * After Trees (point), Roads (line) and Wells (point) are added, Wells must sit before Roads,
     * and a job made from this one as a template keeps that order.
     */
    @Test
    public void newLayersFollowTheLayerOrderRuleAndTemplatesKeepTheOrder() throws Exception {
        start();
        for (String ext : TYPES) {
            newJob("Order", ext);
            LayersActivity la = layers().get();
            for (String[] layer : new String[][] {{"Trees", "0"}, {"Roads", "1"}, {"Wells", "0"}}) {
                LayerAttributesActivity aa = newLayer(la, layer[0], Integer.parseInt(layer[1]));
                addAttribute(aa, "Note", 1);
                menu(aa, R.id.action_done);
            }
            // a new point layer lands before the first line layer
            List<String> order = Arrays.asList("Trees", "Wells", "Roads");
            assertEquals(order, layerNames("Order" + ext));

            menu(mMap, R.id.action_new);
            type(R.id.job_name, "OrderCopy" + ext);
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);   // yes, use Order as template
            assertEquals(order, layerNames("OrderCopy" + ext));
        }
    }

    @Test
    public void mandatorySubmenuAddedInLayerPropertiesStaysMandatory() throws Exception {
        start();
        newJob("Sub", ".mmd");
        makeLayers("Sub.mmd");
        // The Layer Properties route adds attributes from a tab page, not from
        // LayerAttributesActivity.
        TabHostActivity tabs = properties(layers().get(), layerNames("Sub.mmd").indexOf("Trees"));
        LayerAttributesTabActivity attrs = tab(tabs, "Attributes Tab", LayerAttributesTabActivity.class);
        attrs.findViewById(R.id.button_add).performClick();
        AppRun.idle();
        attributeDialog("Kind", 6);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        menuItems(attrs, "Oak", "Pine");
        attrs.findViewById(R.id.button_add).performClick();
        AppRun.idle();
        attributeDialog("Species", 6);
        ((CheckBox) dlg().findViewById(R.id.mandatory)).setChecked(true);
        // Mandatory is checked before OK, and the flag must survive Species becoming a submenu;
        // index 2 is Species after Note and Kind.
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);   // yes, a submenu of Kind
        IntentForResult r = shadowOf(attrs).getNextStartedActivityForResult();
        SubmenuItemsActivity sub = Robolectric.buildActivity(SubmenuItemsActivity.class, r.intent).setup().get();
        menu(sub, R.id.action_add);
        type(R.id.item_name, "Red oak");
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        menu(sub, R.id.action_done);
        shadowOf(attrs).receiveResult(r.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());

        GisData job = GisData.open("Sub.mmd", mMap);
        job.update();
        GisData.GisLayer trees = job.getLayerByName("Trees");
        assertAttributes(trees, "Note", 1, "Kind", 6, "Species", 8);
        assertTrue(trees.isAttributeMandatory(2));
        job.close();
    }

    /**
     * idle lets the dialog or activity the item opens appear before the caller looks for it.
     */
    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        AppRun.idle();
    }

    /**
     * Returns the newest dialog, which may already be closed or be null; newJob relies on the null
     * case.
     */
    private static AlertDialog dlg() {
        return AppRun.latestAlertDialog();
    }

    private static String title() {
        return String.valueOf(shadowOf(dlg()).getTitle());
    }

    private static void type(int id, String text) {
        ((EditText) dlg().findViewById(id)).setText(text);
    }

    /** Creates a job (typed without extension for .mmd), answering No if offered a template. */
    private void newJob(String name, String ext) {
        // For .mmd the name is typed bare, so the app must add the extension itself.
        menu(mMap, R.id.action_new);
        type(R.id.job_name, ext.equals(".mmd") ? name : name + ext);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With no job open there is no template prompt, and the newest dialog is then a different
        // one, so the title is compared rather than assumed.
        if (dlg() != null && title().equals(mMap.getString(R.string.dialog_use_as_template))) {
            AppRun.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Looks the file up in the listed names, clicks that row and returns the result to
     * MapActivity. It also requires "Other" with the same extension to be listed, taken from the
     * file name: "Site.mmd" gives ".mmd". Every caller creates Other first.
     */
    private void openJob(String file) {
        OpenJobActivity open = startForResult(mMap, R.id.action_open, OpenJobActivity.class);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < open.getListAdapter().getCount(); i++) {
            listed.add((String) open.getListAdapter().getItem(i));
        }
        assertTrue(listed.toString(), listed.contains("Other" + file.substring(file.lastIndexOf('.'))));
        click(open.getListView(), listed.indexOf(file));
        returnResult(mMap, open);
    }

    /** Layers Trees (point) and Roads (line) with one feature each, as logging would leave them. */
    private void makeLayers(String job) {
        // Geometry type 1 is used for Trees and 2 for Roads, and each gets a Note attribute, which
        // addFeature fills.
        GisData data = GisData.open(job, mMap);
        for (String name : new String[] {"Trees", "Roads"}) {
            GisData.GisLayer layer = data.newLayer(name, name.equals("Trees") ? 1 : 2);
            layer.addAttribute("Note", 1, false);
            data.addLayer(layer);
        }
        data.close();
        // Roads gets two points, 45,7 and 45.001,7.001, forming one short line.
        addFeature(job, "Trees", 45, 7);
        addFeature(job, "Roads", 45, 7, 45.001, 7.001);
        // back redraws the map so tests can check markers straight away.
        back();
    }

    /**
     * latLon holds latitude and longitude pairs, each added with height 0, so one pair makes a
     * point and two pairs make a two-point line. Attribute 0 is set to "x", so the layer needs at
     * least one attribute.
     */
    private void addFeature(String job, String layerName, double... latLon) {
        GisData data = GisData.open(job, mMap);
        data.update();
        GisData.GisLayer layer = data.getLayerByName(layerName);
        GisData.GisLayer.GisFeature feature = layer.newFeature();
        GisData.GisLayer.GisFeature.GisGeometry geometry = feature.newGeometry(layer.getGeometryType());
        for (int i = 0; i < latLon.length; i += 2) {
            geometry.addPoint(latLon[i], latLon[i + 1], 0);
        }
        feature.setGeometry(geometry);
        feature.setAttributeValue(0, "x");
        assertTrue(layer.addFeature(feature));
        data.close();
    }

    /**
     * Reads a new GisData instance, so the order reported is the one written to the job file.
     */
    private List<String> layerNames(String job) {
        GisData data = GisData.open(job, mMap);
        data.update();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < data.getLayerCount(); i++) {
            names.add(data.getLayer(i).getName());
        }
        data.close();
        return names;
    }

    /**
     * The Layers screen is set up from the intent MapActivity queued, and that intent is taken off
     * the queue.
     */
    private ActivityController<LayersActivity> layers() {
        menu(mMap, R.id.action_layers);
        return Robolectric.buildActivity(LayersActivity.class, shadowOf(mMap).getNextStartedActivity()).setup();
    }

    /**
     * geometryRow is a spinner row: row 0 gives stored type 1, as the Trees check expects.
     */
    private static LayerAttributesActivity newLayer(LayersActivity la, String name, int geometryRow) {
        menu(la, R.id.action_new);
        type(R.id.layer_name, name);
        ((Spinner) dlg().findViewById(R.id.geometry_type)).setSelection(geometryRow);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return Robolectric.buildActivity(LayerAttributesActivity.class, shadowOf(la).getNextStartedActivity()).setup().get();
    }

    /**
     * Used in LayerAttributesActivity, whose Add item opens the category dialog.
     */
    private static void addAttribute(Activity a, String name, int type) {
        menu(a, R.id.action_add);
        attributeDialog(name, type);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** In the category dialog just opened, picks a user-defined attribute and types its name and type. */
    private static void attributeDialog(String name, int type) {
        // The spinner row is type minus 1, so type 1 is row 0 and type 6 is row 5.
        shadowOf(dlg()).clickOnItem(0);
        AppRun.idle();
        type(R.id.attribute_name, name);
        ((Spinner) dlg().findViewById(R.id.attribute_type)).setSelection(type - 1);
    }

    /** Fills the MenuItemsActivity the host just started and hands its result back. */
    private static void menuItems(Activity host, String... items) {
        // Only the first queued result request is consumed, so menuItems has to be called right
        // after the step that started the menu screen.
        IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
        MenuItemsActivity m = Robolectric.buildActivity(MenuItemsActivity.class, r.intent).setup().get();
        for (String item : items) {
            menu(m, R.id.action_add);
            type(R.id.item_name, item);
            AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        menu(m, R.id.action_done);
        shadowOf(host).receiveResult(r.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
    }

    /**
     * peek leaves the request queued, so that returnResult can later take it and deliver the
     * result against the same intent.
     */
    private static <T extends Activity> T startForResult(Activity host, int menuId, Class<T> cls) {
        menu(host, menuId);
        return Robolectric.buildActivity(cls, shadowOf(host).peekNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Takes the host's oldest queued request and fails unless the finished screen has called
     * finish before its result is delivered.
     */
    private static void returnResult(Activity host, Activity finished) {
        IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
        assertTrue(finished.isFinishing());
        shadowOf(host).receiveResult(r.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppRun.idle();
    }

    /**
     * Peeks for the same reason as startForResult: returnResult consumes the request after the tab
     * pages are done.
     */
    private static TabHostActivity properties(LayersActivity la, int row) {
        click(la.getListView(), row);
        return Robolectric.buildActivity(TabHostActivity.class, shadowOf(la).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Starts a tab page as its TabHost would (the Robolectric TabHost starts none). */
    private static <T extends Activity> T tab(TabHostActivity host, String tag, Class<T> cls) {
        T page = Robolectric.buildActivity(cls,
                shadowOf(shadowOf((TabHost) host.findViewById(android.R.id.tabhost)).getSpecByTag(tag)).getContentAsIntent()).setup().get();
        // Setting the host as parent makes the page act as its child, so that finishFromChild in
        // tabOk applies to the right activity.
        shadowOf(page).setParent(host);
        return page;
    }

    /**
     * A new row view is built each time, so views read from it reflect the adapter's current data.
     */
    private static View row(ListView lv, int row) {
        return lv.getAdapter().getView(row, null, lv);
    }

    private static void click(ListView lv, int row) {
        shadowOf(lv).performItemClick(row);
        AppRun.idle();
    }

    /** Presses a tab page's OK; Robolectric does not pass a child's finish to its parent, so do it here. */
    private static void tabOk(TabHostActivity host, Activity page, int okId) {
        // The page must have finished itself before the host is told, so a missed Done or OK fails
        // here.
        page.findViewById(okId).performClick();
        assertTrue(page.isFinishing());
        host.finishFromChild(page);
    }

    /**
     * The switch's click handler acts on the adapter's layer, so toggling it on a newly built row
     * still reaches LayerPreference.
     */
    private static Switch visibility(ListView lv, int row) {
        return row(lv, row).findViewById(R.id.layer_visibility);
    }

    /** Clicks an item of the action mode a list started for its checked row. */
    private static void actionItem(ListView lv, int id) {
        // These private AbsListView fields are filled only after a row is checked in multi-choice
        // mode, so setItemChecked must come first.
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(lv, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
        AppRun.idle();
    }
}
