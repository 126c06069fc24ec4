package com.renveren.mobilemapperfield.Raster;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.renveren.mobilemapperfield.CoordinatesEdit;
import com.renveren.mobilemapperfield.CoordinatesSimpleEdit;
import com.renveren.mobilemapperfield.R;
import com.renveren.mobilemapperfield.Tiles.Painter;
import com.renveren.mobilemapperfield.Tiles.ScaledBitmap;

import org.gdal.gdal.GCP;
import org.gdal.gdal.gdal;
import org.gdal.osr.SpatialReference;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Georeferences a raster by control points. The user moves the raster under the crosshair, enters
 * the WGS 84 longitude and latitude of that spot and adds it as a point; the points are kept in
 * "<raster>.ref" by Calibration. Done fits an affine transform to the points and writes it as a
 * world file with a .prj beside the raster, which the raster import reads as its georeference.
 */
public class Calibrator extends Activity {
    private static final String TAG = "Raster.Calibrator";

    public static final String EXTRA_RASTER = "raster";

    private String mPath;
    private CalibrationView mCalibrationView;
    private CoordinatesEdit mCoordinatesEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrator);

        mPath = getIntent().getStringExtra(EXTRA_RASTER);
        setTitle(new File(mPath).getName());

        mCalibrationView = (CalibrationView) findViewById(R.id.calibration_view);
        mCalibrationView.makeCalibration(mPath);
        // Points are entered as WGS 84 longitude and latitude.
        Calibration calibration = mCalibrationView.getCalibration();
        if (calibration.getWkt() == null || calibration.getWkt().isEmpty()) {
            SpatialReference wgs84 = new SpatialReference();
            wgs84.SetWellKnownGeogCS("WGS84");
            calibration.setWkt(wgs84.ExportToWkt());
        }

        gdal.AllRegister();
        ScaledBitmap bitmap = null;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int size = Math.max(dm.widthPixels, dm.heightPixels);
            Painter painter = new Painter(mPath, dm);
            try {
                bitmap = painter.getScaledBitmap(size, size);
            } finally {
                painter.close();
            }
        } catch (RuntimeException e) {
            Log.d(TAG, e.toString());
        }
        if (bitmap == null) {
            Toast.makeText(this, R.string.calibrator_cannot_read_raster, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mCalibrationView.setBitmap(bitmap);

        mCoordinatesEdit = new CoordinatesSimpleEdit(findViewById(R.id.calibrator), true, "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calibrator, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_delete);
        item.setEnabled(mCalibrationView.hasSelectedPoint());
        item.setVisible(mCalibrationView.hasSelectedPoint());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add: {
                PointF center = mCalibrationView.getCenterPoint();
                float[] values = new float[9];
                mCalibrationView.getImageMatrix().getValues(values);
                mCalibrationView.addPoint(center.x, center.y,
                        mCoordinatesEdit.getLongitude(), mCoordinatesEdit.getLatitude(), values[Matrix.MSCALE_X]);
                return true;
            }

            case R.id.action_delete:
                mCalibrationView.removePoint();
                return true;

            case R.id.action_done:
                if (writeGeoreference(mCalibrationView.getCalibration())) {
                    setResult(RESULT_OK);
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fits a geotransform to the control points (at least two, not in one row or column) and
     * writes it as the world file GDAL looks for first, e.g. "map.tfw" for "map.tif", together
     * with "map.prj" holding the points' system in ESRI form, as PrjFile reads it.
     */
    private boolean writeGeoreference(Calibration calibration) {
        int count = calibration.count();
        GCP[] gcps = new GCP[count];
        for (int i = 0; i < count; i++) {
            GCPPoint point = calibration.getPoint(i);
            gcps[i] = new GCP(point.mLon, point.mLat, point.mX, point.mY);
        }

        double[] transform = new double[6];
        // Hand-placed points never fit exactly, so an approximate fit is accepted.
        if (count < 2 || gdal.GCPsToGeoTransform(gcps, transform, 1) == 0) {
            Toast.makeText(this, R.string.calibrator_not_enough_points, Toast.LENGTH_LONG).show();
            return false;
        }

        int dot = mPath.lastIndexOf('.');
        String ext = mPath.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        String base = mPath.substring(0, dot);
        String worldFile = base + "." + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w";

        SpatialReference srs = new SpatialReference(calibration.getWkt());
        srs.MorphToESRI();

        // A world file holds the pixel size and rotation terms, then the centre of the top-left
        // pixel, while the geotransform gives its top-left corner.
        try (PrintWriter writer = new PrintWriter(worldFile)) {
            writer.format(Locale.ENGLISH, "%.16g\n%.16g\n%.16g\n%.16g\n%.16g\n%.16g\n",
                    transform[1], transform[4], transform[2], transform[5],
                    transform[0] + 0.5 * transform[1] + 0.5 * transform[2],
                    transform[3] + 0.5 * transform[4] + 0.5 * transform[5]);
        } catch (IOException e) {
            Log.d(TAG, e.toString());
            Toast.makeText(this, R.string.calibrator_cannot_write, Toast.LENGTH_LONG).show();
            return false;
        }
        try (PrintWriter writer = new PrintWriter(base + ".prj")) {
            writer.println(srs.ExportToWkt());
        } catch (IOException e) {
            Log.d(TAG, e.toString());
            Toast.makeText(this, R.string.calibrator_cannot_write, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
