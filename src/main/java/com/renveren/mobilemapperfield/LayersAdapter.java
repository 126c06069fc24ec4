/*
 * Supplies the rows of a layer list that mixes three kinds of entries: GIS database layers, KML or
 * raster files, and web map queries. Each kind is wrapped in an Item subclass, and all items sit
 * in one list in the order they were added. getView fills a row from its item (icon, name and
 * visibility switch) and sends switch changes to that item's setVisibility. Each subclass persists
 * visibility in its own way: database items by layer name in the LayerPreference, file items by
 * path, and web map items through their WMSQuery.
 */
package com.renveren.mobilemapperfield;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.renveren.mobilemapperfield.Tiles.WMSQuery;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class LayersAdapter
        extends
        BaseAdapter
{
    /**
     * showSubfolder configures the LayerPreference that later stores visibility toggles, and
     * isReadOnly hides the visibility switch in every row.
     */
    LayersAdapter( Context context, boolean showSubfolder, boolean isReadOnly )
    {
        mContext = context;
        mItems = new ArrayList<>();
        mPreference = new LayerPreference( mContext, showSubfolder );
        mMarkers = new PointMarkers( context );
        mIsReadOnly = isReadOnly;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Item getItem( int index )
    {
        return mItems.get( index );
    }

    @Override
    public long getItemId( int index )
    {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView( int index, View vw, ViewGroup container )
    {
        // A non-null vw is a recycled row and is refilled in place; otherwise a new row is
        // inflated, and null is returned if no inflater service is available.
        View view = vw;
        Item item = getItem( index );
        if ( view == null )
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            if ( inflater != null )
            {
                // Inflating with a null parent does not apply the root layout params against the
                // container, which is the case the lint suppression covers.
                view = inflater.inflate( R.layout.layer_item_layout, null );
            }
        }
        if ( view != null )
        {
            ImageView icon = view.findViewById( R.id.layer_icon );
            icon.setImageDrawable( item.mIcon );
            TextView name = view.findViewById( R.id.layer_name );
            name.setText( item.mName );
            Switch visibility = view.findViewById( R.id.layer_visibility );
            // Detach the listener of a recycled view before updating its state
            visibility.setOnCheckedChangeListener( null );
            visibility.setChecked( item.mIsVisible );
            // mIsReadOnly is the same for every row of this adapter, so a recycled row never needs
            // its switch made visible again.
            if ( mIsReadOnly )
            {
                visibility.setVisibility( View.GONE );
            }
            // The lambda captures this row's item, so a toggle on a recycled view updates the item
            // bound now, not the one the view showed before.
            visibility.setOnCheckedChangeListener( ( compoundButton, isVisible ) -> item.setVisibility( isVisible ) );
        }
        return view;
    }

    /**
     * Only the item's drawable changes and the adapter is not notified, so the new icon appears
     * once the list rebinds its rows.
     */
    void setIcon( int index, int resId )
    {
        Resources res = mContext.getResources();
        setIcon( index, res.getDrawable( resId ) );
    }

    /*
     * Add items to the list
     */

    void addItem( WMSQuery wmsQuery )
    {
        Resources res = mContext.getResources();
        Drawable mapIcon = res.getDrawable( R.drawable.web_map_layer_icon );
        mItems.add( new WebMapItem( mapIcon, wmsQuery ) );
    }

    /**
     * The preferences argument supplies the initial attributes and visibility, all keyed by layer
     * name, while later toggles go through the adapter's own mPreference.
     */
    void addItem( LayerPreference preferences, GisData.GisLayer layer )
    {
        // Get the layer attributes from preferences
        final String name = layer.getName();
        final LayerAttributes attr = LayerAttributes.create( preferences.getMarkerIconIndex( name ),
                                                             preferences.getColor( name ),
                                                             preferences.getLineStyle( name ),
                                                             preferences.getFillType( name ),
                                                             preferences.getContourColor( name ) );
        // Get the layer icon
        Drawable icon;
        int geometryType = layer.getGeometryType();
        // Geometry types 0 and 1 take their icon from the marker set chosen in the preferences,
        // and every other type takes a resource id from LayerAttributes.
        if ( geometryType == 0 || geometryType == 1 )
        {
            // Point layers use their marker icon.
            icon = mMarkers.getDrawable( preferences.getMarkerIconName( name ), mContext );
        }
        else
        {
            // All other layers have their own icons depending on their geometry type
            Resources res = mContext.getResources();
            icon = res.getDrawable( attr.getLayerIcon( layer.getGeometryType() ) );
        }
        mItems.add( new DbItem( icon, layer.getName(), preferences.isVisible( name ) ) );
    }

    /**
     * KML and raster entries are both FileItems and differ only in the isRaster flag, which
     * isRasterItem reports.
     */
    void addKmlItem( Drawable icon, String name, boolean visible, String path )
    {
        mItems.add( new FileItem( icon, name, visible, path, false ) );
    }

    void addRasterItem( Drawable icon, String name, boolean visible, String path )
    {
        mItems.add( new FileItem( icon, name, visible, path, true ) );
    }

    private void setIcon( int index, Drawable icon )
    {
        Item item = getItem( index );
        item.mIcon = icon;
    }

    private List<Item> mItems;
    private Context mContext;
    private LayerPreference mPreference;
    private boolean mIsReadOnly;
    PointMarkers mMarkers;

    /**
     * Row model shared by all kinds: the base type checks all return false, and each subclass
     * overrides its own check and setVisibility.
     */
    protected class Item
    {
        Item( Drawable icon, String name, boolean visible )
        {
            mName = name;
            mIcon = icon;
            mIsVisible = visible;
        }

        public boolean isGisDataItem()
        {
            return false;
        }

        public boolean isFileItem()
        {
            return false;
        }

        public boolean isRasterItem()
        {
            return false;
        }

        public boolean isWebMapItem()
        {
            return false;
        }

        public Drawable icon()
        {
            return mIcon;
        }

        public String getName()
        {
            return mName;
        }

        public String getPath()
        {
            return mFullPath;
        }

        public void setVisibility( boolean visible )
        {
            mPreference.setVisible( getPath(), visible );
        }

        Drawable mIcon;
        String mName;
        String mFullPath;
        boolean mIsVisible;
    }

    /**
     * Database layer entry, whose visibility is stored under the layer name.
     */
    protected class DbItem
            extends
            Item
    {
        DbItem( Drawable icon, String name, boolean visible )
        {
            super( icon, name, visible );
        }

        @Override
        public boolean isGisDataItem()
        {
            return true;
        }

        @Override
        public void setVisibility( boolean visible )
        {
            // The cached flag is updated as well as the preference, so a later rebind of this row
            // shows the new switch state.
            mIsVisible = visible;
            mPreference.setVisible( mName, mIsVisible );
        }
    }

    /**
     * File-backed entry, whose visibility is stored under its file path rather than its display
     * name.
     */
    protected class FileItem
            extends
            Item
    {
        FileItem( Drawable icon, String name, boolean visible, String path, boolean isRaster )
        {
            super( icon, name, visible );
            mPath = path;
            mIsRaster = isRaster;
        }

        @Override
        public boolean isFileItem()
        {
            return true;
        }

        @Override
        public boolean isRasterItem()
        {
            return mIsRaster;
        }

        @Override
        public String getPath()
        {
            return mPath;
        }

        @Override
        public void setVisibility( boolean visible )
        {
            mIsVisible = visible;
            mPreference.setVisible( getPath(), visible );
        }

        String mPath;
        boolean mIsRaster;
    }

    /**
     * Web map entry whose name and starting visibility come from the query; toggling it calls show
     * on the query and writes no preference.
     */
    protected class WebMapItem
            extends
            Item
    {
        WebMapItem( Drawable icon, WMSQuery wmsQuery )
        {
            super( icon, wmsQuery.name(), wmsQuery.visible() );
            mQuery = wmsQuery;
        }

        @Override
        public boolean isWebMapItem()
        {
            return true;
        }

        @Override
        public void setVisibility( boolean visible )
        {
            mIsVisible = visible;
            mQuery.show( visible );
        }

        WMSQuery mQuery;
    }
}
