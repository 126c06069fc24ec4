/*
 * Scale page whose seek bar picks a minimum display scale from a fixed table of 22 map scales,
 * from 1:500000000 at position 0 to 1:200 at position 21. Each position change updates the label
 * and, when the page is hosted in a TabHostActivity, reports the position itself, not the scale
 * number, through setMinViewScaleLevel. The starting position comes from the LAYER_SCALE_LEVEL
 * extra and defaults to 0.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Locale;

public class LayerPreferencePageScale extends Activity {
    public final static String EXTRA_SCALE_LEVEL = "com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL";
    final private static int[] SCALES = {500000000, 250000000, 150000000, 70000000, 35000000, 15000000, 10000000, 4000000, 2000000, 1000000, 500000, 250000, 150000, 70000, 35000, 15000, 8000, 4000, 2000, 1000, 500, 200};
    TextView mText;
    SeekBar mSeekBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layer_preference_scale);

        mText = findViewById(R.id.scale_level);
        mSeekBar = findViewById(R.id.seek_bar);
        // The maximum is 21, so every progress value the bar can report is a valid SCALES index.
        mSeekBar.setMax(SCALES.length - 1); // index of the last scale level on trackbar

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 9 shows "1:1000000"; Locale.ENGLISH keeps ASCII digits in the
                // label.
                mText.setText(String.format(Locale.ENGLISH, "1:%d", SCALES[progress]));
                Activity parent = getParent();
                if(parent instanceof TabHostActivity)
                    ((TabHostActivity)parent).setMinViewScaleLevel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Intent intent = getIntent();
        int selectedLevel = 0;
        if (intent != null && intent.hasExtra(EXTRA_SCALE_LEVEL))
            selectedLevel = intent.getIntExtra(EXTRA_SCALE_LEVEL, 0);

        // SeekBar clamps the value to 0..max, so reading getProgress back below keeps the table
        // lookup in range even for an out-of-range extra. The label is set explicitly because
        // setProgress does not call the listener when the value is unchanged, as with the default
        // 0.
        mSeekBar.setProgress(selectedLevel);
        mText.setText(String.format(Locale.ENGLISH, "1:%d", SCALES[mSeekBar.getProgress()]));

        Button button = findViewById(R.id.button_done);
        // The done button is optional in the layout; without it the page has no close button of
        // its own.
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getIntent().setAction(Integer.toString(RESULT_OK));
                    finish();
                }
            });
        }
    }
}
