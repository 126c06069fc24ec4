/*
 * Runs the app's launcher activity under Robolectric as a standalone program, going through JUnit
 * so that GdalTestRunner sets up the Android environment. run grants every permission the manifest
 * requests, builds the launcher activity, drains the main looper, and prints the visible view tree
 * of the window and of any dialog still showing. It finishes by drawing the window, with the
 * dialog centred over a dimmed background, into a PNG at target/start.png. print recurses only
 * into visible views.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric (its host here). Builds the launcher activity from the
 * manifest with the requested permissions granted, runs the main looper, prints the screen (view
 * tree and any dialog) and writes a screenshot to target/start.png.
 */
@RunWith(GdalTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * JUnitCore runs just the run method, so the runner annotation applies; each failure's stack
     * trace goes to stderr, and the exit code is 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Request.method(Start.class, "run"));
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the manifest requests, so none is missing when the activity
        // starts.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is loaded by name from the launch intent and must be a subclass of
        // Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs the tasks posted during setup before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + cls.getSimpleName() + ": " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that is no longer showing is ignored, both in the printout and in the
        // picture.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            System.out.println("== dialog");
            print(dialogView, "");
        }
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogView != null) {
            // A black wash of alpha 96 dims the window before the dialog is drawn in the centre;
            // save and restore undo the translate afterwards.
            canvas.drawARGB(96, 0, 0, 0);
            canvas.save();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void print(View v, String indent) {
        // A hidden or gone view is skipped along with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect r = new Rect();
        // Bounds are in window coordinates and are clipped to what is visible.
        v.getGlobalVisibleRect(r);
        String id = "";
        if (v.getId() != View.NO_ID) {
            // Ids with no resource entry make the lookup throw, and the numeric id is printed in
            // its place.
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + v.getId();
            }
        }
        // Only non-empty text is printed, in quotes.
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + " " + r.toShortString() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
