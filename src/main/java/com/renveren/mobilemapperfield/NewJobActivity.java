/*
 * Lets the user name a new job and hands the name back to the activity that started it. When Done
 * is chosen, the typed name is checked, given the .mmd suffix and looked up in the public
 * Downloads directory. A bad or taken name shows a message and keeps the screen open; otherwise
 * the name returns with RESULT_OK under EXTRA_JOB_NAME and the activity finishes. No file is
 * created here.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.File;

public class NewJobActivity extends Activity {

    /**
     * Result extra holding the chosen file name with its suffix.
     */
    public final static String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_job);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_job, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_done:
                // Read the new file name from the text field
                EditText editText = (EditText)findViewById(R.id.job_name);
                String name = editText.getText().toString();
                if (isValidJobName(name)) {
                    // The name is checked before the suffix is added, so the rule covers only what
                    // was typed; e.g. Site 4 becomes Site 4.mmd.
                    name += ".mmd";
                    File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // Check for existing file
                    File file = new File(extDir, name);
                    if (file.exists()) {
                        MessageBoxDialog.show(R.string.file_already_exists, R.string.enter_another_name, this);
                    } else {
                        // Return to the main activity with the new job name
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_JOB_NAME, name);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    MessageBoxDialog.show(R.string.invalid_file_name, R.string.enter_another_name, this);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached after both the success path and the message paths, marking the item as handled.
        return true;
    }

    /**
     * Accepts a non-empty name made only of letters, digits, Unicode space characters and
     * underscores, so Site_4 north passes while a.b or a/b fails; letters and digits outside ASCII
     * also pass.
     */
    private boolean isValidJobName(String name) {
        int len = name.length();
        if (len == 0) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char ch = name.charAt(i);
            if (!Character.isLetter(ch) && !Character.isDigit(ch) && !Character.isSpaceChar(ch) && ch != '_') {
                return false;
            }
        }
        return true;
    }

}
