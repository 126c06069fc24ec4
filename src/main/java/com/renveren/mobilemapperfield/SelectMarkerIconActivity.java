/*
 * Shows the point markers from PointMarkers as a single-choice list, each row with its icon, title
 * and a radio button marking the selected position. The start position comes from the EXTRA_INDEX
 * extra. When that index is negative, it falls back to a lookup by EXTRA_NAME, and saved state
 * replaces it after recreation. Tapping a row updates the list, the adapter's own copy of the
 * position and, when the parent is a TabHostActivity, its marker index and path. The adapter is
 * rebuilt in each onStart from the current mSelectedPos.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

public class SelectMarkerIconActivity extends ListActivity {

    public static final String EXTRA_INDEX = "com.renveren.mobilemapperfield.MARKER_INDEX";
    public static final String EXTRA_NAME  = "com.renveren.mobilemapperfield.MARKER_NAME";

    private PointMarkers mMarkers;
    /**
     * Assigned in onStart, not onCreate; the click handler relies on it holding the adapter
     * currently set on the list.
     */
    private Adapter mAdapter;
    /**
     * Position in mMarkers; the adapter keeps its own copy, which must be updated with setSelected
     * whenever this changes.
     */
    private int mSelectedPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_marker_icon);

        mMarkers = new PointMarkers(this);

        Intent intent = getIntent();
        // With no EXTRA_INDEX the default 0 picks the first marker; a negative index asks for a
        // lookup by name instead.
        mSelectedPos = intent.getIntExtra(EXTRA_INDEX, 0);
        if(mSelectedPos < 0) {
            String name = intent.getStringExtra(EXTRA_NAME);
            mSelectedPos = mMarkers.getIndex(name, this);
        }
        // Saved state wins over the intent, so recreation keeps the position last tapped rather
        // than the one passed in.
        if(savedInstanceState != null){
            mSelectedPos = savedInstanceState.getInt(EXTRA_INDEX);
        }
        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // setSelected plus notifyDataSetChanged rebinds rows so each row's radio follows
                // pos; getView paints rebound rows white.
                listView.setItemChecked(pos, true);
                mSelectedPos = pos;
                mAdapter.setSelected(pos);
                mAdapter.notifyDataSetChanged();
                int originalColor = Color.GRAY;
                view.setBackgroundColor(originalColor);
                // The instanceof test is false for a null parent or one of another type, so
                // standalone use only updates the list.
                Activity activity = SelectMarkerIconActivity.this.getParent();
                if(activity instanceof TabHostActivity) {
                    TabHostActivity tabHostActivity = (TabHostActivity)activity;
                    tabHostActivity.setMarkerIconIndex(pos);
                    tabHostActivity.setMarkerIconName(mMarkers.getPath(pos, SelectMarkerIconActivity.this));
                }
            }
        });

        Button btnDone = (Button) findViewById(R.id.button_done);
        if(btnDone != null){
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the launching intent's action to the text of RESULT_OK, "-1", instead
                    // of returning a result.
                    Intent buttonDone = SelectMarkerIconActivity.this.getIntent();
                    buttonDone.setAction(Integer.toString(RESULT_OK));
                    finish();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // The title is saved as well, but onCreate restores only the index.
        savedInstanceState.putInt(EXTRA_INDEX, mSelectedPos);
        savedInstanceState.putString(EXTRA_NAME, mMarkers.getTitle(mSelectedPos, this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAdapter = new Adapter();
        mAdapter.setSelected(mSelectedPos);
        setListAdapter(mAdapter);
        // Scrolls the list to the row at the selected position.
        getListView().setSelection(mSelectedPos);
    }

    private class Adapter extends BaseAdapter {

        /**
         * Mirrors the activity's mSelectedPos so getView can check the matching row's radio; -1
         * leaves every row unchecked.
         */
        private int mSelectedPos = -1;

        public void setSelected(int pos){
            mSelectedPos = pos;
        }

        @Override
        public int getCount() {
            // The row count, and the content of row p, come straight from mMarkers.
            return mMarkers.getCount();
        }

        @Override
        public Object getItem(int pos) {
            // getItem returns null and every id is 0; the click handler works from positions, so
            // neither is read.
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = SelectMarkerIconActivity.this;
            // Recycled rows are reused as given, so every field below is set on each call to
            // replace values left by an earlier position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_marker_icon_item, null);
            }

            Drawable drawable = mMarkers.getDrawable(position, context);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.marker_icon);
            if(imageView != null) {
                imageView.setImageDrawable(drawable);
            }

            String title = mMarkers.getTitle(position, context);
            TextView textView = (TextView) convertView.findViewById(R.id.marker_title);
            if(textView != null) {
                textView.setText(title);
            }

            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.icon_selected);
            if(radioButton != null) {
                radioButton.setChecked(position == mSelectedPos);
            }
            // Resets any gray left on a recycled row by the click handler.
            int originalColor = Color.WHITE;
            convertView.setBackgroundColor(originalColor);

            return convertView;
        }

    }
}
