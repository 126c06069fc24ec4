package com.renveren.mobilemapperfield;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

/**
 * Shows a list of colors; tapping one returns that list position under EXTRA_COLOR_OLD.
 */
public class SelectColorActivity extends ListActivity {
    public static final String EXTRA_COLOR_OLD = "com.renveren.mobilemapperfield.COLOR_OLD";
    /**
     * COLOR_ICONS and COLOR_NAMES are parallel: index i of each describes the same color, and the
     * returned position indexes both.
     */
    protected static final int[] COLOR_ICONS = {R.drawable.ic_color_blue, R.drawable.ic_color_cyan,
        R.drawable.ic_color_green, R.drawable.ic_color_magenta, R.drawable.ic_color_orange, R.drawable.ic_color_red,
        R.drawable.ic_color_yellow};
    protected static final int[] COLOR_NAMES = {R.string.blue, R.string.cyan, R.string.green, R.string.magenta,
        R.string.orange, R.string.red, R.string.yellow
    };
   
    protected IconTextListAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAdapter = new IconTextListAdapter(this);
        int count = COLOR_ICONS.length;
        Bundle extras = getIntent().getExtras();
        // With no extras the type is -1. A Bundle without the key also gives 0 from getInt. Either
        // way the last color is dropped.
        int iGeometryType = extras != null ? extras.getInt ("GeometryType") : -1;
        // the last color is offered only for geometry type 3
        if (iGeometryType != 3) 
        	count--;
        
        for (int i=0; i<count; i++)
        	mAdapter.addItem(getResources().getDrawable(COLOR_ICONS[i]), getString(COLOR_NAMES[i])); 
        
        // we can now set our adapter for the list we are hosting
        setListAdapter(mAdapter);        
    }

	/**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_color, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
   
    // This is invoked when the user selects an item in the list
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
    	Intent result = new Intent();
    	// Items are added in array order from index 0, so the position is the color index.
    	result.putExtra(EXTRA_COLOR_OLD, position);
        setResult(RESULT_OK, result);
        finish();
    }
}
