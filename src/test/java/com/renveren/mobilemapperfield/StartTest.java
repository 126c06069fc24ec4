/*
 * Launches MapActivity without a trial and checks the licence dialog it shows first. The neutral
 * button starts the trial, closes the dialog, and leaves the main screen with its title, position
 * panel and map ready. The negative button finishes the activity.
 */
package com.renveren.mobilemapperfield;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.renveren.mobilemapperfield.Pandora.Trial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(GdalTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsLicenceDialogAndTrialOpensMainScreen() throws Exception {
        ActivityController<MapActivity> c = AppRun.launch();
        MapActivity activity = c.get();
        assertNotNull("licence dialog", AppRun.latestAlertDialog());
        assertTrue(AppRun.latestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        // No trial exists before the click, so the neutral button is what starts it.
        assertFalse(new Trial(activity).isTrialModeOn());

        AppRun.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        assertTrue(new Trial(activity).isTrialModeOn());
        // AppRun reports no alert dialog once the trial has begun.
        assertNull(AppRun.latestAlertDialog());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.position).getVisibility());
        assertTrue(activity.findViewById(R.id.position) instanceof TextView);
        assertNotNull("map ready", AppRun.map(activity));
    }

    @Test
    public void cancellingLicenceDialogWithoutTrialQuits() throws Exception {
        MapActivity activity = AppRun.launch().get();
        AppRun.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // With no trial, declining the licence finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
