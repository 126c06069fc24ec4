/*
 * Starts feature logging when a layer is picked from the inherited layer list. A layer with a
 * fixed geometry type opens the matching logging screen at once. Otherwise a dialog asks for the
 * type first. startLogging passes the job name, layer index and geometry type on, then closes this
 * list.
 */
package com.renveren.mobilemapperfield;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

public class LogActivity extends LayerListActivity
{
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id)
    {
        // get the selected layer
        int geometryType = mData.getLayer(position).getGeometryType();

        // if the layer has no fixed geometry type then
        // show the geometry selection list
        if (geometryType == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.logging).setItems(R.array.geometry_types, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is the zero-based index of the dialog item, so the first item maps to
                    // type 1. The second item gives 2, which opens line logging.
                    startLogging(which + 1, position);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
            startLogging(geometryType, position);
    }

    private void startLogging(int geometryType, int position)
    {
        Intent intent;
        switch (geometryType)
        {
            case 1:
                intent = new Intent(this, PointLoggingActivity.class);
                break;
            case 2:
            // Types 2 and 3 both use the line logging screen. The type travels in the extras so
            // that screen can tell them apart.
            case 3:
                intent = new Intent(this, LineLoggingActivity.class);
                break;
            default:
                // Any other type starts nothing and leaves this list open.
                return;
        }

        intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
        intent.putExtra("com.renveren.mobilemapperfield.LAYER_INDEX", position);
        intent.putExtra("com.renveren.mobilemapperfield.GEOMETRY_TYPE", geometryType);
        startActivity(intent);
        // Finishing removes the list from the back stack, so leaving the logging screen does not
        // return here.
        finish();
    }
}
