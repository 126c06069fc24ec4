/*
 * Edits or shows one coordinate system held as a WKT string and, when confirmed, saves it to a
 * shared user file and returns it to the caller. onCreate reads the WKT and a view/new/edit mode
 * from the intent, builds a Projection tab and a Datum tab, then fills them in a fixed order: the
 * projection lists first, then the projection fields, then the datum fields. The projection part
 * is rebuilt whenever the spinner picks a different projection, and the parameter count it leaves
 * behind decides how the save step writes the projected part. On save, the fields are assembled
 * into a compound CS that keeps the old vertical part, merged into the file by its quoted name,
 * and sent back as the activity result.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.gdal.osr.SpatialReference;

/**
 * Displayed values go through several shared fields that must stay in step: mSelectedProjectionWKT
 * names the chosen projection, countProjParameters says how many of the seven parameter slots are
 * live, and mViewNewEdit picks whether the TextView or the EditText arrays are used.
 */
public class CoordinateSystemPropertiesActivity extends Activity implements
        AdapterView.OnItemSelectedListener {

    private static final String TAG = "CoordSystemPropActivity";

    private TabHost tabsCS;
    private TextView tvDatumName;
    private TextView tvEllipsoidName;
    private TextView tvSMajorAxis;
    private TextView tvInvFlattening;
    private TextView tvPojectionTypeName;
    private TextView tvProjectionZoneName;
    private TextView tvProjectionZoneNameValue;
    private Spinner mProjectionSpinner;

    LinearLayout layoutDatum;
    LinearLayout layoutProjection;
    RelativeLayout layoutProjPar;

    private EditText etDatumNameEdit;
    private EditText etEllipsoidNameEdit;
    private EditText etSMajorAxisEdit;
    private EditText etInvFlatteningEdit;
    private EditText etProjectionZoneNameValue;

    private String mWKT = "";
    private String mSelectedProjectionWKT;
    private int mViewNewEdit = 1; //1 - view    2 - new      3 - edit

    /**
     * The eleven placeholders are filled in order with datum name, ellipsoid name, semi-major
     * axis, inverse flattening and the seven TOWGS84 values. The trailing comma lets a projected
     * section or a vertical section follow directly.
     */
    private static final String wktGeogCSformat =
            "GEOGCS[\"\",DATUM[\"%s\",SPHEROID[\"%s\",%s,%s] ,TOWGS84[%s, %s, %s, %s, %s, %s, %s]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East],AXIS[\"Lat\",North]],";
    /**
     * Gives the saved entry a name of the form USER/datum/zone. fillProjectionFromCurrentWKT reads
     * the zone back as the text after the last slash.
     */
    private static final String wktCompoundCSnameFormat = "COMPD_CS[\"USER/%s/%s\",";
    private static final String wktProjectCSname = "PROJCS[\"\",";
    private static final String wktProjectionNameFormat = "PROJECTION[\"%s\"],";
    private static final String wktProjParFormat = "PARAMETER[\"%s\",%s],";
    private static final String wktProjectCStail =
            "UNIT[\"Meters\",1],AXIS[\"East\",East],AXIS[\"North\",North]],";

    /**
     * Seven slots are the most any projection needs: Hotine_Oblique_Mercator and Krovak use five
     * of their own plus false easting and false northing.
     */
    private TextView[] tvProjParName = new TextView[7];
    private TextView[] tvProjPar = new TextView[7];
    /**
     * Only one of tvProjPar and etProjPar is ever created, depending on the mode, so code must
     * check mViewNewEdit before touching either.
     */
    private EditText[] etProjPar = new EditText[7];
    private TextView[] tvDatumPar = new TextView[7];
    private EditText[] etDatumParEdit = new EditText[7];

    /**
     * The two projection lists are parallel, with one index per projection, and so are the two
     * parameter-name lists. Lookups go from a display label to its WKT name by index, so the
     * resource arrays must stay the same length and order.
     */
    private List<String> projectionsWKTList = null;
    private List<String> projectionsList = null;
    private List<String> projParametersNamesWKT = null;
    private List<String> projParametersNames = null;

    public static final String CURRENT_WKT = "com.renveren.mobilemapperfield.CURWKT";
    public static final String ACTION_VAR = "com.renveren.mobilemapperfield.ACTVAR";

    /**
     * Set by initLayoutProjectionData. Zero means no projection section, and the save step then
     * writes a geographic-only coordinate system.
     */
    private int countProjParameters = 0;
    private int unitID;
    /**
     * False easting and false northing are divided by this factor for display and multiplied by it
     * when saving, so the WKT always keeps the raw stored value.
     */
    private double unitFactor = 1.0;
    private String unitAbbr = "";

    /**
     * Set once the projection fields have been loaded from the incoming WKT.
     */
    private boolean bProjectionDataFromWKT = false;

    /**
     * Truncates toward zero. With a density of 2.0, 9 px gives 4 dp.
     */
    private int dpFromPx(final int px) {
        return (int) (px / getApplicationContext().getResources()
                .getDisplayMetrics().density);
    }

    /**
     * With a density of 2.0, 16 dp gives 32 px. Fractional results are truncated.
     */
    private int pxFromDp(final int dp) {
        return (int) (dp * getApplicationContext().getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Builds both tabs, creates the parameter widgets for the current mode, then loads the WKT.
     * populateProjections must run first because the fill methods read its lists, and in new mode
     * they also use the spinner adapter. The projection fill must come before the datum fill,
     * which checks mSelectedProjectionWKT.
     */
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinate_system_properties);

        Intent intent = getIntent();
        // The mode defaults to view (1) when the caller passes none.
        mWKT = intent.getStringExtra(CoordinateSystemPropertiesActivity.CURRENT_WKT);
        mViewNewEdit = intent.getIntExtra(CoordinateSystemPropertiesActivity.ACTION_VAR, 1);
        mSelectedProjectionWKT = "";
        SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The unit preference is stored as a string and parsed to an int here. Unit IDs 1 and 2
        // show the feet abbreviation, and every other ID shows metres.
        unitID = Integer.parseInt(mPreferences.getString("l_units", "0"));
        unitFactor = LinearUnits.getUnitFactor(unitID);
        unitAbbr = getResources().getString(R.string.m);
        if (unitID == 1
                || unitID == 2)
            unitAbbr = getResources().getString(R.string.ft);

        // *** CS Tab Layout
        tabsCS = (TabHost) findViewById(R.id.tabhostCS);
        tabsCS.setup();

        TabHost.TabSpec spec1 = tabsCS.newTabSpec("PROJECTION");
        spec1.setContent(R.id.tabProjection);
        spec1.setIndicator(getResources().getString(R.string.projection));
        tabsCS.addTab(spec1);

        TabHost.TabSpec spec2 = tabsCS.newTabSpec("DATUM");
        spec2.setContent(R.id.tabDatum);
        spec2.setIndicator(getResources().getString(R.string.datum));
        tabsCS.addTab(spec2);

        layoutProjection = (LinearLayout) findViewById(R.id.tabProjection);
        layoutDatum = (LinearLayout) findViewById(R.id.tabDatum);

        tvProjectionZoneName = new TextView(this);
        tvProjectionZoneName.setPadding(0, pxFromDp(2), 0, 0);
        tvProjectionZoneName.setText(getResources().getText(R.string.name));

        tvProjectionZoneNameValue = new TextView(this);
        tvProjectionZoneNameValue.setPadding(pxFromDp(16), 0, 0, 0);
        tvProjectionZoneNameValue.setTextSize(16);
        tvProjectionZoneNameValue.setTextColor(getResources().getColor(R.color.secondary_text));

        LayoutInflater inflater = getLayoutInflater();
        // View mode gets read-only datum and projection layouts. New and edit modes share the
        // editable datum layout but differ on the projection side: new mode gets a spinner, and
        // edit mode keeps the projection type as fixed text.
        if (mViewNewEdit == 1) {
            View vD = inflater.inflate(R.layout.cs_datum_view, null, false);
            layoutDatum.addView(vD);

            View vP = inflater.inflate(R.layout.cs_projection_view_edit, null,
                    false);
            layoutProjection.addView(vP);
            tvPojectionTypeName = (TextView) findViewById(R.id.projectionTypeName);
        } else {
            View vD = inflater.inflate(R.layout.cs_datum_new_edit, null, false);
            layoutDatum.addView(vD);

            if (mViewNewEdit == 2) {
                View vP = inflater
                        .inflate(R.layout.cs_projection_new, null, false);
                layoutProjection.addView(vP);

                mProjectionSpinner = (Spinner) findViewById(R.id.projections);
                // The activity itself handles the spinner callbacks, and onItemSelected filters
                // them by the spinner's view id.
                mProjectionSpinner.setOnItemSelectedListener(this);

            } else {
                View vP = inflater.inflate(R.layout.cs_projection_view_edit,
                        null, false);
                layoutProjection.addView(vP);
                tvPojectionTypeName = (TextView) findViewById(R.id.projectionTypeName);
            }

            // The zone-name editor is created here but added to the layout only later, by
            // initLayoutProjectionData, and only when a real projection is chosen.
            etProjectionZoneNameValue = new EditText(this);
            etProjectionZoneNameValue.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Holds the parameter rows. initLayoutProjectionData clears and refills it each time it
        // runs.
        layoutProjPar = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutProjPar.setLayoutParams(params);

        // Builds all seven parameter rows up front so that a projection change only relabels and
        // re-adds them. Each row is a name label plus a value view, which is a TextView in view
        // mode and an EditText otherwise.
        for (int i = 0; i < 7; i++) {
            tvProjParName[i] = new TextView(this);
            // Fixed ids let the RelativeLayout rules place each row below the value of the row
            // before it and put the unit label to the right of its value. Names use 1100 and up,
            // and values use 1000 and up.
            tvProjParName[i].setId(1100 + i);
            if (i == 0)
                tvProjParName[i].setPadding(0, pxFromDp(8), 0, 0);

            if (mViewNewEdit == 1) {
                if (i != 0)
                    tvProjParName[i].setPadding(0, pxFromDp(2), 0, 0);
                tvProjPar[i] = new TextView(this);
                tvProjPar[i].setId(1000 + i);
                tvProjPar[i].setPadding(pxFromDp(16), 0, 0, 0);
                tvProjPar[i].setTextSize(16);
                tvProjPar[i].setTextColor(getResources().getColor(R.color.secondary_text));
            } else {
                etProjPar[i] = new EditText(this);
                // Signed decimal input, so negative longitudes and fractional values can be typed.
                etProjPar[i].setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                etProjPar[i].setEms(10);
                etProjPar[i].setGravity(Gravity.RIGHT);
                etProjPar[i].setId(1000 + i);
            }
        }

        populateProjections();
        fillProjectionFromCurrentWKT();
        initDatumDataFromCurrentWKT();

        OnTabChanged();
    }

    /**
     * Copies datum name, ellipsoid name, axis and inverse flattening, and the seven TOWGS84 values
     * from the WKT into the datum tab. An empty WKT leaves the layout's own defaults in place.
     */
    private void initDatumDataFromCurrentWKT() {
        if (mWKT.equals(""))
            return;

        // GDAL parses the WKT, and GetAttrValue with an index reads the n-th child value of the
        // named node, such as SPHEROID child 1 for the semi-major axis.
        SpatialReference mOSR = new SpatialReference(mWKT);

        if (mViewNewEdit == 1) {

            tvDatumName = (TextView) findViewById(R.id.datumName);
            tvDatumName.setText(mOSR.GetAttrValue("DATUM"));

            tvEllipsoidName = (TextView) findViewById(R.id.ellipsoidName);
            tvEllipsoidName.setText(mOSR.GetAttrValue("SPHEROID"));

            tvSMajorAxis = (TextView) findViewById(R.id.semimajoraxisValue);
            tvSMajorAxis.setText(mOSR.GetAttrValue("SPHEROID", 1));

            tvInvFlattening = (TextView) findViewById(R.id.invflatteningValue);
            tvInvFlattening.setText(mOSR.GetAttrValue("SPHEROID", 2));

            String towgs84;
            for (int i = 0; i < 7; i++) {
                towgs84 = mOSR.GetAttrValue("TOWGS84", i);
                // In view mode, reading stops at the first missing TOWGS84 value, so a WKT without
                // TOWGS84 leaves all seven value views unbound and untouched.
                if (towgs84 == null) break;
                switch (i) {
                    case 0:
                        tvDatumPar[0] = (TextView) findViewById(R.id.dxValue);
                        break;
                    case 1:
                        tvDatumPar[1] = (TextView) findViewById(R.id.dyValue);
                        break;
                    case 2:
                        tvDatumPar[2] = (TextView) findViewById(R.id.dzValue);
                        break;
                    case 3:
                        tvDatumPar[3] = (TextView) findViewById(R.id.rxValue);
                        break;
                    case 4:
                        tvDatumPar[4] = (TextView) findViewById(R.id.ryValue);
                        break;
                    case 5:
                        tvDatumPar[5] = (TextView) findViewById(R.id.rzValue);
                        break;
                    case 6:
                        tvDatumPar[6] = (TextView) findViewById(R.id.scalefValue);
                        break;
                }
                tvDatumPar[i].setText(towgs84);
            }
        } else {
            etDatumNameEdit = (EditText) findViewById(R.id.datumName);
            // In new mode, when the first projection entry (the no-projection choice) is selected,
            // the datum name starts blank so the user supplies a new one. The ellipsoid and shift
            // values are still copied from the source WKT.
            if (mSelectedProjectionWKT.equals(projectionsWKTList.get(0)) && mViewNewEdit == 2)
                etDatumNameEdit.setText("");
            else
                etDatumNameEdit.setText(mOSR.GetAttrValue("DATUM"));

            etEllipsoidNameEdit = (EditText) findViewById(R.id.ellipsoidName);
            etEllipsoidNameEdit.setText(mOSR.GetAttrValue("SPHEROID"));

            etSMajorAxisEdit = (EditText) findViewById(R.id.semimajoraxisValue);
            etSMajorAxisEdit.setText(mOSR.GetAttrValue("SPHEROID", 1));

            etInvFlatteningEdit = (EditText) findViewById(R.id.invflatteningValue);
            etInvFlatteningEdit.setText(mOSR.GetAttrValue("SPHEROID", 2));

            String towgs84;
            // Unlike view mode, edit mode binds all seven shift fields even when TOWGS84 is
            // absent, because the save step reads every one of them. Only values that are present
            // overwrite the field text.
            for (int i = 0; i < 7; i++) {
                towgs84 = mOSR.GetAttrValue("TOWGS84", i);
                switch (i) {
                    case 0:
                        etDatumParEdit[0] = (EditText) findViewById(R.id.dxValue);
                        break;
                    case 1:
                        etDatumParEdit[1] = (EditText) findViewById(R.id.dyValue);
                        break;
                    case 2:
                        etDatumParEdit[2] = (EditText) findViewById(R.id.dzValue);
                        break;
                    case 3:
                        etDatumParEdit[3] = (EditText) findViewById(R.id.rxValue);
                        break;
                    case 4:
                        etDatumParEdit[4] = (EditText) findViewById(R.id.ryValue);
                        break;
                    case 5:
                        etDatumParEdit[5] = (EditText) findViewById(R.id.rzValue);
                        break;
                    case 6:
                        etDatumParEdit[6] = (EditText) findViewById(R.id.scalefValue);
                        break;
                }
                if (towgs84 != null) etDatumParEdit[i].setText(towgs84);
            }
        }
    }

    /**
     * Attaches the tab-change listener. Both branches currently take no action, so switching tabs
     * changes nothing beyond what TabHost itself does.
     */
    public void OnTabChanged() {
        tabsCS.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("DATUM")) {
                } else if (tabId.equals("PROJECTION")) {
                }
            }
        });
    }

    /**
     * Restores the projection side from the WKT: the zone name, the projection choice, the
     * parameter rows and their values. It ends by building the rows and then filling them, in that
     * order, because the filler looks values up by the row labels.
     */
    private void fillProjectionFromCurrentWKT() {
        if (mWKT.equals("")) return;

        SpatialReference mOSR = new SpatialReference(mWKT);

        String projZoneName = "";
        // The zone name is the part after the last slash of the compound CS name. For example,
        // "USER/WGS84/Zone 10" gives "Zone 10". A name equal to the first projection entry is
        // skipped, so the zone stays blank.
        String compND_CSname = mOSR.GetAttrValue("COMPD_CS");
        if (compND_CSname != null && !compND_CSname.equals( projectionsWKTList.get(0))) {
            int indZ = compND_CSname.lastIndexOf("/");
            if (indZ >= 0)
                projZoneName = compND_CSname.substring(indZ + 1);
        }

        if (mViewNewEdit == 1) {
            tvPojectionTypeName.setText(projectionsList.get(0));
            if (!projZoneName.equals(""))
                tvProjectionZoneNameValue.setText(projZoneName);
        } else {
            // Resets the spinner to the first entry before the real projection, if any, is
            // selected below.
            if (mViewNewEdit == 2)
                mProjectionSpinner.setSelection(0);

            if (!projZoneName.equals(""))
                etProjectionZoneNameValue.setText(projZoneName);
        }

        // A PROJECTION not found in the known list clears the choice, so initLayoutProjectionData
        // shows no parameters. A WKT with no PROJECTION at all selects the first entry, which is
        // treated as unprojected.
        mSelectedProjectionWKT = mOSR.GetAttrValue("PROJECTION");
        if (mSelectedProjectionWKT != null) {
            int ip = projectionsWKTList.indexOf(mSelectedProjectionWKT);
            if (ip == -1) {
                mSelectedProjectionWKT = "";
            } else {
                if (mViewNewEdit == 1 ||
                        mViewNewEdit == 3)
                    tvPojectionTypeName.setText(projectionsList.get(ip));
                else
                    mProjectionSpinner.setSelection(ip);
            }
        } else mSelectedProjectionWKT = projectionsWKTList.get(0);

        // Both calls rely on mSelectedProjectionWKT having been settled just above.
        initLayoutProjectionData();
        setLayoutProjectionDataFromWKT();

        bProjectionDataFromWKT = true;
    }

    /**
     * Rebuilds the parameter rows for mSelectedProjectionWKT: it sets default values, assigns
     * labels for the projection family, always appends false easting and false northing, then lays
     * out the zone row and each name/value/unit triple. On return, countProjParameters is 0 for an
     * empty or first-entry selection, and from 3 to 7 otherwise.
     */
    private void initLayoutProjectionData() {
        countProjParameters = 0;
        String sLat1_WKT;
        String sLat2_WKT;
        String sLat0_WKT;
        String sLon0_WKT;
        String sScale_WKT = "scale_factor";
        String sFE_WKT = "false_easting";
        String sFN_WKT = "false_northing";

        // In new mode this can run again on every spinner change, so every child after the first
        // (the spinner block) is removed to stop the zone and parameter views from being added
        // twice.
        if (mViewNewEdit == 2)
            layoutProjection.removeViews(1, layoutProjection.getChildCount() - 1);

        if (mSelectedProjectionWKT.equals(""))
            return;

        if (mSelectedProjectionWKT.equals(projectionsWKTList.get(0)))
            return;

        // default values:
        for (int i = 0; i < 7; i++) {
            // Every slot starts at "0.0". The family branches below then override particular
            // slots, such as a scale factor of "1.0".
            if (mViewNewEdit == 1)
                tvProjPar[i].setText("0.0");
            else
                etProjPar[i].setText("0.0");
        }

        // Each branch fixes which WKT parameter goes in which slot. The slot order here is the
        // order in which the parameters are later written to the WKT.
        if (mSelectedProjectionWKT.equals("Robinson") ||
                mSelectedProjectionWKT.equals("Sinusoidal")) {
            sLon0_WKT = "longitude_of_center";
            tvProjParName[0].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLon0_WKT)));
            countProjParameters = 1;
        } else if (mSelectedProjectionWKT.equals("Azimuthal_Equidistant") ||
                mSelectedProjectionWKT.equals("Lambert_Azimuthal_Equal_Area") ||
                mSelectedProjectionWKT.equals("Miller_Cylindrical") ||
                mSelectedProjectionWKT.equals("Albers_Conic_Equal_Area") ||
                mSelectedProjectionWKT.equals("Equidistant_Conic")) {
            sLat0_WKT = "latitude_of_center";
            tvProjParName[0].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat0_WKT)));
            sLon0_WKT = "longitude_of_center";
            tvProjParName[1].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLon0_WKT)));
            countProjParameters = 2;
            if (mSelectedProjectionWKT.equals("Albers_Conic_Equal_Area") ||
                    mSelectedProjectionWKT.equals("Equidistant_Conic")) {
                sLat1_WKT = "standard_parallel_1";
                tvProjParName[2].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat1_WKT)));
                sLat2_WKT = "standard_parallel_2";
                tvProjParName[3].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat2_WKT)));
                // View mode shows whatever the WKT holds, so these fixed starting values are
                // applied only when the fields are editable.
                if (mViewNewEdit != 1)
                    etProjPar[3].setText("60.0");
                countProjParameters = 4;
            }
        } else if (mSelectedProjectionWKT.equals("Hotine_Oblique_Mercator") ||
                mSelectedProjectionWKT.equals("Krovak")) {
            sLat0_WKT = "latitude_of_center";
            tvProjParName[0].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat0_WKT)));
            sLon0_WKT = "longitude_of_center";
            tvProjParName[1].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLon0_WKT)));
            tvProjParName[2].setText(projParametersNames.get(projParametersNamesWKT.indexOf("azimuth")));
            if (mSelectedProjectionWKT.equals("Hotine_Oblique_Mercator"))
                tvProjParName[3].setText(projParametersNames.get(projParametersNamesWKT.indexOf("rectified_grid_angle")));
            else
                tvProjParName[3].setText(projParametersNames.get(projParametersNamesWKT.indexOf("pseudo_standard_parallel_1")));
            // For this family, the scale factor sits in slot 4 after azimuth and the
            // family-specific angle, so false easting and false northing land in slots 5 and 6,
            // filling all seven.
            tvProjParName[4].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sScale_WKT)));
            if (mViewNewEdit != 1) {
                etProjPar[2].setText("90.0");    //azimuth
                etProjPar[4].setText("1.0");     //scale factor
            }
            countProjParameters = 5;
        } else if (mSelectedProjectionWKT.equals("Eckert_IV") ||
                mSelectedProjectionWKT.equals("Eckert_VI") ||
                mSelectedProjectionWKT.equals("Gall_Stereographic") ||
                mSelectedProjectionWKT.equals("Mollweide") ||
                mSelectedProjectionWKT.equals("VanDerGrinten") ||
                mSelectedProjectionWKT.equals("GEOS") ||
                mSelectedProjectionWKT.equals("Cylindrical_Equal_Area")) {
            sLon0_WKT = "central_meridian";
            tvProjParName[0].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLon0_WKT)));
            countProjParameters = 1;
            if (mSelectedProjectionWKT.equals("GEOS")) {
                sLon0_WKT = "satellite_height";
                tvProjParName[1].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLon0_WKT)));
                countProjParameters = 2;
            }
            if (mSelectedProjectionWKT.equals("Cylindrical_Equal_Area")) {
                sLat1_WKT = "standard_parallel_1";
                tvProjParName[1].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat1_WKT)));
                countProjParameters = 2;
            }
        } else {
            // Falls through for every projection not named above, including
            // Transverse_Mercator-style ones, which get latitude_of_origin, central_meridian and
            // then a scale factor in the final else.
            sLat0_WKT = "latitude_of_origin";
            tvProjParName[0].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat0_WKT)));
            sLon0_WKT = "central_meridian";
            tvProjParName[1].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLon0_WKT)));
            if (mSelectedProjectionWKT.equals("Lambert_Conformal_Conic_1SP")) {
                if (mViewNewEdit != 1)
                    etProjPar[0].setText("60.0");
            }
            countProjParameters = 2;
            if (mSelectedProjectionWKT.equals("Cassini_Soldner") ||
                    mSelectedProjectionWKT.equals("Gnomonic") ||
                    mSelectedProjectionWKT.equals("New_Zealand_Map_Grid") ||
                    mSelectedProjectionWKT.equals("Orthographic") ||
                    mSelectedProjectionWKT.equals("Polyconic")) {
////use default
            } else if (mSelectedProjectionWKT.equals("Equirectangular") ||
                    mSelectedProjectionWKT.equals("Mercator_2SP")) {
                sLat1_WKT = "standard_parallel_1";
                tvProjParName[2].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat1_WKT)));
                countProjParameters = 3;
            } else if (mSelectedProjectionWKT.equals("Lambert_Conformal_Conic_2SP")) {
                sLat1_WKT = "standard_parallel_1";
                tvProjParName[2].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat1_WKT)));
                sLat2_WKT = "standard_parallel_2";
                tvProjParName[3].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sLat2_WKT)));
                if (mViewNewEdit != 1) {
                    etProjPar[0].setText("60.0");
                    etProjPar[2].setText("80.0");
                    etProjPar[3].setText("40.0");
                }
                countProjParameters = 4;
            } else {
                tvProjParName[2].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sScale_WKT)));
                if (mViewNewEdit != 1)
                    etProjPar[2].setText("1.0");
                countProjParameters = 3;
            }
        }

        // False easting and false northing always take the next two slots. For example, with
        // Lambert_Conformal_Conic_2SP at 4, they become slots 4 and 5, and the count ends at 6.
        tvProjParName[countProjParameters].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sFE_WKT)));
        ++countProjParameters;
        tvProjParName[countProjParameters].setText(projParametersNames.get(projParametersNamesWKT.indexOf(sFN_WKT)));
        ++countProjParameters;

        // The zone label and its value are re-added each time because new mode removed them above.
        // In new mode, the zone text is cleared so that a changed projection starts without the
        // old zone.
        layoutProjection.addView(tvProjectionZoneName);
        if (mViewNewEdit == 1)
            layoutProjection.addView(tvProjectionZoneNameValue);
        else {
            if (mViewNewEdit == 2)
                etProjectionZoneNameValue.setText("");
            layoutProjection.addView(etProjectionZoneNameValue);
            etProjectionZoneNameValue.requestFocus();
        }
        // Rows are re-added in slot order because each row's BELOW rule points at the value view
        // of the row before it. The first row has no rule and sits at the top.
        layoutProjPar.removeAllViews();
        for (int i = 0; i < countProjParameters; i++) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                if (mViewNewEdit == 1)
                    params.addRule(RelativeLayout.BELOW, tvProjPar[i - 1].getId());
                else
                    params.addRule(RelativeLayout.BELOW, etProjPar[i - 1].getId());
            }
            tvProjParName[i].setLayoutParams(params);
            layoutProjPar.addView(tvProjParName[i]);

            TextView tvU = new TextView(this);
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Each value sits under its own name label, and the unit label is placed to its right
            // on the same baseline.
            params1.addRule(RelativeLayout.BELOW, tvProjParName[i].getId());
            if (mViewNewEdit == 1) {
                tvProjPar[i].setLayoutParams(params1);
                layoutProjPar.addView(tvProjPar[i]);
                params.addRule(RelativeLayout.RIGHT_OF, tvProjPar[i].getId());
                params.addRule(RelativeLayout.ALIGN_BASELINE, tvProjPar[i].getId());
                tvU.setPadding(pxFromDp(4), 0, 0, 0);
            } else {
                etProjPar[i].setLayoutParams(params1);
                layoutProjPar.addView(etProjPar[i]);
                params.addRule(RelativeLayout.RIGHT_OF, etProjPar[i].getId());
                params.addRule(RelativeLayout.ALIGN_BASELINE, etProjPar[i].getId());
            }
            tvU.setLayoutParams(params);
            // Maps the shown label back to its WKT name to choose the unit: the length
            // abbreviation for false easting and northing, nothing for the scale factor, and a
            // degree sign for every other parameter.
            String sPar = projParametersNamesWKT.get(projParametersNames.indexOf(tvProjParName[i].getText()));
            if (sPar.equals(sFE_WKT) || sPar.equals(sFN_WKT))
                tvU.setText(unitAbbr);
            else if (sPar.equals(sScale_WKT))
                tvU.setText("");
            else
                tvU.setText("\u00b0");
            layoutProjPar.addView(tvU);
        }
        layoutProjection.addView(layoutProjPar);
    }

    /**
     * Pulls each live parameter's number out of the raw WKT text by searching for its lowercase
     * WKT name. It relies on the row labels already set by initLayoutProjectionData.
     */
    private void setLayoutProjectionDataFromWKT() {
        String sWKT_val;
        for (int i = 0; i < countProjParameters; i++) {
            sWKT_val = projParametersNamesWKT.get(projParametersNames.indexOf(tvProjParName[i].getText()));
            boolean bLen = false;
            if (sWKT_val.equals("false_easting") || sWKT_val.equals("false_northing"))
                bLen = true;
            // Searching the lowercased copy finds the name whatever its case in the WKT.
            // Lowercasing with Locale.ENGLISH keeps the indexes valid for the original string. The
            // first occurrence is used.
            int iP = mWKT.toLowerCase(Locale.ENGLISH).indexOf(sWKT_val);
            if (iP != -1) {
                // Skips the closing quote and the comma after the name. For
                // PARAMETER["false_easting",500000], the start lands on '5', the end is the next
                // ']', and the value read is "500000".
                int iPstart = iP + sWKT_val.length() + 2;
                int iPend = mWKT.indexOf("]", iPstart);
                if (iPend > iPstart) {
                    String sVal = mWKT.substring(iPstart, iPend);
                    // Lengths are shown in the user's unit. If the factor were 0.5, a stored
                    // 500000 would show as 1000000.0. A value that does not parse as a number
                    // throws NumberFormatException here.
                    if (bLen) {
                        double dVal = Double.valueOf(sVal).doubleValue();
                        dVal /= unitFactor;
                        sVal = String.valueOf(dVal);
                    }
                    if (mViewNewEdit == 1)
                        tvProjPar[i].setText(sVal);
                    else
                        etProjPar[i].setText(sVal);
                }
            }
        }
    }

    /**
     * Loads the four parallel string arrays from resources. In new mode only, it also feeds the
     * display names to the spinner, so spinner positions match indexes in projectionsWKTList.
     */
    private void populateProjections() {
        projectionsWKTList = new ArrayList<String>();
        projectionsWKTList.addAll(Arrays.asList(getResources().getStringArray(R.array.wkt_projection_types)));
        projParametersNamesWKT = new ArrayList<String>();
        projParametersNamesWKT.addAll(Arrays.asList(getResources().getStringArray(R.array.wkt_projection_parameters)));
        projParametersNames = new ArrayList<String>();
        projParametersNames.addAll(Arrays.asList(getResources().getStringArray(R.array.projection_parameters)));
        projectionsList = new ArrayList<String>();
        projectionsList.addAll(Arrays.asList(getResources().getStringArray(R.array.projection_types)));

        if (mViewNewEdit == 2) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, projectionsList);

            dataAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mProjectionSpinner.setAdapter(dataAdapter);
        }
    }

    /**
     * Maps the spinner position to its WKT projection name and rebuilds the rows only when it
     * differs from the current one. A callback for the projection that was already loaded from the
     * WKT therefore leaves the loaded values in place instead of resetting them to defaults.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        if (parent.getId() == R.id.projections) {
            String sP = projectionsWKTList.get(mProjectionSpinner.getSelectedItemPosition());
            if (!mSelectedProjectionWKT.equals(sP)) {
                mSelectedProjectionWKT = sP;
                initLayoutProjectionData();
            }
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only new and edit modes get the Done action, so view mode never reaches the save path.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mViewNewEdit != 1) {
            getMenuInflater().inflate(R.menu.coordinate_system_properties, menu);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Done rebuilds the full WKT from the fields, saves it to the user file, and returns it as
        // the result. A length parameter that will not parse aborts the save with focus on that
        // field, and the activity stays open.
        if (id == R.id.action_done) {
            String sOldWKT = mWKT;
            String wkt;
            String pZone;
            // With no projection rows, the first projection entry is used as the zone part of the
            // name. Otherwise a blank zone becomes "ZONE", and a blank datum name becomes "DATUM"
            // just below, so the compound name always has both parts.
            if (countProjParameters == 0)
                pZone = projectionsWKTList.get(0);
            else if (mViewNewEdit == 1)
                pZone = tvProjectionZoneNameValue.getText().toString();
            else {
                pZone = etProjectionZoneNameValue.getText().toString();
                if (pZone == null || pZone.equals("")) pZone = "ZONE";
            }
            String dName = etDatumNameEdit.getText().toString();
            if (dName == null || dName.equals("")) dName = "DATUM";
            // For example, datum "WGS84" and zone "Zone 10" give COMPD_CS["USER/WGS84/Zone 10",.
            wkt = String.format(Locale.ENGLISH,
                    wktCompoundCSnameFormat, dName, pZone);
            String eName = etEllipsoidNameEdit.getText().toString();
            // Axis, flattening and shift values go in exactly as typed, with no parsing. Only
            // false easting and false northing are checked, later on.
            String geogCS = String.format(Locale.ENGLISH,
                    wktGeogCSformat, dName, eName, etSMajorAxisEdit.getText(), etInvFlatteningEdit.getText(),
                    etDatumParEdit[0].getText(), etDatumParEdit[1].getText(), etDatumParEdit[2].getText(),
                    etDatumParEdit[3].getText(), etDatumParEdit[4].getText(), etDatumParEdit[5].getText(),
                    etDatumParEdit[6].getText());

            // Keeps everything from the last VERT_CS to the end of the old WKT, which carries the
            // vertical system and the compound node's closing bracket onto the new string.
            String sVCS = mWKT.substring(mWKT.lastIndexOf("VERT_CS"));
            // With no projection rows, the output is COMPD_CS, then GEOGCS, then the vertical
            // part. Otherwise the GEOGCS is wrapped in PROJCS with the projection, its parameters
            // and a metre unit.
            if (countProjParameters == 0)
                mWKT = wkt + geogCS + sVCS;
            else {
                wkt += wktProjectCSname;
                wkt += geogCS;
                wkt += String.format(Locale.ENGLISH,
                        wktProjectionNameFormat, mSelectedProjectionWKT);
                String sParName;
                String sParVal;
                double dFactoryVal;
                for (int i = 0; i < countProjParameters; i++) {
                    sParName = projParametersNamesWKT.get(projParametersNames.indexOf(tvProjParName[i].getText()));
                    sParVal = etProjPar[i].getText().toString();
                    // This reverses the display conversion: the typed length is multiplied by
                    // unitFactor, so the stored value stays in the WKT's own length unit.
                    if (sParName.equals("false_easting") || sParName.equals("false_northing")) {
                        try {
                            dFactoryVal = Double.valueOf(sParVal).doubleValue() * unitFactor;
                        } catch (NumberFormatException e) {
                            etProjPar[i].requestFocus();
                            return true;
                        }
                        sParVal = String.valueOf(dFactoryVal);
                    }
                    // Parameters are written in slot order, using the WKT names looked up from the
                    // labels.
                    wkt += String.format(wktProjParFormat, sParName, sParVal);
                }
                wkt += wktProjectCStail + sVCS;
                mWKT = wkt;
            }

            // The user catalogue is Downloads/UserWKT/User.csl, with one WKT per line, each ending
            // in a semicolon. mkdirs creates the folder on first use.
            String sPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath() + "/UserWKT";
            File pathWKT = new File(sPath);
            pathWKT.mkdirs();
            File fUserWKT = null;
            String sUserFileName = sPath + "/User.csl";
            fUserWKT = new File(sUserFileName);

            // A missing or empty file reports a length of 0, which leads to the single-entry write
            // further down.
            boolean bWasWKT = false;
            if (fUserWKT.length() > 0)
                bWasWKT = true;

            if (bWasWKT) {
                List<String> list = new ArrayList<String>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(sUserFileName)))) {
                    boolean isAdded = false;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // the name between the first pair of quotes identifies the entry
                        int ip = line.indexOf("\"") + 1;
                        int jp = line.indexOf("\"", ip);
                        if (jp > ip) {
                            // The quoted name, quotes included, is the match key. For a line
                            // starting COMPD_CS["USER/WGS84/Zone 10", the key is "USER/WGS84/Zone
                            // 10" with its quotes. A line is replaced when the new WKT has that
                            // key, or in edit mode when the old WKT had it, so a renamed entry
                            // replaces its old line. Lines with no quoted text are dropped.
                            if ((mViewNewEdit == 3 && sOldWKT.contains(line.substring(ip - 1, jp + 1)))
                                    || mWKT.contains(line.substring(ip - 1, jp + 1))) {
                                list.add(mWKT + ";");
                                isAdded = true;
                            } else
                                list.add(line);
                        }
                    }
                    // With no line matched, the entry is new and is appended.
                    if (!isAdded) list.add(mWKT + ";");

                    // The file is kept sorted by full line text, ignoring case, which in practice
                    // orders entries by their leading COMPD_CS name.
                    Collections.sort(list, new Comparator<String>() {
                        @Override
                        public int compare(final String lFile, final String rFile) {
                            return lFile.toLowerCase(Locale.ENGLISH).compareTo(rFile.toLowerCase(Locale.ENGLISH));
                        }
                    });

                    // The whole file has already been read into the list, so reopening it for
                    // output and truncating it loses nothing. The whole list is rewritten with
                    // CRLF line endings.
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(sUserFileName))))

                    {
                        for (int i = 0; i < list.size(); i++) {
                            writer.write(list.get(i) + "\r\n");
                        }
                        writer.flush();
                    } catch (IOException e) {
                        Log.d(TAG, e.toString());
                    }

                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                }

            } else {
                // First entry: the file is created with this one line.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(sUserFileName))))
                {
                    writer.write(mWKT + ";\r\n");
                    writer.flush();
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                }
            }
            // File errors are only logged, so the new WKT is returned under CURRENT_WKT with
            // RESULT_OK even when it could not be saved.
            Intent intent = new Intent();
            intent.putExtra(CoordinateSystemPropertiesActivity.CURRENT_WKT, mWKT);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
