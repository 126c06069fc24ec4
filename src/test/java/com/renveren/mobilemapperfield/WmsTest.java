/*
 * Drives the web map server screens through Robolectric activity controllers against a
 * LocalWmsServer that is started before each test and stopped after it. Each test goes from the
 * map to background data and then to the server list, and adds a server through check, which types
 * a URL, presses Next and waits for the answer. Results are read from the "web_map_services"
 * preferences: "wms_servers" for saved servers and "wms_queries" for chosen layers. The first test
 * also fetches a tile from the map's WMS overlay and checks the pixel colour the server drew.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Tile;
import com.renveren.mobilemapperfield.Tiles.WMSTileProvider;
import com.renveren.mobilemapperfield.webmap.AddServerActivity;
import com.renveren.mobilemapperfield.webmap.LayersActivity;
import com.renveren.mobilemapperfield.webmap.ServersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import wms.LocalWmsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class WmsTest {
    /**
     * A new server per test, so no test sees requests or state left by another.
     */
    private LocalWmsServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = LocalWmsServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void serverAddedLayerChosenAndMapGetsTilesFromGetMap() throws Exception {
        ActivityController<MapActivity> main = AppRun.launchWithTrial();
        ActivityController<BackgroundDataActivity> bg = BackgroundDataTest.openBackgroundData(main);
        ActivityController<ServersActivity> servers = BackgroundDataTest.follow(bg, R.id.action_new_web, ServersActivity.class);
        // The title shown must equal LocalWmsServer.TITLE, so the server's answer was read, not
        // just reached.
        AddServerActivity add = check(servers, mServer.url());
        assertEquals(LocalWmsServer.TITLE, ((TextView) add.findViewById(R.id.title)).getText().toString());
        shadowOf(add).clickMenuItem(R.id.action_done);
        assertTrue(add.isFinishing());
        // Done both finishes the screen and saves the URL under "wms_servers".
        assertTrue(prefs().getString("wms_servers", "").contains(mServer.url()));

        // Resuming refreshes the list with the server just saved; item 0 is that one server.
        servers.resume();
        shadowOf(servers.get().getListView()).performItemClick(0);
        ActivityController<LayersActivity> layers = BackgroundDataTest.next(servers, LayersActivity.class);
        final ListView list = layers.get().findViewById(android.R.id.list);
        // Layers load in the background, so the test polls until the adapter holds both of them.
        BackgroundDataTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Water", list.getAdapter().getItem(1).toString());
        list.setItemChecked(1, true);
        layers.pause().stop().destroy();
        servers.pause().stop().destroy();
        String queries = prefs().getString("wms_queries", "");
        // The choice is only read back after both screens are destroyed; the query keeps the name
        // "water" while the list shows "Water", and the unchecked layer must be absent.
        assertTrue(queries, queries.contains("\"mName\":\"water\"") && !queries.contains("roads"));

        bg.resume();
        assertEquals("[Water]", BackgroundDataTest.names(bg.get()).toString());
        BackgroundDataTest.back(bg, main);
        // Tile x 1, y 1 at zoom 2; ImageIO decodes its bytes, and the centre pixel must carry the
        // colour the server gives the second layer, the one checked above.
        Tile tile = BackgroundDataTest.overlay(AppRun.map(main.get()), WMSTileProvider.class).getTile(1, 1, 2);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(tile.data));
        assertEquals(512, image.getWidth());
        assertEquals(512, image.getHeight());
        assertEquals(LocalWmsServer.LAYER_COLORS[1], image.getRGB(256, 256));
    }

    @Test
    public void urlAnsweringNoWmsIsRefused() throws Exception {
        ActivityController<MapActivity> main = AppRun.launchWithTrial();
        ActivityController<BackgroundDataActivity> bg = BackgroundDataTest.openBackgroundData(main);
        ActivityController<ServersActivity> servers = BackgroundDataTest.follow(bg, R.id.action_new_web, ServersActivity.class);
        // Same host and port but a path the server does not serve as WMS.
        String wrong = mServer.url().replace(LocalWmsServer.PATH, "/maps");
        AddServerActivity add = check(servers, wrong);
        assertEquals(String.format(add.getString(R.string.connection_failed), wrong),
                ((TextView) add.findViewById(R.id.description)).getText().toString());
        // With "" as default, this passes only if nothing was saved for the refused URL.
        assertEquals("", prefs().getString("wms_servers", ""));
    }

    @Test
    public void serverWithNewUrlTakesItsChosenLayerAlong() throws Exception {
        ActivityController<MapActivity> main = AppRun.launchWithTrial();
        ActivityController<BackgroundDataActivity> bg = BackgroundDataTest.openBackgroundData(main);
        ActivityController<ServersActivity> servers = BackgroundDataTest.follow(bg, R.id.action_new_web, ServersActivity.class);
        shadowOf(check(servers, mServer.url())).clickMenuItem(R.id.action_done);
        servers.resume();
        shadowOf(servers.get().getListView()).performItemClick(0);
        ActivityController<LayersActivity> layers = BackgroundDataTest.next(servers, LayersActivity.class);
        final ListView list = layers.get().findViewById(android.R.id.list);
        BackgroundDataTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.setItemChecked(1, true);
        layers.pause().stop().destroy();
        servers.resume();

        // Long press on the server, Edit, then the address with a trailing slash, Next and Done.
        ListView serverList = servers.get().getListView();
        // Checking an item in a multi-choice list starts the action mode; ListView keeps the mode
        // and its callback in private fields, so they are read by reflection to press Edit.
        serverList.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(serverList, "mChoiceActionMode");
        ListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(serverList, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_edit));
        AddServerActivity edit = BackgroundDataTest.next(servers, AddServerActivity.class).get();
        // The trailing slash makes the address differ from the saved one while it still reaches
        // the same server.
        String url = mServer.url() + "/";
        ((EditText) edit.findViewById(R.id.url)).setText(url);
        shadowOf(edit).clickMenuItem(R.id.action_next);
        final TextView description = edit.findViewById(R.id.description);
        BackgroundDataTest.waitUntil(() -> description.getText().length() > 0);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        String queries = prefs().getString("wms_queries", "");
        // The chosen layer's query must now carry the edited URL, so the layer followed the server
        // to its new address.
        assertTrue(queries, queries.contains("\"mUrl\":\"" + url + "\""));
    }

    /** New server: types the URL, presses Next and waits for the answer. */
    private static AddServerActivity check(ActivityController<ServersActivity> servers, String url) throws InterruptedException {
        AddServerActivity add = BackgroundDataTest.follow(servers, R.id.action_new, AddServerActivity.class).get();
        ((EditText) add.findViewById(R.id.url)).setText(url);
        shadowOf(add).clickMenuItem(R.id.action_next);
        final TextView description = add.findViewById(R.id.description);
        // Any non-empty description ends the wait, whether the server answered or failed, so
        // callers check its text themselves.
        BackgroundDataTest.waitUntil(() -> description.getText().length() > 0);
        return add;
    }

    private static android.content.SharedPreferences prefs() {
        // The same preferences file the screens write, read directly to check what they stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("web_map_services", Context.MODE_PRIVATE);
    }
}
