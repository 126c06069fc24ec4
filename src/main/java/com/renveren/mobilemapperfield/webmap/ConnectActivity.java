/*
 * Shows the add-server layout without binding any of its views or attaching any behaviour.
 */
package com.renveren.mobilemapperfield.webmap;

import android.app.Activity;
import android.os.Bundle;

import com.renveren.mobilemapperfield.R;

public class ConnectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_map_add_server);
    }
}
