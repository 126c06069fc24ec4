/*
 * Stores a WMS server's URL, credentials, title and description. The constructor calls update, so
 * creating a server and editing it later set the same five fields in the same way. toString
 * returns the title, so string conversion shows the server by that name.
 */
package com.renveren.mobilemapperfield.Tiles;

public class WMSServer {
    private String mUrl;
    private String mUsername;
    private String mPassword;
    private String mTitle;
    private String mAbstract;

    public WMSServer(String url, String username, String password, String title, String description)
    {
        update(url, username, password, title, description);
    }

    public void update(String url, String username, String password, String title, String description)
    {
        this.mUrl = url;
        this.mUsername = username;
        this.mPassword = password;
        this.mTitle = title;
        this.mAbstract = description;
    }

    public String url(){
        return mUrl;
    }

    public String title(){
        return mTitle;
    }

    public String username(){return mUsername;}

    public String password(){return mPassword;}

    public void setDescription(String d) {
        mAbstract = d;
    }

    public String description(){
        return mAbstract;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
