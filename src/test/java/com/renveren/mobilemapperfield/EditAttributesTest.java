/*
 * Exercises attribute editing and entry through the real screens under Robolectric, then reads the
 * saved job back with GisData. The first test logs a point and walks from the map's feature list
 * to the edit screen. There it changes the text value, picks a date in the date dialog and takes a
 * picture through a camera activity registered with the shadow package manager. It then saves and
 * checks the three stored values and the picture file. The second test types a negative decimal
 * key by key on the point logging screen and checks the stored number once logging ends.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static com.renveren.mobilemapperfield.PointLoggingTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class EditAttributesTest {
    @Test
    public void featureListEditSavesTextDateAndCameraPicture() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        // The assertions below treat the name as attribute 0, the date as 1 and the picture as 2.
        String path = PointLoggingTest.makeJob(a, GisData.DATE_ATTRIBUTE_TYPE, GisData.PICTURE_ATTRIBUTE_TYPE);
        PointLoggingTest.openJob(c);
        PointLoggingTest.logPoint(c, path, "Oak");

        // Feature list → Trees → the point (row 0 is the header) → UpdateAttributesActivity
        shadowOf(a).clickMenuItem(R.id.action_feature_list);
        FeatureListLayersActivity layers = next(a, FeatureListLayersActivity.class);
        int row = PointLoggingTest.layerIndex(path, a, "Trees");
        // The row index from layerIndex is passed as both position and id.
        layers.getListView().performItemClick(null, row, row);
        FeaturesListActivity list = next(layers, FeaturesListActivity.class);
        list.getListView().performItemClick(null, 1, 1);
        UpdateAttributesActivity u = next(list, UpdateAttributesActivity.class);
        EditText name = (EditText) u.mAttributeViewArray[0];
        assertEquals("Oak", name.getText().toString());
        name.setText("Elm");

        // the date button (id = attribute index + 1) opens DatePickerFragment
        u.findViewById(2).performClick();
        AppRun.idle();
        // The dialog is reached through the fragment tagged "datePicker"; the idle call above lets
        // the fragment be shown before it is looked up.
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) u.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePickerDialog counts months from zero, so month 4 here is expected back as "05" in
        // the saved text.
        date.updateDate(2021, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        // the camera button: Robolectric plays the camera app, writing the picture to EXTRA_OUTPUT;
        // as on a device, Downloads lies in the external storage the FileProvider serves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The activity and its ACTION_IMAGE_CAPTURE filter with the default category are
        // registered so the capture intent has a handler to resolve to.
        shadowOf(u.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(u.getPackageManager()).addIntentFilterForActivity(camera, filter);
        u.findViewById(3).performClick();
        // No camera runs: the test takes the started intent and plays the camera's part itself.
        Intent capture = shadowOf(u).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the provider's root "external" is the external storage directory
        assertEquals("/external/Download/survey/", output.getPath().substring(0, 26));
        // substring(10) drops "/external/", leaving a path relative to the external storage
        // directory that the provider root maps to.
        File shot = new File(Environment.getExternalStorageDirectory(), output.getPath().substring(10));
        try (OutputStream out = new FileOutputStream(shot)) {
            // Four bytes are written so the length check at the end can recognise this file.
            out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        }
        // The result carries null data, so the screen must use the EXTRA_OUTPUT file it chose; it
        // then shows that file's name in the picture view.
        shadowOf(u).receiveResult(capture, Activity.RESULT_OK, null);
        String picture = ((TextView) u.mAttributeViewArray[2]).getText().toString();
        // IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(picture, picture.matches("IMG_\\d{8}_\\d{6}\\.jpg"));

        shadowOf(u).clickMenuItem(R.id.action_save);
        assertTrue(u.isFinishing());

        GisData d = GisData.open(path, a);
        GisData.GisLayer.GisFeature f = d.getLayerByName("Trees").getFirstFeature();
        assertEquals("Elm", f.getAttributeTextValue(0));
        // The date is stored as year-month-day text.
        assertEquals("2021-05-17", f.getAttributeTextValue(1));
        assertEquals(picture, f.getAttributeTextValue(2));
        d.close();
        // the picture lies in the job's photo folder, Downloads/<job without extension>/
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Length 4 is the byte count written by the test above.
        assertEquals(4, new File(new File(downloads, "survey"), picture).length());
    }

    @Test
    public void negativeDecimalIsTypedSignFirstAndSaved() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        // The decimal attribute sits at index 1, after the name at index 0.
        String path = PointLoggingTest.makeJob(a, GisData.DECIMAL_ATTRIBUTE_TYPE);
        PointLoggingTest.openJob(c);
        // The map screen is paused and stopped, as when another screen covers it.
        c.pause().stop();
        PointLoggingActivity p = PointLoggingTest.startPointLogging(a, path);
        ((EditText) p.mAttributeViewArray[0]).setText("Oak");
        EditText depth = (EditText) p.mAttributeViewArray[1];
        // Appending key by key makes the field see "-" and then "-." before any digit; the saved
        // value of "-.5" must be -0.5.
        for (String key : new String[] {"-", ".", "5"})
            depth.append(key);
        // One fix before Start and eleven after; after these the screen finishes by itself, as the
        // next assertion checks.
        PointLoggingTest.feedFixes(0, 1);
        shadowOf(p).clickMenuItem(R.id.action_start);
        PointLoggingTest.feedFixes(0, 11);
        assertTrue(p.isFinishing());

        GisData d = GisData.open(path, a);
        // A delta of 0 asks for an exact -0.5.
        assertEquals(-0.5, d.getLayerByName("Trees").getFirstFeature().getAttributeDecimalValue(1), 0);
        d.close();
    }
}
