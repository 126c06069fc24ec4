/*
 * Lists the job files (.mmd or .mx) in the app's job folder and returns the one the user taps to
 * the calling activity. The file name goes back as an Intent extra with RESULT_OK.
 */
package com.renveren.mobilemapperfield;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renveren.mobilemapperfield.Gis.DataUtils;

import java.io.File;
import java.io.FilenameFilter;

public class OpenJobActivity extends ListActivity
{
    public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";
    
    private String[] mFileNames;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Determine if the external storage is available
        String state = Environment.getExternalStorageState();
        // If external storage is not mounted, no adapter is set, so the list stays empty and no
        // item can be clicked.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    // Lower-casing makes the extension check case-insensitive, so "Survey.MMD" is
                    // accepted.
                    name = name.toLowerCase();
                    return (name.endsWith(".mmd") || name.endsWith(".mx"));
                }
            };
            File directory = new File(DataUtils.getJobFolder(getApplicationContext()));
            // list returns null when the folder is missing or cannot be read.
            mFileNames = directory.list(filter);
            // The folder may not exist yet
            if (mFileNames == null)
            {
                mFileNames = new String[0];
            }
            setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFileNames));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.open_job, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No menu item is handled here, so every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Intent intent = new Intent();
        // Only the bare file name is returned, without the folder path.
        intent.putExtra(EXTRA_JOB_NAME, mFileNames[position]);
        setResult(RESULT_OK, intent);
        finish();
    }
}
