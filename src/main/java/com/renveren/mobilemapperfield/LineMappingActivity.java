/*
 * Lets the user draw a polyline on a Google map and returns its vertices as parallel latitude and
 * longitude arrays. Each tap on the map, or on a marker that is not a vertex, appends a point;
 * when a vertex is selected, the tap instead replaces that vertex after confirmation. Each vertex
 * carries an invisible marker: mVertexArray holds the markers in line order and mVertexMap maps
 * each marker id to its index, and both must stay aligned with the points of mLine. The inherited
 * mIsValid flag records whether the line has at least two points and, together with the selection,
 * drives the menu. On rotation the points and the selection are saved to the bundle and rebuilt in
 * onMapReady.
 */
package com.renveren.mobilemapperfield;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LineMappingActivity
        extends
        MappingActivity
        implements
        GoogleMap.OnMarkerClickListener
{
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.line_mapping, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int i;
        AlertDialog.Builder dialog;
        switch ( item.getItemId() )
        {
            // Latitudes and longitudes share the index i, so the caller must pair the two result
            // arrays by position; point k of the line is (latitudes[k], longitudes[k]).
            case R.id.action_done:
                // Get all the coordinates and return them
                List<LatLng> points = mLine.getPoints();
                double[] latitudes = new double[ points.size() ];
                double[] longitudes = new double[ points.size() ];
                i = 0;
                for ( LatLng pt : points )
                {
                    latitudes[ i ] = pt.latitude;
                    longitudes[ i ] = pt.longitude;
                    i++;
                }
                Intent intent = new Intent();
                intent.putExtra( EXTRA_LATITUDES, latitudes );
                intent.putExtra( EXTRA_LONGITUDES, longitudes );
                setResult( RESULT_OK, intent );
                finish();
                return true;

            // The shortened list is passed back through setPoints so that the drawn line changes.
            case R.id.action_delete_last_vertex:
                // Delete the last vertex
                points = mLine.getPoints();
                points.remove( points.size() - 1 );
                mLine.setPoints( points );
                if ( points.size() < 2 )
                {
                    mIsValid = false;
                    // Force the menu to be updated
                    invalidateOptionsMenu();
                }
                // Delete the corresponding marker
                mVertexArray.get( mVertexArray.size() - 1 ).remove();
                mVertexArray.remove( mVertexArray.size() - 1 );
                // Check selected vertex index
                if ( mSelectedVertexIndex >= mVertexArray.size() )
                {
                    mSelectedVertexIndex = -1;
                    // Force the menu to be updated
                    invalidateOptionsMenu();
                }
                return true;

            // Removing a middle vertex shifts every later index down by one, which is why
            // updateVertexMap rebuilds the id map; for example, after vertex 1 of 0..2 is deleted,
            // the marker that was at 2 maps to 1.
            case R.id.action_delete_vertex:
                final LineMappingActivity activity = this;
                if ( mSelectedVertexIndex >= 0 )
                {
                    // Delete the selected vertex after confirmation
                    dialog = new AlertDialog.Builder( this );
                    dialog.setTitle( R.string.action_delete )
                            .setMessage( R.string.delete_selected_vertex_confirmation )
                            .setNegativeButton( R.string.no, ( dialogInterface, which ) -> dialogInterface.cancel() )
                            .setPositiveButton( R.string.yes, ( dialogInterface, which ) -> {
                                List<LatLng> points1 = mLine.getPoints();
                                points1.remove( mSelectedVertexIndex );
                                mLine.setPoints( points1 );
                                mVertexArray.get( mSelectedVertexIndex ).remove();
                                mVertexArray.remove( mSelectedVertexIndex );
                                // Update the vertex map
                                updateVertexMap();
                                // Reset the selected vertex
                                mSelectedVertexIndex = -1;
                                if ( points1.size() < 2 )
                                {
                                    mIsValid = false;
                                }
                                // Force the menu to be updated
                                activity.invalidateOptionsMenu();
                            } );
                    dialog.create().show();
                }
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mMapAdapter.setOnMarkerClickListener( this );
        // State is restored only when the bundle holds coordinates; otherwise the activity starts
        // with an empty line.
        if ( savedInstanceState != null && savedInstanceState.containsKey( COORDINATES_KEY ) )
        {
            // Retrieve the coordinates. Wait until the map is ready to create
            // the line and markers.
            Parcelable[] savedArray = savedInstanceState.getParcelableArray( COORDINATES_KEY );
            if ( savedArray != null && savedArray.length > 0 )
            {
                // A restored bundle may hold a plain Parcelable[]; copy it into a LatLng[]
                LatLng[] savedCoordinates = Arrays.copyOf( savedArray, savedArray.length, LatLng[].class );
                mCoordinates = Arrays.asList( savedCoordinates );
                mSelectedVertexIndex = savedInstanceState.getInt( SELECTED_VERTEX_KEY, -1 );
                // The map-ready callback is registered only for a restore, and onMapReady
                // unregisters it after rebuilding.
                mMapAdapter.setMapReadyListener( this );
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );
        // Note: save instance state is called when the screen is rotated
        if ( mLine == null )
        {
            return;
        }
        List<LatLng> pts = mLine.getPoints();
        LatLng[] coordinates = new LatLng[ pts.size() ];
        pts.toArray( coordinates );
        savedInstanceState.putParcelableArray( COORDINATES_KEY, coordinates );
        savedInstanceState.putInt( SELECTED_VERTEX_KEY, mSelectedVertexIndex );
    }

    @Override
    public void onMapReady( GoogleMap googleMap )
    {
        // Rebuilds the line and calls createVertex once per point in order, which gives marker k
        // index k and keeps the three structures aligned.
        if ( mCoordinates != null && mCoordinates.size() > 0 )
        {
            // Create the line and vertex markers
            PolylineOptions options = createLine();
            options.addAll( mCoordinates );
            mLine = mMapAdapter.mapView().addPolyline( options );
            for ( LatLng pt : mCoordinates )
            {
                createVertex( pt );
            }
            mIsValid = mCoordinates.size() > 1;
            // Clearing mCoordinates and the listener makes the rebuild run only once.
            mCoordinates = null;
            mMapAdapter.setMapReadyListener( null );
            if ( mSelectedVertexIndex > -1 )
            {
                // Display the newly selected vertex info window
                Marker vertex = mVertexArray.get( mSelectedVertexIndex );
                // The marker is routed through onMarkerClick so that the selection and the menu go
                // through the same path as a user tap.
                onMarkerClick( vertex );
                vertex.showInfoWindow();
            }
        }
    }

    @Override
    public void onMapClick( LatLng point )
    {
        // With no vertex selected the tap appends a point directly; with one selected, declining
        // the dialog drops the selection.
        if ( mSelectedVertexIndex < 0 )
        {
            // Add the new point to the line
            updateLine( point );
        }
        else
        {
            // Confirm replacement of the selected vertex
            final LineMappingActivity activity = this;
            AlertDialog.Builder dialog = new AlertDialog.Builder( this );
            dialog.setTitle( R.string.title_replace )
                    .setMessage( R.string.replace_selected_vertex_confirmation )
                    .setNegativeButton( R.string.no, ( dialogInterface, which ) -> {
                        dialogInterface.cancel();
                        mSelectedVertexIndex = -1;
                        activity.invalidateOptionsMenu();
                    } )
                    .setPositiveButton( R.string.yes, ( dialogInterface, which ) -> updateLine( point ) );
            dialog.create().show();
        }
    }

    @Override
    public boolean onMarkerClick( final Marker marker )
    {
        // Only vertex markers are keys of mVertexMap, so tapping one selects it; a tap on any
        // other marker uses that marker's position as the next point.
        if ( mVertexMap.containsKey( marker.getId() ) )
        {
            // Select the vertex
            mSelectedVertexIndex = mVertexMap.get( marker.getId() );
            invalidateOptionsMenu();
        }
        else if ( mSelectedVertexIndex < 0 )
        {
            // Add the new point to the line
            updateLine( marker.getPosition() );
        }
        else
        {
            // Confirm replacement of the selected vertex
            final LineMappingActivity activity = this;
            AlertDialog.Builder dialog = new AlertDialog.Builder( this );
            dialog.setTitle( R.string.title_replace )
                    .setMessage( R.string.replace_selected_vertex_confirmation )
                    .setNegativeButton( R.string.no, ( dialogInterface, which ) -> {
                        dialogInterface.cancel();
                        mSelectedVertexIndex = -1;
                        activity.invalidateOptionsMenu();
                    } )
                    .setPositiveButton( R.string.yes, ( dialogInterface, which ) -> updateLine( marker.getPosition() ) );
            dialog.create().show();
        }
        // Returning false leaves the map's default marker-click handling, such as showing the info
        // window, in place.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        super.onPrepareOptionsMenu( menu );
        MenuItem item = menu.findItem( R.id.action_delete_vertex );
        // Delete-vertex appears only while a vertex is selected, and delete-last appears only
        // while mIsValid holds, that is, with two or more points.
        boolean hasSel = mSelectedVertexIndex >= 0;
        item.setEnabled( hasSel );
        item.setVisible( hasSel );
        item = menu.findItem( R.id.action_delete_last_vertex );
        item.setEnabled( mIsValid );
        item.setVisible( mIsValid );
        return true;
    }

    /**
     * Stays null until the first point is placed or a saved line is rebuilt.
     */
    private Polyline mLine = null;
    /**
     * Maps a marker id to that vertex's position in mVertexArray and the line.
     */
    private HashMap<String, Integer> mVertexMap = new HashMap<>();
    private ArrayList<Marker> mVertexArray = new ArrayList<>();
    // Active vertex. -1 if no selection.
    private int mSelectedVertexIndex = -1;
    /**
     * Holds the restored points only between onCreate and onMapReady; it is null at all other
     * times.
     */
    private List<LatLng> mCoordinates;

    public static final String EXTRA_LATITUDES = "com.renveren.mobilemapperfield.LATITUDES";
    public static final String EXTRA_LONGITUDES = "com.renveren.mobilemapperfield.LONGITUDES";
    private static final String COORDINATES_KEY = "coordinates";
    private static final String SELECTED_VERTEX_KEY = "selected_vertex";

    /**
     * The line style comes from the map adapter, keyed by the layer name passed in the starting
     * intent.
     */
    private PolylineOptions createLine()
    {
        // Get the layer name
        String layerName = getIntent().getStringExtra( "com.renveren.mobilemapperfield.LAYER_NAME" );

        // Create a polyline
        return mMapAdapter.createPolylineOptions( layerName, 2 );
    }

    /**
     * Zero alpha hides the marker but keeps it tappable, and the centred anchors put the tap
     * target and info window on the vertex itself; its index is the current array size, so calls
     * must follow point order.
     */
    private void createVertex( LatLng point )
    {
        // Create a vertex marker (invisible)
        Marker vertex = mMapAdapter.mapView()
                .addMarker( new MarkerOptions().position( point )
                        .title( getString( R.string.title_delete_or_replace_vertex ) ) );
        vertex.setAlpha( 0.0f );
        vertex.setAnchor( 0.5f, 0.5f );
        vertex.setInfoWindowAnchor( 0.5f, 0.5f );
        mVertexMap.put( vertex.getId(), mVertexArray.size() );
        mVertexArray.add( vertex );
    }

    /**
     * Handles three cases: a first point creates the line at index 0, a later point is appended at
     * index size-1, and a selected vertex is overwritten in place. For example, appending to a
     * two-point line gives three points, sets mIsValid, and maps the new marker to index 2.
     */
    private void updateLine( LatLng coordinates )
    {
        int selectedVertex = 0;
        if ( mLine == null )
        {
            // Create the line
            PolylineOptions options = createLine();
            options.add( coordinates );
            mLine = mMapAdapter.mapView().addPolyline( options );
        }
        else
        {
            // Add the new point to the line if it is a new point or update it
            // directly if the corresponding point was selected
            List<LatLng> points = mLine.getPoints();
            selectedVertex = mSelectedVertexIndex;
            if ( selectedVertex < 0 )
            {
                points.add( coordinates );
                mIsValid = points.size() > 1;
                selectedVertex = points.size() - 1;
            }
            else
            {
                // Replace the selected vertex
                points.set( selectedVertex, coordinates );
            }
            mLine.setPoints( points );
        }
        // The field rather than the local decides this, because the local also holds the append
        // index; on replace the existing marker is moved, and since its id is unchanged mVertexMap
        // stays valid.
        if ( mSelectedVertexIndex < 0 )
        {
            // Create a vertex marker (invisible)
            Marker vertex = mMapAdapter.mapView()
                    .addMarker( new MarkerOptions().position( coordinates )
                            .title( getString( R.string.title_delete_or_replace_vertex ) ) );
            vertex.setAlpha( 0.0f );
            vertex.setAnchor( 0.5f, 0.5f );
            vertex.setInfoWindowAnchor( 0.5f, 0.5f );
            mVertexMap.put( vertex.getId(), selectedVertex );
            mVertexArray.add( vertex );
        }
        else
        {
            mVertexArray.get( mSelectedVertexIndex ).setPosition( coordinates );
            mSelectedVertexIndex = -1;
        }
        // Force the menu to be updated
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds the id map from array order so each remaining marker's index matches its position
     * in the line after a removal.
     */
    private void updateVertexMap()
    {
        mVertexMap.clear();
        int n = mVertexArray.size();
        for ( int i = 0; i < n; i++ )
        {
            Marker marker = mVertexArray.get( i );
            mVertexMap.put( marker.getId(), i );
        }
    }
}
