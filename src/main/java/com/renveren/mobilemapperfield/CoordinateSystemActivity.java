/*
 * Lets the user pick a coordinate system through chained spinners for area name, datum and zone,
 * plus a vertical datum spinner, and hands back the chosen system's WKT. Entries come from a
 * bundled predefined list and an optional user file in Downloads, and each line names its system
 * as a quoted "Area/Datum/Zone" string. Picking a name refills the datums, picking a datum refills
 * the zones, and picking a zone fixes an index into the shared coordinateSystems array. Menu
 * actions read the WKT line for that index and swap in the chosen vertical datum. They then open a
 * properties screen, add a system, or return the WKT to the caller. The incoming WKT's name is
 * split into three parts that preselect the spinners until a zone is chosen.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.gdal.osr.SpatialReference;

public class CoordinateSystemActivity extends Activity
        implements AdapterView.OnItemSelectedListener
{
    /**
     * Request code used by both the properties and add screens; onActivityResult only reacts to
     * this code.
     */
    private static final int COORDINATE_SYSTEM_REQUEST = 0;
    /**
     * Key for the WKT the caller passes in and for the WKT returned on Done.
     */
    public final static String EXTRA_WKT = "com.renveren.mobilemapperfield.WKT";

    private Spinner mNameSpinner;
    private Spinner mDatumSpinner;
    private Spinner mZoneSpinner;
    private Spinner mVerticalDatumSpinner;

    private String mSelectedName;
    private String mSelectedDatum;

    /**
     * Index into coordinateSystems of the chosen zone entry. It stays -1 until a zone is picked
     * and returns to -1 after onActivityResult, which lets the populate methods preselect from the
     * current WKT.
     */
    int mSelectedCoordinateSystemIndex = -1;

    private String mWKT = null;
    /**
     * Name of the incoming WKT split at '/'. It is set only when that name is in the list and has
     * exactly three parts.
     */
    private String [] sAreaDatumZoneCurrentCS = null;
    /**
     * Index of the first entry that matches the selected area and datum; zone spinner positions
     * are offsets from it.
     */
    private int mFirstZoneIndex = -1;

    /**
     * Static list of names: predefined entries with the inserted Latitude Longitude entries,
     * followed by user entries.
     */
    private static String [] coordinateSystems;

    /**
     * The first placeholder takes the vertical datum name and the second takes the code chosen in
     * onOptionsItemSelected.
     */
    private static final String wktVerticalCSformat =
        "VERT_CS[\"\",VERT_DATUM[\"%s\",%s],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]";

    private String getUserPath()
    {
        // File.length returns 0 for a missing file, so callers' length checks also skip reading
        // when the file is absent.
        return Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getPath() + "/UserWKT/User.csl";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coordinate_system);

        mNameSpinner = (Spinner) findViewById(R.id.name);
        mDatumSpinner = (Spinner) findViewById(R.id.datum);
        mZoneSpinner = (Spinner) findViewById(R.id.zone);
        mVerticalDatumSpinner = (Spinner) findViewById(R.id.vertical_datum);

        // The vertical datum spinner gets no listener; its value is only read when a menu item is
        // chosen.
        mNameSpinner.setOnItemSelectedListener(this);
        mDatumSpinner.setOnItemSelectedListener(this);
        mZoneSpinner.setOnItemSelectedListener(this);

        Intent intent = getIntent();
        mWKT = intent.getStringExtra(EXTRA_WKT);
        // An empty string keeps the indexOf and substring calls in fillCSnames working when no WKT
        // was passed.
        if (mWKT == null)
            mWKT = "";

        // Order matters: the list and sAreaDatumZoneCurrentCS must exist before the populate
        // methods run and preselect.
        fillCSnames();

        populateNames();

        populateVerticalDatums();
    }

    void fillCSnames()
    {
        // Read all predefined coordinate systems, adding a "Latitude Longitude" entry
        // whenever the area/datum prefix changes.
        // Then add all the user coordinate systems.
        // Finally, split the current coordinate system into area, datum and zone.
        AssetManager am = getAssets();
        List <String> csList = new ArrayList<String>();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(am.open("Data/Predefined.csl")));

            String s;
            String name = "";

            try {
                while ((s = in.readLine()) != null) {

                    // The name is the text between the line's first and second double quotes; a
                    // line without a non-empty quoted name is skipped.
                    int start = s.indexOf("\"") + 1;
                    int end = s.indexOf("\"", start);
                    if (end > start) {
                        String cs = s.substring(start, end);
                        // The area/datum prefix, e.g. "A/x/1" gives "A/x".
                        String endOfElement = cs.substring(0, cs.lastIndexOf("/"));
                        // No entry is added before the first group because name starts empty.
                        // After that, one entry is added ahead of the first line of each new
                        // prefix, e.g. A/x/1, B/y/2 becomes A/x/1, B/y/Latitude Longitude, B/y/2.
                        if (!name.equals("")) {
                            if (!name.equals(endOfElement)) {
                                csList.add(endOfElement + "/Latitude Longitude");
                            }
                        }
                        name = endOfElement;
                        csList.add(cs);
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) { }

        String userPath = getUserPath();
        File userFile = new File(userPath);
        // User entries are appended after every predefined one with no Latitude Longitude entries,
        // so predefined indices keep their file order.
        if (userFile.length() > 0)
        {
            try
            {
                BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(userPath)));
                String s;

                try {
                    while ((s = br.readLine()) != null) {
                        int start = s.indexOf("\"") + 1;
                        int end = s.indexOf("\"", start);
                        if (end > start) {
                            String cs = s.substring(start, end);
                            csList.add(cs);
                        }
                    }
                } finally {
                    br.close();
                }
            } catch (IOException e) { }
        }

        int start = mWKT.indexOf("\"") + 1;
        int end = mWKT.indexOf("\"", start);
        if (end > start) {
            String cs = mWKT.substring(start, end);
            if (csList.indexOf(cs) != -1) {
                // Preselection happens only for a three-part name: "A/x/1" splits into three
                // parts, while a name with more or fewer slashes leaves this null.
                sAreaDatumZoneCurrentCS = cs.split("/");
                if (sAreaDatumZoneCurrentCS.length != 3)
                    sAreaDatumZoneCurrentCS = null;
            }
        }

        // Replaces the static array on every call, including the reload after onActivityResult.
        coordinateSystems = csList.toArray(new String[csList.size()]);
    }

    /**
     * Adds an area once for each run of consecutive entries that share it, so an area whose
     * entries are not adjacent would appear more than once.
     */
    void populateNames()
    {
        List<String> names = new ArrayList<String>();

        int i = 0;
        while (i < coordinateSystems.length)
        {
            int j = i + 1;
            String name = getName(coordinateSystems[i]);
            names.add(name);

            while (j < coordinateSystems.length &&
                name.equals(getName(coordinateSystems[j])))
                j++;

            i = j;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, names);
        dataAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mNameSpinner.setAdapter(dataAdapter);

        // A selection change makes the spinner call onItemSelected, which fills the datums for the
        // chosen area.
        if (sAreaDatumZoneCurrentCS != null)
            mNameSpinner.setSelection(names.indexOf(sAreaDatumZoneCurrentCS[0]));
    }

    /**
     * Skips entries of other areas and collapses each run of equal datums within the chosen area.
     * For example, A/x/1, A/x/2, A/y/1 with area A gives x, y.
     */
    void populateDatums()
    {
        List<String> datums = new ArrayList<String>();
        int i = 0;
        while (i < coordinateSystems.length)
        {
            if (!mSelectedName.equals(getName(coordinateSystems[i])))
            {
                i++;
                continue;
            }

            int j = i + 1;
            String datum = getDatum(coordinateSystems[i]);
            datums.add(datum);

            while (j < coordinateSystems.length &&
                datum.equals(getDatum(coordinateSystems[j])))
                j++;

            i = j;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, datums);
        dataAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mDatumSpinner.setAdapter(dataAdapter);

        // Preselects only while no zone has been chosen, i.e. on first fill or after
        // onActivityResult.
        if (mSelectedCoordinateSystemIndex == -1 && sAreaDatumZoneCurrentCS != null)
            mDatumSpinner.setSelection(datums.indexOf(sAreaDatumZoneCurrentCS[1]));
    }

    void populateZones()
    {
        List<String> zones = new ArrayList<String>();

        mFirstZoneIndex = -1;

        for (int i = 0; i < coordinateSystems.length; i++)
        {
            String cs = coordinateSystems[i];
            // Matching on the trailing slash keeps datum "x" from also matching entries of datum
            // "xy".
            if (!cs.regionMatches(0, mSelectedName + "/" + mSelectedDatum + "/", 0,
                mSelectedName.length() + mSelectedDatum.length() + 2))
                continue;

            String zone = getZone(cs);
            zones.add(zone);

            // onItemSelected adds the zone position to this index. That points at the right entry
            // only as long as the matching entries sit together in the list.
            if (mFirstZoneIndex < 0)
                mFirstZoneIndex = i;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, zones);
        dataAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mZoneSpinner.setAdapter(dataAdapter);

        if (mSelectedCoordinateSystemIndex == -1 && sAreaDatumZoneCurrentCS != null)
            mZoneSpinner.setSelection(zones.indexOf(sAreaDatumZoneCurrentCS[2]));
    }

    void populateVerticalDatums()
    {
        List<String> verticalDatums = new ArrayList<String>();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/Geoids";

        File geoids = new File(path);
        // File.list returns null when the Geoids directory does not exist, which the null check
        // below handles.
        String[] files = geoids.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                if (name.toLowerCase(Locale.ENGLISH).endsWith(".geo"))
                    return true;
                else
                    return false;
            }
        });

        verticalDatums.add( getResources().getString(R.string.ellipsoid));
        verticalDatums.add("MN75");
        if (files != null)
            for (int index = 0; index < files.length; index++)
                verticalDatums.add(files[index].substring(0, files[index].length() - 4));

        // Sorts case-insensitively; the ellipsoid position is looked up only after sorting, so it
        // matches the displayed order.
        Collections.sort(verticalDatums, new Comparator<String>()
        {
            @Override
            public int compare(String s1, String s2)
            {
                return s1.toLowerCase(Locale.ENGLISH).compareTo(s2.toLowerCase(Locale.ENGLISH));
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item, verticalDatums);

        dataAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        mVerticalDatumSpinner.setAdapter(dataAdapter);
        int position = verticalDatums.indexOf( getResources().getString(R.string.ellipsoid));

        if (sAreaDatumZoneCurrentCS != null)
        {
            // The vertical datum name and code are read from the incoming WKT. Only code "2005"
            // restores a named datum; any other code keeps the ellipsoid entry.
            SpatialReference srs = new SpatialReference(mWKT);
            String vcsCode = srs.GetAttrValue("VERT_DATUM",1);
            if (vcsCode != null && vcsCode.equals("2005"))
            {
                String vcsName = srs.GetAttrValue("VERT_DATUM");
                if (vcsName != null && !vcsName.equals(""))
                {
                    position = verticalDatums.indexOf(vcsName);
                    // Falls back to the ellipsoid entry when no listed datum has the stored name.
                    if (position < 0)
                        position = verticalDatums.indexOf(getResources().getString(R.string.ellipsoid));
                }
            }
        }

        mVerticalDatumSpinner.setSelection(position);
    }

    String getName(String coordinateSystem)
    {
        // For "A/x/1" gives "A".
        return coordinateSystem.substring(0, coordinateSystem.indexOf('/'));
    }

    String getDatum(String coordinateSystem)
    {
        // Everything between the first and last slash, e.g. "A/B/C/D" gives "B/C".
        return coordinateSystem.substring(coordinateSystem.indexOf('/') + 1, coordinateSystem.lastIndexOf('/'));
    }

    String getZone(String coordinateSystem)
    {
        // Everything after the last slash, e.g. "A/x/1" gives "1".
        return coordinateSystem.substring(coordinateSystem.lastIndexOf('/') + 1);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id)
    {
        // Each spinner drives the next: name fills the datums, datum fills the zones, and zone
        // fixes the list index.
        switch (parent.getId())
        {
            case R.id.name:
                mSelectedName = (String) mNameSpinner.getSelectedItem();
                populateDatums();
                break;
            case R.id.datum:
                mSelectedDatum = (String) mDatumSpinner.getSelectedItem();
                populateZones();
                break;
            case R.id.zone:
                // For example, if the first match is at index 40 and zone position 2 is picked,
                // entry 42 is selected.
                mSelectedCoordinateSystemIndex = mFirstZoneIndex + pos;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Another interface callback
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coordinate_system, menu);
        return true;
    }

    /**
     * When a zone has been chosen, every menu action first rebuilds mWKT from the selected entry;
     * otherwise the incoming or returned WKT is used unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (mSelectedCoordinateSystemIndex >= 0)
        {
            // Cleared first, so a failed lookup leaves an empty WKT rather than the previous one.
            mWKT = "";
            // User entries are recognized by "USER" in their name. Their WKT is the first line of
            // the user file that contains the full name in quotes.
            if (coordinateSystems[mSelectedCoordinateSystemIndex].contains("USER"))
            {
                String userPath = getUserPath();
                File userFile = new File(userPath);
                if (userFile.length() > 0)
                {
                    try
                    {
                        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(userPath)));
                        String s;

                        try
                        {
                            while ((s = br.readLine()) != null) {
                                // The user line whose quoted text equals the full entry name
                                // supplies the WKT.
                                if (s.contains("\"" + coordinateSystems[mSelectedCoordinateSystemIndex] + "\"")) {
                                    mWKT = s;
                                    break;
                                }
                            }
                        } finally {
                            br.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
            else
            {
                // Inserted Latitude Longitude entries have no line in the file, so the loop reads
                // one line for each other entry up to the index. It always reads at the selected
                // index, so an inserted entry gets the next line, which is the first line of its
                // group.
                int line = 0;
                int index = mSelectedCoordinateSystemIndex;
                try
                {
                    BufferedReader br=new BufferedReader(new InputStreamReader(getAssets().open("Data/Predefined.csl")));
                    try
                    {
                        while (line <= index)
                        {
                            if (line <= 0 || line >= index ||
                                !coordinateSystems[line].contains("Latitude Longitude"))
                                mWKT = br.readLine();
                            line++;
                        }
                    }
                    finally
                    {
                        br.close();
                    }
                }
                catch (IOException e){ }
            }

            if (mWKT != null && !mWKT.equals(""))
            {
                // cut off everything from the last ';'
                mWKT = mWKT.substring(0, mWKT.lastIndexOf(";"));

                // build the vertical datum WKT
                String vdName = (String) mVerticalDatumSpinner.getSelectedItem();
                // Ellipsoid gives "2002" and any other datum gives "2005", the code
                // populateVerticalDatums checks when restoring.
                String vcsCode = vdName.equals(getResources().getString(R.string.ellipsoid))? "2002" : "2005";
                String vdWKT = String.format(wktVerticalCSformat, vdName, vcsCode);
                // Replaces everything from the last VERT_CS onward and re-closes the enclosing
                // bracket, e.g. "COMPD_CS[..,VERT_CS[old]]" becomes "COMPD_CS[..," plus the new
                // VERT_CS plus "]".
                mWKT = mWKT.substring(0, mWKT.lastIndexOf("VERT_CS")) + vdWKT + "]";

                // An inserted entry got its group's first line, so its geographic part is combined
                // with the vertical system into a compound named after the entry.
                if (coordinateSystems[mSelectedCoordinateSystemIndex].contains("Latitude Longitude") &&
                    !mWKT.contains("Latitude Longitude"))
                {
                    SpatialReference srs = new SpatialReference(mWKT);
                    SpatialReference geogCS = srs.CloneGeogCS();
                    SpatialReference vertCS = new SpatialReference(vdWKT);
                    // Stays empty if no geographic system can be cloned or the compound cannot be
                    // built.
                    mWKT = "";
                    if (geogCS != null)
                    {
                        // GDAL 3 reads an ellipsoidal height as part of a 3D system; the compound
                        // takes the 2D part.
                        geogCS.DemoteTo2D();
                        // SetCompoundCS returns 0 on success.
                        if (srs.SetCompoundCS(coordinateSystems[mSelectedCoordinateSystemIndex], geogCS, vertCS) == 0)
                        {
                            // GDAL 3 writes empty GEOGCS and VERT_CS names as "".
                            mWKT = srs.ExportToWkt();
                        }
                    }
                }
            }
        }

        switch (item.getItemId())
        {
            case R.id.action_properties:
            {
                Intent intent = new Intent(this, CoordinateSystemPropertiesActivity.class);
                intent.putExtra("com.renveren.mobilemapperfield.CURWKT", mWKT);
                // User entries open the properties screen in mode 3 and wait for a result; other
                // entries open it in mode 1 without a result.
                if (mSelectedCoordinateSystemIndex >= 0 &&
                    coordinateSystems[mSelectedCoordinateSystemIndex].contains("USER"))
                {
                    intent.putExtra("com.renveren.mobilemapperfield.ACTVAR", 3);
                    startActivityForResult(intent, COORDINATE_SYSTEM_REQUEST);
                }
                else
                {
                    intent.putExtra("com.renveren.mobilemapperfield.ACTVAR", 1);
                    startActivity(intent);
                }
                break;
            }
            case R.id.action_add:
            {
                Intent intent = new Intent(this, CoordinateSystemPropertiesActivity.class);
                intent.putExtra("com.renveren.mobilemapperfield.CURWKT", mWKT);
                // Mode 2 adds a system; a successful result reloads the list in onActivityResult.
                intent.putExtra("com.renveren.mobilemapperfield.ACTVAR", 2);
                startActivityForResult(intent, COORDINATE_SYSTEM_REQUEST);
                break;
            }
            case R.id.action_done:
            {
                // Without a WKT the screen closes with no result set.
                if (mWKT != null && !mWKT.equals(""))
                {
                    // only if there's a wkt
                    CoordinateSystem cs = new CoordinateSystem();
                    cs.set(mWKT);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(EXTRA_WKT, cs.getWkt());
                    setResult(RESULT_OK, returnIntent);
                }
                finish();
                return true;
            }
            default:
                break;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == COORDINATE_SYSTEM_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // The returned WKT becomes current, and clearing the index lets the populate
                // methods preselect from it.
                mWKT = data.getStringExtra("com.renveren.mobilemapperfield.CURWKT");
                mSelectedCoordinateSystemIndex = -1;

                // Rebuilds the list from both files and refills the spinners starting from the
                // name.
                fillCSnames();

                populateNames();
            }
        }
    }
}
