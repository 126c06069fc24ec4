/*
 * Holds the settings for showing WMS layers in the map: server URL and credentials, the CRS and
 * image format to request, transparency, a visibility flag, and an ordered list of layer name and
 * style pairs. Layers go in through addLayer, and layers() and styles() hand them out as two
 * parallel lists in that same order, which the tile provider joins into its LAYERS and STYLES
 * parameters. The whole object is saved and restored as JSON through Gson.
 */
package com.renveren.mobilemapperfield.Tiles;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines way to show WMS layer(s) in map view.
 */
public class WMSQuery {
    private String mTitle;
    private boolean mIsVisible = true;
    private List<Layer> mLayers = new ArrayList<>();
    private String mUrl;
    private String mUsername;
    private String mPassword;
    private String mCrs;
    private String mDataFormat;
    private float mTransparency;

    public WMSQuery(String url, String username, String password, String crs, String dataFormat, float transparency)
    {
        this.mUrl = url;
        this.mUsername = username;
        this.mPassword = password;
        this.mCrs = crs;
        this.mDataFormat = dataFormat;
        this.mTransparency = transparency;
    }

    public void updateServer(String url, String username, String password)
    {
        this.mUrl = url;
        this.mUsername = username;
        this.mPassword = password;
    }

    public void setTitle(String title){
        mTitle = title;
    }

    public String title(){
        return mTitle;
    }

    /**
     * Returns the title, so name() and title() always give the same value.
     */
    public String name(){
        return mTitle;
    }

    public String url(){
        return mUrl;
    }

    public String username(){return mUsername;}

    public String password(){return mPassword;}

    String crs(){
        return mCrs;
    }

    String dataFormat(){
        return mDataFormat;
    }

    public float transparency(){
        return mTransparency;
    }

    public boolean visible(){
        return mIsVisible;
    }

    public void show(boolean show){
        mIsVisible = show;
    }

    /**
     * Names come out in addLayer order, so index i here matches index i of styles().
     */
    public List<String> layers() {
        List<String> layers = new ArrayList<>(mLayers.size());
        for (Layer ly: mLayers) {
            layers.add(ly.mName);
        }
        return layers;
    }

    /**
     * Uses an exact, case-sensitive equals on each stored name and stops at the first match.
     */
    public boolean hasLayer(String layer) {
        for (Layer ly: mLayers) {
            if (ly.mName.equals(layer))
                return true;
        }
        return false;
    }

    /**
     * Parallel to layers(): for example, addLayer("roads", "") then addLayer("rivers", "blue")
     * gives ["", "blue"] here and ["roads", "rivers"] there.
     */
    List<String> styles(){
        List<String> styles = new ArrayList<>(mLayers.size());
        for (Layer ly: mLayers) {
            styles.add(ly.mStyle);
        }
        return styles;
    }

    public void addLayer(String name, String style) {
        mLayers.add(new Layer(name, style));
    }

    /**
     * Gson writes every field by reflection, including the username, the password and the nested
     * layer list.
     */
    String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    /**
     * Rebuilds a query from the JSON that toJson produces.
     */
    static WMSQuery fromJson(String json) {
        return new GsonBuilder().create().fromJson(json, WMSQuery.class);
    }

    /**
     * Pairs one layer name with the style sent for it in the same position.
     */
    static class Layer {
        String mName; // Layer name
        String mStyle; // Layer style

        Layer(String n, String s) {
            mName = n;
            mStyle = s;
        }
    }
}
