package com.renveren.mobilemapperfield;

import org.gdal.gdal.gdal;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.gdal.osr.osr;

import java.util.Arrays;
import java.util.Vector;

/**
 * Converts points between WGS84 and one local coordinate system set from WKT. Grid, Helmert and
 * geoid corrections are applied on top of the GDAL transformations.
 */
public class CoordinateSystem {
    static {
        // GDAL 3 keeps the WKT1 text and the longitude/latitude order that the string editing and
        // the conversions below were written for.
        gdal.SetConfigOption("OSR_WKT_FORMAT", "WKT1");
        gdal.SetConfigOption("OSR_DEFAULT_AXIS_MAPPING_STRATEGY", "TRADITIONAL_GIS_ORDER");
        // The code checks GDAL's return codes, so errors are not thrown as exceptions.
        gdal.DontUseExceptions();
        ogr.DontUseExceptions();
        osr.DontUseExceptions();
    }

    // GDAL 3 reads a COMPD_CS with an ellipsoidal VERT_CS as one 3D system, and writes it back as
    // that COMPD_CS only when asked to.
    private static String exportToWkt(SpatialReference cs) {
        String[] wkt = new String[1];
        cs.ExportToWkt(wkt, new Vector<>(Arrays.asList("FORMAT=WKT1_GDAL", "ALLOW_ELLIPSOIDAL_HEIGHT_AS_VERTICAL_CRS=YES")));
        return wkt[0];
    }

    // ----- attributes -----
    private SpatialReference csWGS84, csLocal, csLocalNTF, csVertical, csHorizontal, csNAD83Harn, csNAD83HarnGrid; // The coordinate system defined from the WKT
    private SpatialReference csGreekTM07; // Greek national CS
    private CoordinateTransformation fromWGStoNTF, fromNTFtoWGS; // Coordinate transformation: from WGS84 to Coordinate system and inverse used only for the NTF with a grid file (grid translation)
    private CoordinateTransformation csToWGS, csFromWGS; // Coordinate transformation: from the coordinate system to WGS84 and inverse
    private CoordinateTransformation fromWGStoNAD83Harn;
    private CoordinateTransformation fromNAD83HarnGridToNAD83orNAD27;
    private CoordinateTransformation fromNAD83orNAD27ToNAD83HarnGrid;
    private CoordinateTransformation fromNAD83HarnToWGS;
    private CoordinateTransformation fromWGStoGreekTM07, fromGreekTM07toWGS;
    private double unitLinearFactor; // In meters just to be initialized on a value
    private final double DEGTORAD = Math.PI / 180.0;
    /**
     * Point layout for the GDAL transforms: longitude or easting first, then latitude or northing,
     * then height. This matches the Long/Lat axis order of the WKTs below.
     */
    public static final int LONGITUDE = 0, LATITUDE = 1, ALTITUDE = 2, X = 0, Y = 1, Z = 2;
    // --- to manage Romania national coordinate system
    private CoordinateSystemRomania.ETRS89HMN eHMN;
    private CoordinateSystemRomania.HMNETRS89 hMNE;
    // two systems of projection each one with 2 projected coordinate (Easting and Northing)
    private CoordinateSystemRomania.Helmert2D H2DtoSt30;
    private CoordinateSystemRomania.Helmert2D H2DtoSt70;
    private CoordinateSystemRomania.Helmert2D H2DfromSt30;
    private CoordinateSystemRomania.Helmert2D H2DfromSt70;
    // End management Romania national coordinate system
    private CoordinateSystemRomania.Interpolation_2D int2D;
    CoordinateSystemGreekGrid.GreekGRS87Grid greekGridTransfo; // Need test of net and grid loaded
    CoordinateSystemDenmarkGrid danishGrid34Transfo;
    int danishAreaID = 1 ;
    CoordinateSystemDutchGrid dutchGridTransfo;
    // Activation of the Geoid to compute the geoid height for Ellipsoidal Height
    CoordinateSystemGNSSGeoid geoid;

    // Boolean values
    private boolean bGeoidUse, bGeoidMN75use, bCreatingLocalCS, bNAD83Harn, bSP30, bSP70, bGreekGGRS87, bDanishGrid34, bDutchGrid, bNTFGrid;
    /**
     * False only after a conversion using the Greek GGRS87 grid when that grid is not loaded. Any
     * other conversion through the local transformation sets it back to true.
     */
    boolean bGoodTransfo;// Tests if the transformation from WGS84 to local CS is computed (local grid loaded)

    /**
     * Ellipsoidal vertical system in meters, appended to make 2D systems compound so heights pass
     * through the transformations.
     */
    private static final String wktVerticalCS = "VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002]," +
            "UNIT[\"Meters\",1],AXIS[\"Height\",Up]]";
    private static final String wktGreekTM07 = "COMPD_CS[\"GREECE/HTRS07/TM07\",PROJCS[\"\",GEOGCS[\"\",DATUM[\"HTRS07\"," +
            "SPHEROID[\"GRS 1980\",6378137,298.257222101] " +
            ",TOWGS84[0, 0, 0, 0, 0, 0, 0]]," +
            "PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East]," +
            "AXIS[\"Lat\",North]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0]," +
            "PARAMETER[\"central_meridian\",24],PARAMETER[\"scale_factor\",0.9996],PARAMETER[\"false_easting\",500000]," +
            "PARAMETER[\"false_northing\",-2000000],UNIT[\"Meters\",1],AXIS[\"East\",East],AXIS[\"North\",North]]," +
            wktVerticalCS + "]";
    public static final String wktWGS84 = "COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137," +
            "298.257223563] ,TOWGS84[0, 0, 0, 0, 0, 0, 0]]," +
            "PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East]," +
            "AXIS[\"Lat\",North]]," + wktVerticalCS + "]";
    private static final String wktNAD83Harn = "COMPD_CS[\"USA/NAD83-HARN/Latitude Longitude\",GEOGCS[,DATUM[\"NAD83-HARN\"," +
            "SPHEROID[\"GRS 1980\",6378137,298.257222101],TOWGS84[-0.9991,1.9048,0.519,0.02625," +
            "0.005641,0.011344,-0.00028]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433]," +
            "AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[,VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1]," +
            "AXIS[\"Height\",Up]]]";
    /**
     * The single %s receives the GEOGCS name of the local system as its PROJ4_GRIDS grid list.
     */
    private static final String formatWktNAD83HarnGrid = "COMPD_CS[\"USA/NAD83-HARN-GRID/Latitude Longitude\"," +
            "GEOGCS[,DATUM[\"NAD83-HARN-GRID\",SPHEROID[\"GRS 1980\",6378137,298.257222101]," +
            "EXTENSION[\"PROJ4_GRIDS\",\"%s\"]]," +
            "PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East]," +
            "AXIS[\"Lat\",North]],VERT_CS[,VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1]," +
            "AXIS[\"Height\",Up]]]";
    private static final String gridNAD83Alaska = "@nad83_2002wgs84_20084612Alaska.ct2";
    /**
     * toLocal and toWgs return this array itself, so each call overwrites the previous result; a
     * caller that keeps a result must copy it. One instance must not serve two threads at once.
     */
    private double[] point, pointTM07; // Reused in order to avoid to reallocate

    /**
     * Constructor to create a CoordinateSystem.
     */
    public CoordinateSystem() {
        // Starts true so callers see a good status before any Greek grid conversion has run.
        bGoodTransfo = true;
        // Initializations
        csWGS84 = new SpatialReference(wktWGS84);
        // Empty but not null, so GDAL calls can be made on them before set succeeds.
        csLocal = new SpatialReference("");
        csLocalNTF = new SpatialReference("");
        csVertical = null;
        csHorizontal = null;
        csNAD83Harn = null;
        csNAD83HarnGrid = null;
        csGreekTM07 = null;
        fromWGStoNTF = null;
        fromNTFtoWGS = null;
        csToWGS = null;
        csFromWGS = null;
        fromWGStoNAD83Harn = null;
        fromNAD83HarnGridToNAD83orNAD27 = null;
        fromNAD83orNAD27ToNAD83HarnGrid = null;
        fromNAD83HarnToWGS = null;
        fromWGStoGreekTM07 = null;
        fromGreekTM07toWGS = null;
        unitLinearFactor = 1.0;
        eHMN = null;
        hMNE = null;
        H2DtoSt30 = null;
        H2DtoSt70 = null;
        H2DfromSt30 = null;
        H2DfromSt70 = null;
        int2D = null;
        greekGridTransfo = null;  // Need test of net and grid loaded
        danishGrid34Transfo = null;
        danishAreaID = 1 ;
        dutchGridTransfo = null;
        geoid = null;
        bGeoidUse = false;
        bGeoidMN75use = false;
        bCreatingLocalCS = false;
        bNAD83Harn = false;
        bSP30 = false;
        bSP70 = false;
        bGreekGGRS87 = false;
        bDanishGrid34 = false;
        bDutchGrid = false;
        bNTFGrid = false;

        point = new double[]{0.0, 0.0, 0.0};
        pointTM07 = new double[]{0.0, 0.0, 0.0};

    }
    // ----- private methods -----

    /**
     * Computes the linear unit factor of the local system.
     */
    private void setUnitLinearFactor() {
        // Reads the number of the last UNIT node, which in a compound WKT is the vertical unit.
        // For systems wrapped by set, that unit was copied from the horizontal one. For example,
        // ...UNIT["Feet",0.3048],AXIS["Height",Up]]] gives 0.3048. A "]," must follow the number,
        // otherwise end is -1 and substring throws.
        if (bCreatingLocalCS) {
            String sSystem = exportToWkt(csLocal);
            int istart, end;
            istart = sSystem.indexOf(",", sSystem.lastIndexOf("UNIT")) + 1;
            end = sSystem.indexOf("],", istart);
            String unitCompo = sSystem.substring(istart, end);
            unitLinearFactor = Double.valueOf(unitCompo);

        }
    }

    // Get the unit factor for the NTF with a grid
    private double getUnitLinearFactorCSNTF() {
        // Returns 1.0 when no local system exists; otherwise it parses like setUnitLinearFactor,
        // on the copy without the NTF grid.
        double unitFactor = 1.0;
        if (bCreatingLocalCS) {
            String sSystem = exportToWkt(csLocalNTF);
            int istart, end;
            istart = sSystem.indexOf(",", sSystem.lastIndexOf("UNIT")) + 1;
            end = sSystem.indexOf("],", istart);
            String unitCompo = sSystem.substring(istart, end);
            unitFactor = Double.valueOf(unitCompo);
        }
        return unitFactor;
    }
    // GDAL 3 keeps no grid beside a TOWGS84, and PROJ skips a horizontal grid from the 3D WGS 84.
    // As PROJ 4 did, csToWGS and csFromWGS go between the 2D WGS 84 and the local system with the
    // NTF grid in place of TOWGS84: heights only change unit (csLocalNTF gives them).
    private void setNTFGridTransformations() {
        SpatialReference wgs = new SpatialReference("");
        wgs.SetWellKnownGeogCS("WGS84");
        SpatialReference grid = new SpatialReference("");
        grid.ImportFromProj4(csLocal.ExportToProj4().replaceAll("\\+towgs84=\\S*", "+nadgrids=@ntf_r93.gsb")
                + " +vto_meter=" + csLocal.GetLinearUnits());
        csToWGS = CoordinateTransformation.CreateCoordinateTransformation(grid, wgs);
        csFromWGS = CoordinateTransformation.CreateCoordinateTransformation(wgs, grid);
    }
    // ----- public methods -----

    /**
     * Initializes this class using a WKT describing a coordinate system.
     *
     * @param wkt - the WKT.
     * @return true if successful ; false if an error occurred.
     */
    public boolean set(String wkt) {
        // Flags are cleared first so those from an earlier call do not apply to the new system.
        bCreatingLocalCS = false;
        bNAD83Harn = false;
        bSP30 = false;
        bSP70 = false;
        bGreekGGRS87 = false;
        bDanishGrid34 = false;
        bDutchGrid = false;
        bGeoidUse = false;
        bGeoidMN75use = false;
        bNTFGrid = false; // Use of grid translation for the french "NTF"

        // GDAL returns 0 on success, and every later step depends on this flag.
        if (csLocal.ImportFromWkt(wkt) == 0) {
            bCreatingLocalCS = true;
        }

        // A 2D system is wrapped as a compound system with the ellipsoidal vertical part so that
        // heights are carried. Its name is "USER/<datum>/" plus "Latitude Longitude" or the
        // projection name; any other kind keeps only the trailing slash.
        // GDAL 3 reads a COMPD_CS with an ellipsoidal VERT_CS as one 3D system: already compound.
        if (csLocal.IsCompound() != 1 && csLocal.GetAxesCount() != 3) // this is not compound system
        {
            if (bCreatingLocalCS) {
                String projName = "USER/" + csLocal.GetAttrValue("DATUM") + "/";

                if (csLocal.IsGeographic() == 1) {
                    projName += "Latitude Longitude";
                } else if (csLocal.IsProjected() == 1) {
                    projName += csLocal.GetAttrValue("PROJECTION");
                }

                // Create the compound system
                csVertical = new SpatialReference(wktVerticalCS);
                csHorizontal = new SpatialReference("");
                // The horizontal part is imported again from the same WKT because csLocal becomes
                // the compound system itself.
                if (csHorizontal.ImportFromWkt(wkt) != 0) {
                    bCreatingLocalCS = false;
                } else {
                    // Ajout pour founir les bonnes unités
                    csVertical.SetLinearUnits(csHorizontal.GetLinearUnitsName(), csHorizontal.GetLinearUnits());
                    if ((csLocal.SetCompoundCS(projName, csHorizontal, csVertical)) != 0) {
                        bCreatingLocalCS = false;
                    }
                }
            }
        }

        if (bCreatingLocalCS) {
            String datumName = csLocal.GetAttrValue("DATUM");
            String extensionAttrib = csLocal.GetAttrValue("DATUM", 2);
            String sEpsgFile = null;
            // A grid file is attached only to datums that do not already have an EXTENSION as
            // third child. A ".gsb" name after the last comma of the datum name is used as is,
            // e.g. "NTF,ntf_r93.gsb" gives "@ntf_r93.gsb". Two datum names map to fixed files
            // instead. The leading "@" marks the grid as optional to PROJ.
            if (extensionAttrib == null || !extensionAttrib.equals("EXTENSION")) {
                int endIndex = datumName.lastIndexOf(".gsb");
                int startIndex = datumName.lastIndexOf(",") + 1;
                if (endIndex > startIndex) {
                    sEpsgFile = "@" + datumName.substring(startIndex, endIndex + 4);
                } else if (datumName.contains("GR3DF97A")) {
                    sEpsgFile = "@ntf_r93.gsb";
                } else if (datumName.equalsIgnoreCase("NAD83-CORS96=NAD83_CORS96,2002,HTDP")) {
                    // The Alaska file is chosen from the compound system name, and toLocal later
                    // compares the extension with this same constant.
                    sEpsgFile = exportToWkt(csLocal).split("\",")[0].contains("Alaska") ? gridNAD83Alaska : "@nad83_2002wgs84_20084612.ct2";
                }
                if (sEpsgFile != null) {
                    // The EXTENSION node is spliced in right after the closing bracket of
                    // SPHEROID[...], making it a child of DATUM. SPHEROID[...],TOWGS84[...]
                    // becomes SPHEROID[...],EXTENSION["PROJ4_GRIDS","@ntf_r93.gsb"],TOWGS84[...].
                    // Nothing changes if SPHEROID is not found after index 0.
                    String sortie = exportToWkt(csLocal);
                    int d_beg1 = sortie.indexOf("SPHEROID[");
                    int d_end1 = sortie.indexOf("]", d_beg1) + 1;
                    String sTestDebut, sTestFin;
                    if (d_beg1 > 0 && d_end1 > d_beg1) {
                        sTestDebut = sortie.substring(0, d_end1);
                        String extension = String.format(",EXTENSION[\"PROJ4_GRIDS\",\"%s\"]", sEpsgFile);
                        sTestFin = sortie.substring(d_end1, sortie.length());

                        sortie = sTestDebut + extension + sTestFin;

                        csLocal.ImportFromWkt(sortie);
                    }
                }
            }
            //Check if a datum with "EXTENSION" "@ntf_r93.gsb" exists (grid translation)
            String extAttribGridNTF = csLocal.GetAttrValue("EXTENSION", 1);
            // For the NTF grid, a copy without the extension is kept in csLocalNTF. The
            // replacement needs the exact text including its trailing comma, otherwise the copy
            // equals csLocal. The conversions take only the height from transformations through
            // this copy. GDAL 3 drops the extension when the datum has a TOWGS84, so the grid
            // spliced above counts too.
            if ("@ntf_r93.gsb".equals(sEpsgFile) || (extAttribGridNTF != null && extAttribGridNTF.equals("@ntf_r93.gsb"))) {
                String wktSansExt = exportToWkt(csLocal).replace(",EXTENSION[\"PROJ4_GRIDS\",\"@ntf_r93.gsb\"],", ",");
                csLocalNTF.ImportFromWkt(wktSansExt);
                bNTFGrid = true;
            }

            if (csWGS84 != null) {
                // Set the angular units of the local systems to Degrees when they are radians (1.0)
                if (Math.abs(csLocal.GetAngularUnits() - 1.0) < 1e-12) {
                    csLocal.SetAngularUnits("Degrees", csWGS84.GetAngularUnits());
                }

                if (Math.abs(csLocalNTF.GetAngularUnits() - 1.0) < 1e-12) {
                    csLocalNTF.SetAngularUnits("Degrees", csWGS84.GetAngularUnits());
                }

                // A VERT_DATUM of type 2005 is a geoid-based height, while 2002 is ellipsoidal.
                // Its name selects either MN75, handled by the Romanian height transforms, or a
                // geoid file. If the file header cannot be read, heights stay ellipsoidal.
                String refGeoid = csLocal.GetAttrValue("VERT_DATUM", 1);
                if (refGeoid != null && refGeoid.equals("2005")) {
                    refGeoid = csLocal.GetAttrValue("VERT_DATUM");
                    if (refGeoid != null) {
                        if (refGeoid.equals("MN75")) { // Special case for MN75
                            // no use for geoid but specific management in the Romanian zones
                            bGeoidMN75use = true;
                        } else { // Others geoid
                            // Create an object for the geoid
                            geoid = new CoordinateSystemGNSSGeoid(refGeoid);
                            // Test the availability of the geoid file and read its parameters
                            if (geoid.ReadHeader()) {
                                bGeoidUse = true;
                            }
                        }
                    }
                }

                // To treat properly the case of the system derived from NAD83 or NAD27
                // Has to be checked for NAD83 alaska two systems at least
                if (datumName.contains("North_American_Datum_1983")
                        || datumName.contains("North_American_Datum_1927")
                        || datumName.contains("_NAD27")) {
                    // instantiate the coordinate system for NAD83 HARN High Accuracy Reference Network
                    csNAD83Harn = new SpatialReference(wktNAD83Harn);
                    // NAD83/NAD27 systems go through NAD83-HARN. A parameter shift takes WGS84 to
                    // HARN, then the same values are read as the grid-based HARN system (both on
                    // GRS 1980) and shifted to the local datum. This branch returns early, so the
                    // unit factor is read here.
                    setUnitLinearFactor();
                    if (csNAD83Harn == null) {
                        return false;
                    }
                    // Create a coordinate system from the DATUM Grid 
                    String geoName = csLocal.GetAttrValue("GEOGCS");
                    // A missing GEOGCS name gives an empty grid list.
                    String NAD83HarnGridWKT = String.format(formatWktNAD83HarnGrid, geoName != null ? geoName : "");
                    csNAD83HarnGrid = new SpatialReference("");
                    // Try to get the associated grid correction file and check if this works well
                    if (csNAD83HarnGrid.ImportFromWkt(NAD83HarnGridWKT) != 0) {
                        return false;
                    }
                    // Create the coordinate transformation from WGS84 to NAD83Harn
                    fromWGStoNAD83Harn = CoordinateTransformation.CreateCoordinateTransformation(csWGS84, csNAD83Harn);
                    // Creation of three coordinate transformations :
                    // from NAD83HarnGrid to NAD83orNAD27 (csLocal), from NAD83orNAD27 (csLocal) to the NAD83HarnGrid,
                    // and from the NAD83Harn to WGS84
                    fromNAD83HarnGridToNAD83orNAD27 = CoordinateTransformation.CreateCoordinateTransformation(csNAD83HarnGrid, csLocal);
                    fromNAD83orNAD27ToNAD83HarnGrid = CoordinateTransformation.CreateCoordinateTransformation(csLocal, csNAD83HarnGrid);
                    fromNAD83HarnToWGS = CoordinateTransformation.CreateCoordinateTransformation(csNAD83Harn, csWGS84);

                    if (fromWGStoNAD83Harn == null || fromNAD83HarnGridToNAD83orNAD27 == null
                            || fromNAD83orNAD27ToNAD83HarnGrid == null || fromNAD83HarnToWGS == null) {
                        return false;
                    }
                    // Set only once all four transformations exist, since the conversions call
                    // them without null checks.
                    bNAD83Harn = true;
                    return true;
                } // End NAD83 / NAD27 case
                else {
                    // Create the coordinate transformations : from the local CS to WGS84 and inverse
                    csToWGS = CoordinateTransformation.CreateCoordinateTransformation(csLocal, csWGS84);
                    csFromWGS = CoordinateTransformation.CreateCoordinateTransformation(csWGS84, csLocal);
                    // Create the coordinate transformations for the NTF : from the local CS to WGS84 and inverse
                    if (bNTFGrid) {
                        fromNTFtoWGS = CoordinateTransformation.CreateCoordinateTransformation(csLocalNTF, csWGS84);
                        fromWGStoNTF = CoordinateTransformation.CreateCoordinateTransformation(csWGS84, csLocalNTF);
                        setNTFGridTransformations();
                    }
                    if (csToWGS == null || csFromWGS == null) {
                        return false;
                    }

                    // Must run after the local system is final, since it parses the exported WKT.
                    setUnitLinearFactor(); // to get the LocalUnitFactor

                    // Is it the Romanian Oblique Stereographic 1930 and 1970 ?

                    String projCSname = csLocal.GetAttrValue("PROJCS");
                    // Corrections are keyed on exact PROJCS names, except Denmark and the Dutch
                    // grid, which match a substring.
                    if (projCSname != null) {
                        if (projCSname.equals("Oblique_Stereographic_SP1930")) {
                            bSP30 = true;
                        }
                        if (projCSname.equals("Oblique_Stereographic_SP1970")) {
                            bSP70 = true;
                        }
                        if (projCSname.equals("Transverse_Mercator_GGRS87")) {
                            bGreekGGRS87 = true;
                        }
                        if (projCSname.contains("Denmark Area")) {
                            bDanishGrid34 = true;
                        }
                        if (projCSname.contains("Oblique_Stereographic_RD200")) {
                            bDutchGrid = true;
                        }

                        // The two Romanian names are exclusive, so the else branch is SP1970.
                        // Height transforms are created only for MN75 heights, and the conversions
                        // use them only under that same flag.
                        if (bSP30 || bSP70) {
                            // Get the used Geoid. In Romania HNM75 (N)
                            if (bGeoidMN75use) {
                                eHMN = new CoordinateSystemRomania.ETRS89HMN();
                                hMNE = new CoordinateSystemRomania.HMNETRS89();
                            }
                            // Instantiate an object that defines the Helmert transformation
                            // (translation and rotation) for the Oblique_Stereographic_SP1930 or
                            // SP1970 Romanian projection systems
                            // Contains translation to STEREO with the datum Krassovsky 1940
                            // and the inverse translation
                            if (bSP30) {
                                H2DtoSt30 = new CoordinateSystemRomania.Helmert2D(
                                        CoordinateSystemRomania.dV.tE_OS_St30,
                                        CoordinateSystemRomania.dV.tN_OS_St30,
                                        CoordinateSystemRomania.dV.dm_OS_St30,
                                        CoordinateSystemRomania.dV.Rz_OS_St30);
                                H2DfromSt30 = new CoordinateSystemRomania.Helmert2D(
                                        CoordinateSystemRomania.dV.tE_St30_OS,
                                        CoordinateSystemRomania.dV.tN_St30_OS,
                                        CoordinateSystemRomania.dV.dm_St30_OS,
                                        CoordinateSystemRomania.dV.Rz_St30_OS);
                                // Instantiate an object able to performs a correction from a set of grid data
                                // from a binary file of correction data - referenced by its name
                                int2D = new CoordinateSystemRomania.Interpolation_2D(CoordinateSystemRomania.dV.NameFilegrd_B);

                            } else {
                                // Then bSP70 is true as this has tested, and it uses Krasovski Spheriod
                                H2DtoSt70 = new CoordinateSystemRomania.Helmert2D(
                                        CoordinateSystemRomania.dV.tE_OS_St70,
                                        CoordinateSystemRomania.dV.tN_OS_St70,
                                        CoordinateSystemRomania.dV.dm_OS_St70,
                                        CoordinateSystemRomania.dV.Rz_OS_St70);
                                H2DfromSt70 = new CoordinateSystemRomania.Helmert2D(
                                        CoordinateSystemRomania.dV.tE_St70_OS,
                                        CoordinateSystemRomania.dV.tN_St70_OS,
                                        CoordinateSystemRomania.dV.dm_St70_OS,
                                        CoordinateSystemRomania.dV.Rz_St70_OS);
                                int2D = new CoordinateSystemRomania.Interpolation_2D(CoordinateSystemRomania.dV.NameFilegrd_R);
                            }
                        } // End Romania case
                        // Greek GGRS87 case to manage grids to transform messages
                        else if (bGreekGGRS87) {
                            // The Greek TM07 coordinate system is used with a correction grid
                            csGreekTM07 = new SpatialReference(wktGreekTM07);
                            // If either TM07 transformation cannot be built, the Greek correction
                            // is dropped. The grid object is created and executed once, then kept
                            // across later calls to set.
                            fromWGStoGreekTM07 = CoordinateTransformation.CreateCoordinateTransformation(csWGS84, csGreekTM07);
                            fromGreekTM07toWGS = CoordinateTransformation.CreateCoordinateTransformation(csGreekTM07, csWGS84);
                            if (fromWGStoGreekTM07 == null || fromGreekTM07toWGS == null) {
                                bGreekGGRS87 = false;
                            } else {
                                if (greekGridTransfo == null) {
                                    greekGridTransfo = new CoordinateSystemGreekGrid.GreekGRS87Grid();
                                    greekGridTransfo.execute();
                                }
                            }
                        }// End Greek GGRS87 case
                        else if (bDanishGrid34) {// Denmark
                            // Instantiate the coordinate system for Danish Denmark Grid 34
                            danishGrid34Transfo = new CoordinateSystemDenmarkGrid();
                            // The area number is the last character of the PROJCS name, e.g. "...
                            // Denmark Area 2" gives 2. A non-digit there throws
                            // NumberFormatException.
                            danishAreaID = Integer.valueOf(projCSname.substring(projCSname.length() - 1));
                        } else if (bDutchGrid) {// Netherlands
                            // Instantiate the system coordinate for Dutch RD200
                            if (projCSname.contains("RD2000")) {
                                // Only RD2000 and RD2004 have a grid; any other RD200 name turns
                                // the Dutch correction off.
                                dutchGridTransfo = new CoordinateSystemDutchGrid("RD2000");
                            } else if (projCSname.contains("RD2004")) {
                                dutchGridTransfo = new CoordinateSystemDutchGrid("RD2004");
                            } else {
                                bDutchGrid = false;
                            }
                            if (dutchGridTransfo == null) {
                                bDutchGrid = false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        // Reached when the WKT could not be imported or wrapped.
        return false;
    }

    /**
     * Sets the linear unit of the local coordinate system.
     *
     * @param unitCode - unit code: 0 for meters, 1 for feet, 2 for US feet.
     * @return true if successful ; false if an error occurred.
     */
    public boolean setLinearUnits(int unitCode) {
        String unitName = null;

        // The case labels use the index constants only for their values: ALTITUDE is 2 (US feet),
        // LATITUDE is 1 (feet) and LONGITUDE is 0 (meters), matching the documented unit codes.
        switch (unitCode) {
            case CoordinateSystem.ALTITUDE: // US FEET
                unitName = "US feet";
                break;

            case CoordinateSystem.LATITUDE: // FEET
                unitName = "Feet";
                break;

            case CoordinateSystem.LONGITUDE: // METERS
                unitName = "Meters";
                break;

            default:
                break;
        }

        if (unitName == null || csWGS84 == null || !bCreatingLocalCS) {
            return false;
        }

        double unitFactor = LinearUnits.getUnitFactor(unitCode);

        // The compound name, which GDAL 3 replaces on a unit change, is kept: text up to its
        // closing quote.
        String head = exportToWkt(csLocal);
        head = head.substring(0, head.indexOf("\","));

        // Changes the horizontal unit and rescales parameters such as false easting. The VERT_CS
        // unit is then set to match so heights stay in the same unit.
        if ((csLocal.SetLinearUnitsAndUpdateParameters(unitName, unitFactor)) != 0) {
            return false;
        }

        // A 3D system (see set) has no VERT_CS: its height axis took the unit above. It is read
        // back from its COMPD_CS text so that its WKT1 nodes (COMPD_CS, VERT_CS) stay readable.
        if (csLocal.IsCompound() == 1 && (csLocal.SetTargetLinearUnits("VERT_CS", unitName, unitFactor)) != 0) {
            return false;
        }
        String wkt = exportToWkt(csLocal);
        csLocal.ImportFromWkt(head + wkt.substring(wkt.indexOf("\",")));

        // Stored before the transformations are rebuilt, so it changes even if rebuilding fails.
        unitLinearFactor = unitFactor;

        // Reinitializes the coordinate transformations (required when the reference coordinate system is changed)
        if (bNAD83Harn) {
            // Transformations keep the definition they were built from, so those involving csLocal
            // are recreated. The WGS84 and HARN pair does not use csLocal and is kept.
            fromNAD83HarnGridToNAD83orNAD27 = CoordinateTransformation.CreateCoordinateTransformation(csNAD83HarnGrid, csLocal);
            fromNAD83orNAD27ToNAD83HarnGrid = CoordinateTransformation.CreateCoordinateTransformation(csLocal, csNAD83HarnGrid);
            if (fromNAD83HarnGridToNAD83orNAD27 == null || fromNAD83orNAD27ToNAD83HarnGrid == null) {
                bNAD83Harn = false;
                return false;
            }
        } else {
            csToWGS = CoordinateTransformation.CreateCoordinateTransformation(csLocal, csWGS84);
            csFromWGS = CoordinateTransformation.CreateCoordinateTransformation(csWGS84, csLocal);
            if (bNTFGrid) {
                setNTFGridTransformations();
            }
            if (csToWGS == null || csFromWGS == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Retrieves the well-known text of this coordinate system.
     *
     * @return the Well-Known Text (or null if no local coordinate system was created).
     */
    public String getWkt() {
        if (bCreatingLocalCS) {
            String sWkt = exportToWkt(csLocal); // WKT of converted object
            String gcsName = csLocal.GetAttrValue("GEOGCS"); // Original name of geographical coordinate system
            String datumName = csLocal.GetAttrValue("DATUM"); // Datum name

            // Empty names are filled in for export. GDAL 3 writes an empty name as "" (so an empty
            // VERT_CS name needs nothing); 8 is the length of GEOGCS[", so the name lands between
            // the quotes. Each indexOf runs on the already edited string.
            if (gcsName.equals("")) {
                int i = sWkt.indexOf("GEOGCS") + 8;
                sWkt = sWkt.substring(0, i) + datumName + sWkt.substring(i, sWkt.length());
            }

            // A projected system with an empty PROJCS name takes the compound system name.
            if (csLocal.IsGeographic() != 1) {

                String projcsName = csLocal.GetAttrValue("PROJCS"); // Original name of projected coordinate system
                String pcsName = csLocal.GetAttrValue("COMPD_CS"); // Compound system name

                if (projcsName.equals("")) {
                    int i = sWkt.indexOf("PROJCS") + 8;
                    sWkt = sWkt.substring(0, i) + pcsName + sWkt.substring(i, sWkt.length());
                }
            }
            return sWkt;
        }

        return null;
    }

    /**
     * Tests if a WKT is the same as the WKT of this coordinate system ?
     *
     * @param wktother, second System Coordinate defined by the WKT
     * @return true if it is the same, else return false
     */
    public boolean isSame(String wktother) {
        SpatialReference csOther = new SpatialReference(wktother);
        // GDAL IsSame returns nonzero when the two definitions are equivalent.
        if ((csLocal.IsSame(csOther)) != 0) // This test gives the same result than
        // comparing the full WKT if both are created the same manner
        {
            return true;
        }
        return false;
    }
    // ----- MISC Methods ---- //

    /**
     * Is the system coordinate geographic ?
     *
     * @return true if geographic coordinates, else return false
     */
    public boolean isGeographic() {
        // Also true when no local system was created, so unit scaling is skipped in that state.
        if (!bCreatingLocalCS || csLocal.IsGeographic() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Converts from geographic latitude, longitude and height to the local system coordinate
     *
     * @param latitude, geographic latitude
     * @param longitude, geographic longitude
     * @param height, geographic height of the point
     *
     * @return the local system coordinates
     */
    public double[] toLocal(double latitude, double longitude, double height) {

        // The arguments come as latitude, longitude, but the array is longitude first. The
        // original arguments are used again later for MN75, TM07 and the geoid, whatever the
        // transforms do to point.
        point[LONGITUDE] = longitude;
        point[LATITUDE] = latitude;
        point[ALTITUDE] = height;

        // WGS84 to HARN by parameters, then those values are treated as HARN-grid coordinates and
        // shifted to the local datum. No unit scaling or grid correction follows on this path.
        if (bNAD83Harn) {
            // Transform geographic coordinates from WGS84 to NAD83HARN
            fromWGStoNAD83Harn.TransformPoint(point);
            // Now transforms coordinates from the NAD83HARN grid to the local system
            fromNAD83HarnGridToNAD83orNAD27.TransformPoint(point);
        } else if (csFromWGS != null) {
            String extension = csLocal.GetAttrValue("EXTENSION", 1);
            // With the Alaska grid, longitudes east of 172° are moved into the negative range,
            // e.g. 179.5 becomes -180.5.
            if ((extension != null) && extension.equals(gridNAD83Alaska) && (longitude > 172.0)) {
                point[LONGITUDE] -= 360.0;
            }
            // Only the height of the WGS84 to NTF result is kept, scaled by the NTF unit factor.
            // The horizontal result comes from csFromWGS below. A separate array keeps point
            // untouched by this first transform.
            if (bNTFGrid) {
                double[] pointNTF = new double[3];
                pointNTF[LONGITUDE] = point[LONGITUDE];
                pointNTF[LATITUDE] = point[LATITUDE];
                pointNTF[ALTITUDE] = point[ALTITUDE];
                fromWGStoNTF.TransformPoint(pointNTF);
                pointNTF[ALTITUDE] *= getUnitLinearFactorCSNTF();
                point[ALTITUDE] = pointNTF[ALTITUDE];
            }
            // Transform geographic coordinates from WGS84 to local system coordinate system
            csFromWGS.TransformPoint(point);

            // Scales to meters so the grid and Helmert corrections below work in meters; the point
            // is divided back into local units afterwards. Example: 1000 units at factor 0.3048
            // become 304.8 m.
            if (!isGeographic()) {
                point[LONGITUDE] *= unitLinearFactor;
                point[LATITUDE] *= unitLinearFactor;
                point[ALTITUDE] *= unitLinearFactor;
            }

            // Danish zones - GRID_DENMARK_34
            if (bDanishGrid34) {
                // The Danish call takes Y before X; its last argument is 1 here and 0 in toWgs.
                double[] pointEN = danishGrid34Transfo.tcts_u(point[LATITUDE], point[LONGITUDE], danishAreaID, 1);
                point[LONGITUDE] = pointEN[0];
                point[LATITUDE] = pointEN[1];
            }

            // Dutch zones - GRID_DUTCH_RD200
            if (bDutchGrid) {
                double[] pointEN = dutchGridTransfo.coordProjToProjGrid(point[0], point[1]);
                point[0] = pointEN[0];
                point[1] = pointEN[1];
            }

            // The order is MN75 height, Helmert 2D, then the grid shift added, and toWgs undoes
            // them in reverse. The MN75 height transform gets the WGS84 input latitude and
            // longitude, not the projected point. A nonzero interpolation result leaves the
            // Helmert output unchanged.
            if (bSP30 || bSP70) {// Romania SP30
                if (bGeoidMN75use) {
                    if (eHMN.doTransformation(latitude, longitude, point[ALTITUDE]) == 0) {
                        point[ALTITUDE] = eHMN.gethMN();
                    }
                }
                // Transform geographic coordinates from WGS84 to local system coordinate system
                // Perform the first Helmert 2D transformation
                if (bSP30) {
                    // Perform the Helmert transformation
                    H2DtoSt30.doTransformation(point[X], point[Y]);
                    point[X] = H2DtoSt30.getEastt();
                    point[Y] = H2DtoSt30.getNortht();
                } else
                {
                    H2DtoSt70.doTransformation(point[X], point[Y]);
                    point[X] = H2DtoSt70.getEastt();
                    point[Y] = H2DtoSt70.getNortht();
                }
                // Perform the second adjustment from the real Stereo Datum to the used Krassovsky ....
                // Test the existence of the binary correction instance (result returned in error number)
                if (int2D.doInterpolation(point[X], point[Y]) == 0) {
                    // Correction data exists and is used
                    point[X] += int2D.getShift_value_E();
                    point[Y] += int2D.getShift_value_N();
                }
            }

            // Greek GGRS87 grid correction
            if (bGreekGGRS87) {
                // Activate if the grid is loaded
                bGoodTransfo = greekGridTransfo.bLoadGrid;
                // TM07 coordinates of the original WGS84 input index the correction grid. The
                // corrections are added to the local easting and northing while these are in
                // meters.
                if (greekGridTransfo.bLoadGrid) {
                    this.pointTM07[LONGITUDE] = longitude;
                    this.pointTM07[LATITUDE] = latitude;
                    this.pointTM07[ALTITUDE] = height;
                    fromWGStoGreekTM07.TransformPoint(this.pointTM07);
                    point[X] += greekGridTransfo.GetEastingCorrection(this.pointTM07[0], this.pointTM07[1]);
                    point[Y] += greekGridTransfo.GetNorthingCorrection(this.pointTM07[0], this.pointTM07[1]);
                }
            } else {
                bGoodTransfo = true;
            }

            if (!isGeographic()) {
                point[LONGITUDE] /= unitLinearFactor;
                point[LATITUDE] /= unitLinearFactor;
                point[ALTITUDE] /= unitLinearFactor;
            }

        }

        // The geoid is evaluated at the input position, in radians. Geoid heights are meters and
        // are converted to local units. Example: input 100 m, geoid height 40 m, factor 0.3048
        // gives (100 - 40) / 0.3048 ≈ 196.85. In the first branch the transformed height is
        // instead lowered by 40 / 0.3048 ≈ 131.23.
        if (bGeoidUse) {
            // Convert the input latitude and longitude in radian
            double rlat = latitude * DEGTORAD;
            double rlon = longitude * DEGTORAD;
            double hHeight = geoid.ComputeUserGeoidHeight(rlat, rlon);
            // Correction of the geoid height if the ellipsoidal height starts from
            // WGS84 ellipsoid or not
            if (geoid.StartsFromEllipsoidalHeightInsteadOfWGS84()) {
                point[ALTITUDE] -= hHeight / unitLinearFactor;
            } else {// The geoid heights start from the WGS84 ellipsoidal height
                point[ALTITUDE] = (height - hHeight) / unitLinearFactor;
            }
        }

        return point;
    }

    /**
     * Converts from system coordinate to geographic latitude, longitude and
     * height.
     *
     * @param easting, Easting if the coordinate is projected else longitude
     * @param northing, Northing if the coordinate is projected else latitude
     * @param height
     *
     * @return parametersGeographic, double array (containing longitude,
     * latitude and height) in degrees except height (meters).
     */
    public double[] toWgs(double easting, double northing, double height) {
        // Initialize the variables with the coordinates
        point[X] = easting;
        point[Y] = northing;
        point[Z] = height;

        // Into meters for the Danish, Dutch and Romanian corrections, then back into local units
        // before csToWGS, which expects them.
        if (!isGeographic()) {
            point[X] *= unitLinearFactor;
            point[Y] *= unitLinearFactor;
            point[Z] *= unitLinearFactor;
        }

        // Danish zones - GRID_DENMARK_34
        if (bDanishGrid34) {
            double[] pointE_N = danishGrid34Transfo.tcts_u(point[LATITUDE], point[LONGITUDE], danishAreaID, 0);
            point[LONGITUDE] = pointE_N[0];
            point[LATITUDE] = pointE_N[1];
        }

        // Dutch zones - GRID_DUTCH_RD200
        if (bDutchGrid) {
            double[] pointProjGrid = dutchGridTransfo.coordProjGridToProj(point[0], point[1]);
            point[0] = pointProjGrid[0];
            point[1] = pointProjGrid[1];
        }

        // Reverse of toLocal: the grid shift is subtracted first, then the inverse Helmert runs.
        // The shift is looked up at the point in meters, as in toLocal.
        if (bSP30 || bSP70) {
            // Test the existence of the binary correction instance (result returned in error number)
            if (int2D.doInterpolation(point[X], point[Y]) == 0) {
                // Correction data exists and is used
                point[X] -= int2D.getShift_value_E();
                point[Y] -= int2D.getShift_value_N();
            }

            if (bSP30) {// Romania zones
                // Perform the Helmert 2D transformation
                H2DfromSt30.doTransformation(point[X], point[Y]);
                point[X] = H2DfromSt30.getEastt();
                point[Y] = H2DfromSt30.getNortht();
            } else if (bSP70) {
                // Perform the Helmert 2D transformation
                H2DfromSt70.doTransformation(point[X], point[Y]);
                point[X] = H2DfromSt70.getEastt();
                point[Y] = H2DfromSt70.getNortht();
            }
        }

        if (!isGeographic()) {
            point[LONGITUDE] /= unitLinearFactor;
            point[LATITUDE] /= unitLinearFactor;
            point[ALTITUDE] /= unitLinearFactor;
        }

        // Local system to the HARN grid, then those values are read as HARN and taken to WGS84 by
        // parameters, mirroring toLocal.
        if (bNAD83Harn) {
            // Transform coordinates from the local system to the NAD83HARN grid
            fromNAD83orNAD27ToNAD83HarnGrid.TransformPoint(point);
            // Now transforms geographic coordinates from NAD83HARN to WGS84
            fromNAD83HarnToWGS.TransformPoint(point);
        } else if (csToWGS != null) {
            // When the NTF copy uses another unit, the height (and easting/northing if projected)
            // goes from local units to NTF units. For example, 100 ft at factor 0.3048 with NTF in
            // meters gives 30.48. Only the resulting height is kept, turned back into local units
            // before csToWGS transforms point.
            if (bNTFGrid) {
                double[] pointTemp = new double[3];
                double z = point[ALTITUDE];
                pointTemp[LONGITUDE] = point[LONGITUDE];
                pointTemp[LATITUDE] = point[LATITUDE];
                pointTemp[ALTITUDE] = z;
                double unitFactorNTF = getUnitLinearFactorCSNTF();
                if (Math.abs(unitLinearFactor - unitFactorNTF) > 1e-12) {
                    if (!isGeographic()) {
                        pointTemp[LONGITUDE] *= unitLinearFactor;
                        pointTemp[LATITUDE] *= unitLinearFactor;
                        pointTemp[LONGITUDE] /= unitFactorNTF;
                        pointTemp[LATITUDE] /= unitFactorNTF;
                    }
                    pointTemp[ALTITUDE] *= unitLinearFactor;
                    pointTemp[ALTITUDE] /= unitFactorNTF;
                }
                fromNTFtoWGS.TransformPoint(pointTemp);
                point[ALTITUDE] = pointTemp[ALTITUDE] / unitLinearFactor;
            }
            // Transform geographic coordinates from local system coordinate system to WGS84
            csToWGS.TransformPoint(point);

            // The MN75 height transform here gets the WGS84 output position.
            if ((bSP30 || bSP70) && bGeoidMN75use) {
                if (hMNE.doTransformation(point[LATITUDE], point[LONGITUDE], point[ALTITUDE]) == 0) {
                    point[ALTITUDE] = hMNE.geth();
                }
            }

            // GRID_GREEK_GGRS87 last to active bGGRS87
            if (bGreekGGRS87) {
                // Activate if the grid is loaded
                bGoodTransfo = greekGridTransfo.bLoadGrid;
                // Reverse of toLocal: the WGS84 result is projected to TM07, the grid corrections
                // are subtracted there, and the corrected TM07 point goes back to WGS84 in place.
                if (greekGridTransfo.bLoadGrid) {
                    System.arraycopy(point, 0, pointTM07, 0, point.length);
                    fromWGStoGreekTM07.TransformPoint(pointTM07);

                    point[0] = this.pointTM07[0] - greekGridTransfo.GetEastingCorrection(this.pointTM07[0], this.pointTM07[1]);
                    point[1] = this.pointTM07[1] - greekGridTransfo.GetNorthingCorrection(this.pointTM07[0], this.pointTM07[1]);
                    // Now from the TM07 to the WSG84
                    fromGreekTM07toWGS.TransformPoint(point);
                }
            } else {
                bGoodTransfo = true;
            }
        }

        // The output height is in meters. Reversing the toLocal example: 196.85 * 0.3048 + 40 ≈
        // 100 m. In the first branch the geoid height is added to the transformed height.
        if (bGeoidUse) {
            // Convert the latitude and longitude in radian
            double rlat = point[LATITUDE] * DEGTORAD;
            double rlon = point[LONGITUDE] * DEGTORAD;
            double hHeight = geoid.ComputeUserGeoidHeight(rlat, rlon);
            // Correction of the geoid height if the ellipsoidal height starts from
            // WGS84 ellipsoid or not
            if (geoid.StartsFromEllipsoidalHeightInsteadOfWGS84()) {
                point[ALTITUDE] += hHeight;
            } else {// The geoid heights start from the WGS84 ellipsoidal height
                point[ALTITUDE] = height * unitLinearFactor + hHeight;
            }
        }

        return point;
    }
}
