/*
 * Checks that jobs keep what the app writes and that the measuring helpers give known values,
 * under GdalTestRunner with a Robolectric application context. The first test writes a layer with
 * two attributes and one point feature into a job of each of three name kinds. It closes the job,
 * reopens it with GisData.open and reads each value back, then opens the extensionless job
 * straight through GDAL's ogr. The other tests walk Areameter round a small square and check
 * LinearUnits and AreaUnits against exact factors.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job storage of the three job kinds, and the length and area rules the logging rests on. */
@RunWith(GdalTestRunner.class)
public class StorageTest {
    /**
     * Gives each run a fresh directory, deleted afterwards, so no job from an earlier run can be
     * reopened.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachJobKindStoresLayersAttributesAndFeatures() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new CoordinateSystem(); // GDAL settings the app applies at start
        for (String name : new String[]{"Survey.mmd", "Survey.mx", "Survey"}) {
            String path = new File(tmp.getRoot(), name).getAbsolutePath();
            GisData job = GisData.create(path, ctx);
            assertTrue(name, job.isOpen());
            // Geometry type 1 and attribute types 1 and 3 must come back unchanged after
            // reopening; the third addAttribute argument is what isAttributeMandatory reports
            // later.
            GisData.GisLayer layer = job.newLayer("Trees", 1);
            layer.addAttribute("Kind", 1, true);
            layer.addAttribute("Height", 3, false);
            assertTrue(name, job.addLayer(layer));
            layer = job.getLayerByName("Trees");
            GisData.GisLayer.GisFeature feature = layer.newFeature();
            feature.setAttributeValue(0, "Oak");
            feature.setAttributeValue(1, 12.5);
            GisData.GisLayer.GisFeature.GisGeometry geometry = feature.newGeometry(1);
            // Stored as 52, 21, 110: getLatitude must then give 52, getLongitude 21, and GDAL's X
            // below 21.
            geometry.addPoint(52.0, 21.0, 110.0);
            feature.setGeometry(geometry);
            assertTrue(name, layer.addFeature(feature));
            // Closing first makes the checks below read what reached disk, not the still-open job.
            job.close();

            job = GisData.open(path, ctx);
            assertTrue(name, job.isOpen());
            job.update();
            assertEquals(name, 1, job.getLayerCount());
            layer = job.getLayer(0);
            assertEquals("Trees", layer.getName());
            assertEquals(1, layer.getGeometryType());
            assertEquals("Kind", layer.getAttributeName(0));
            // A plain shapefile folder keeps no mandatory flag; the other kinds keep it in their .mmd.
            assertEquals(name, !name.equals("Survey"), layer.isAttributeMandatory(0));
            assertEquals(3, layer.getAttributeType(1));
            assertEquals(name, 1, layer.getFeatureCount());
            feature = layer.getFirstFeature();
            assertEquals("Oak", feature.getAttributeTextValue(0));
            assertEquals(12.5, feature.getAttributeDecimalValue(1), 1e-9);
            GisData.GisLayer.GisFeature.GisPoint p = feature.getGeometry().getFirstPoint();
            assertEquals(name, 52.0, p.getLatitude(), 1e-7);
            assertEquals(name, 21.0, p.getLongitude(), 1e-7);
            job.close();
        }
        // The shapefile-folder kinds keep their layer as a real shapefile that GDAL reads.
        DataSource ds = ogr.Open(new File(tmp.getRoot(), "Survey").getAbsolutePath());
        assertNotNull(ds);
        Layer shp = ds.GetLayerByName("Trees");
        Feature f = shp.GetNextFeature();
        assertEquals("Oak", f.GetFieldAsString("Kind"));
        assertEquals(21.0, f.GetGeometryRef().GetX(), 1e-7);
        ds.delete();
    }

    @Test
    public void lengthAreaAndPerimeterOfALoggedSquare() {
        // A square of about 111 m sides near the equator.
        double d = 0.001;
        Areameter m = new Areameter();
        m.step(0, 0);
        m.step(0, d);
        assertEquals(111.2, m.getLength(), 0.2);
        m.step(d, d);
        m.step(d, 0);
        assertEquals(333.6, m.getLength(), 0.5);
        // 111.2 squared is about 12364 m², compared unsigned whatever the walking direction; the
        // perimeter adds the closing side, 4 × 111.2 = 444.8.
        assertEquals(12364, Math.abs(m.getArea()), 60);
        assertEquals(444.8, m.getPerimeter(), 0.6);
    }

    @Test
    public void unitConversions() {
        Context ctx = RuntimeEnvironment.getApplication();
        LinearUnits l = new LinearUnits(ctx);
        l.set(LinearUnits.FEET);
        // A foot is exactly 0.3048 m and a US survey foot 1200/3937 m, so 100 m is 328.084 and
        // 328.0833 of them.
        assertEquals(328.084, l.fromMeters(100), 1e-3);
        assertEquals(100, l.toMeters(328.0839895), 1e-6);
        l.set(LinearUnits.US_FEET);
        assertEquals(328.0833, l.fromMeters(100), 1e-4);
        AreaUnits a = new AreaUnits(ctx);
        a.set(AreaUnits.HECTARES);
        assertEquals(1.5, a.fromSquareMeters(15000), 1e-9);
        a.set(AreaUnits.ACRES);
        // An acre is exactly 4046.8564224 m², so that area must give 1.0.
        assertEquals(1.0, a.fromSquareMeters(4046.8564224), 1e-9);
    }
}
