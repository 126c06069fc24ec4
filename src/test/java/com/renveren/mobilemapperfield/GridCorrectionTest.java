/*
 * Checks the grid and geoid corrections that CoordinateSystem applies. The national-grid test
 * converts a point in each of four predefined systems first, and only afterwards writes small
 * grids of constant shift into the libdata folder. It then converts again and expects each
 * difference to equal that shift, deleting the grids in a finally block. The geoid test writes a
 * constant-undulation geoid into Downloads/Geoids, chooses it through the settings screens and
 * checks the resulting height. The NTF test compares the app's result with a GDAL transform that
 * uses the same shift grid.
 */
package com.renveren.mobilemapperfield;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(GdalTestRunner.class)
public class GridCorrectionTest {
    /** Where the grid readers look (they build this path themselves, whatever the app's data dir). */
    private static final File LIBDATA = new File("/data/data/" + MapActivity.class.getPackage().getName() + "/libdata");

    private static String predefined(String name) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("Data/Predefined.csl"), StandardCharsets.UTF_8))) {
            for (String s; (s = r.readLine()) != null; ) {
                // Lines are keyed by the system name in the first quotes; the text from the last
                // ';' on is dropped, and a line with no ';' would make lastIndexOf return -1 and
                // substring throw.
                if (s.startsWith("COMPD_CS[\"" + name + "\"")) {
                    return s.substring(0, s.lastIndexOf(';'));
                }
            }
        }
        // An unknown name fails the test with that name as the message.
        throw new AssertionError(name);
    }

    private static double[] toLocal(String wkt, double lat, double lon) throws Exception {
        CoordinateSystem cs = new CoordinateSystem();
        assertTrue(cs.set(wkt));
        if (cs.greekGridTransfo != null) {
            cs.greekGridTransfo.get();  // the Greek grid loads in the background
        }
        // The result is copied so the value returned is kept apart from the array toLocal gave
        // back.
        double[] p = cs.toLocal(lat, lon, 0).clone();
        assertTrue(cs.bGoodTransfo);
        // and back
        double[] w = cs.toWgs(p[0], p[1], p[2]);
        // Index 1 is latitude and 0 longitude; 1e-7 degree is about a centimetre.
        assertEquals(lat, w[1], 1e-7);
        assertEquals(lon, w[0], 1e-7);
        return p;
    }

    /** Text grid as the Greek reader parses it: rows, cols, step, north min, east min, rows of cm. */
    private static void textGrid(String name, int rows, int cols, double step, double northMin, double eastMin, int cm) throws Exception {
        try (PrintWriter w = new PrintWriter(new File(LIBDATA, name), "UTF-8")) {
            // The header takes five lines before the rows.
            w.println(rows + "\n" + cols + "\n" + step + "\n" + northMin + "\n" + eastMin);
            for (int i = 0; i < rows; i++) {
                StringBuilder b = new StringBuilder();
                for (int j = 0; j < cols; j++) {
                    // Every cell holds the same centimetres, so the shift is uniform: 150 cm gives
                    // 1.5 m wherever the point falls.
                    b.append(cm).append(' ');
                }
                w.println(b);
            }
        }
    }

    private static void binary(String name, ByteBuffer b) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(LIBDATA, name))) {
            out.write(b.array());
        }
    }

    /** Applies each national grid made here and checks the shift against the result without it. */
    @Test
    public void nationalGridCorrectionsAreApplied() throws Exception {
        String[] names = {"Denmark/ETRS89/System 34 Jylland", "Greece/GGRS87/Greek Grid",
                "Netherlands/Amersfoort/RD New", "Romania/Dealul Piscului 1970/Stereo 70"};
        double[][] points = {{56, 9}, {38, 23.7}, {52.1, 5.4}, {46, 25}};
        double[][] shifts = {{1.5, 2.5}, {1, 2}, {-0.5, 0.25}, {0.3, 0.4}};
        double[][] plain = new double[4][];
        for (int i = 0; i < 4; i++) {
            // These results are taken before any grid file is written, giving the uncorrected
            // positions.
            plain[i] = toLocal(predefined(names[i]), points[i][0], points[i][1]);
        }
        assertTrue(LIBDATA.isDirectory() || LIBDATA.mkdirs());
        String[] files = {"DK1_dE.grd", "DK1_dN.grd", "dE_2km_V1-0.grd", "dN_2km_V1-0.grd",
                "RD2000_x2c.grd", "RD2000_y2c.grd", "ETRS89_KRASOVSCHI42_2DJ.GRD"};
        try {
            // Danish grids: 150 and 250 cm give the expected shifts of 1.5 and 2.5 m.
            textGrid(files[0], 30, 30, 10000, 6000000, 350000, 150);
            textGrid(files[1], 30, 30, 10000, 6000000, 350000, 250);
            // indexed by TM07 (central meridian 24, false northing -2000000)
            textGrid(files[2], 100, 100, 2000, 2100000, 400000, 100);
            // Greek grids: 100 and 200 cm give 1 and 2 m.
            textGrid(files[3], 100, 100, 2000, 2100000, 400000, 200);
            for (int f = 4; f < 6; f++) {
                // 56 header bytes, then 343 × 310 little-endian floats; only the cells are written
                // and the header stays zero.
                ByteBuffer b = ByteBuffer.allocate(56 + 343 * 310 * 4).order(ByteOrder.LITTLE_ENDIAN);
                for (int k = 0; k < 343 * 310; k++) {
                    // With the correction subtracted, cells of 0.5 and -0.25 give the expected
                    // shifts of -0.5 and 0.25.
                    b.putFloat(56 + 4 * k, f == 4 ? 0.5f : -0.25f);  // RD = pseudo-RD - correction
                }
                binary(files[f], b);
            }
            // 48 bytes of six doubles, then 41 × 31 cells of two doubles each, 16 bytes per cell.
            ByteBuffer b = ByteBuffer.allocate(48 + 41 * 31 * 16).order(ByteOrder.LITTLE_ENDIAN);
            b.putDouble(100000).putDouble(900000).putDouble(200000).putDouble(800000).putDouble(20000).putDouble(20000);
            for (int k = 0; k < 41 * 31; k++) {
                // Each cell holds 0.3 and 0.4, the expected Romanian shifts.
                b.putDouble(0.3).putDouble(0.4);
            }
            binary(files[6], b);

            for (int i = 0; i < 4; i++) {
                double[] p = toLocal(predefined(names[i]), points[i][0], points[i][1]);
                // Shifts are checked to 1e-6 m, with the system name as the failure message.
                assertEquals(names[i], shifts[i][0], p[0] - plain[i][0], 1e-6);
                assertEquals(names[i], shifts[i][1], p[1] - plain[i][1], 1e-6);
            }
        } finally {
            // The grids are removed even on failure so they cannot change later conversions.
            for (String f : files) {
                new File(LIBDATA, f).delete();
            }
        }
    }

    /** Geoid file as CoordinateSystemGNSSGeoid reads it: radians, heights in mm from the north row. */
    private static void geoid(File file, double undulation) throws Exception {
        int n = 5;
        // A 119-byte header, n × n four-byte heights and one extra byte: for n = 5 that is 220
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(119 + n * n * 4 + 1).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte) 1).put(1, (byte) 'g').put(2, (byte) 1);
        // Latitude runs from 50 to 54 degrees over 5 rows and longitude from 19 to 23 over 5
        // columns, so the nodes lie 1 degree apart.
        b.putDouble(79, Math.toRadians(50)).putDouble(87, Math.toRadians(54)).putShort(95, (short) n);
        b.putDouble(97, Math.toRadians(19)).putDouble(105, Math.toRadians(23)).putShort(113, (short) n);
        b.putShort(115, (short) 1).putShort(117, (short) 0);  // bilinear; from the WGS 84 height
        for (int k = 0; k < n * n; k++) {
            // An undulation of 40 m is stored as 40000 mm in every cell.
            b.putInt(119 + 4 * k, (int) Math.round(undulation * 1000));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
    }

    @Test
    public void chosenGeoidGivesOrthometricHeight() throws Exception {
        geoid(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Geoids/testgeoid.geo"), 40);
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        SettingsActivity s = CoordinateSystemTest.openSettings(c);
        CoordinateSystemActivity cs = CoordinateSystemTest.openChooser(s);
        CoordinateSystemTest.choose(cs, "World", "WGS 84", "UTM 34N");
        CoordinateSystemTest.select(cs, R.id.vertical_datum, "testgeoid");
        CoordinateSystemTest.done(cs, s);
        assertTrue(AppSettings.getWkt(s).contains("VERT_DATUM[\"testgeoid\",2005]"));
        // Latitude 52, longitude 21, height 100 on the ellipsoid, all inside the geoid grid.
        double[] p = CoordinateSystemTest.position(c, 52, 21, 100);
        // Longitude 21 is the central meridian of UTM 34N, so the easting equals the false easting
        // of 500000.
        assertEquals(500000.00, p[0], 0.01);
        assertEquals(5761038.21, p[1], 0.01);
        // Ellipsoid height 100 minus the 40 m undulation leaves 60.
        assertEquals(60.0, p[2], 0.001);
    }

    /** An NTF system as the app's WKT names its grid: PROJ's grid-based NTF shift gives the position. */
    @Test
    public void ntfGridIsApplied() throws Exception {
        double[] p = toLocal("COMPD_CS[\"France/NTF/Lambert II etendu\",PROJCS[\"Lambert II etendu\",GEOGCS[\"NTF\","
                + "DATUM[\"NTF,ntf_r93.gsb\",SPHEROID[\"Clarke 1880 (IGN)\",6378249.2,293.466021293627],TOWGS84[-168,-60,320,0,0,0,0]],"
                + "PRIMEM[\"Paris\",2.33722917],UNIT[\"Degrees\",0.0174532925199433]],PROJECTION[\"Lambert_Conformal_Conic_1SP\"],"
                + "PARAMETER[\"latitude_of_origin\",46.8],PARAMETER[\"central_meridian\",0],PARAMETER[\"scale_factor\",0.99987742],"
                + "PARAMETER[\"false_easting\",600000],PARAMETER[\"false_northing\",2200000],UNIT[\"Meters\",1]],"
                + "VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]", 48.85, 2.35);
        org.gdal.osr.SpatialReference wgs = new org.gdal.osr.SpatialReference(""), ntf = new org.gdal.osr.SpatialReference("");
        wgs.SetWellKnownGeogCS("WGS84");
        // The reference system is built separately from a PROJ string naming the same ntf_r93.gsb
        // grid and the Paris prime meridian.
        ntf.ImportFromProj4("+proj=lcc +lat_1=46.8 +lat_0=46.8 +lon_0=0 +k_0=0.99987742 +x_0=600000 +y_0=2200000"
                + " +ellps=clrk80ign +pm=paris +nadgrids=ntf_r93.gsb +units=m");
        double[] q = {2.35, 48.85, 0};
        // q is transformed in place, longitude first.
        org.gdal.osr.CoordinateTransformation.CreateCoordinateTransformation(wgs, ntf).TransformPoint(q);
        // The app and GDAL must agree within 1 cm.
        assertEquals(q[0], p[0], 0.01);
        assertEquals(q[1], p[1], 0.01);
    }
}
