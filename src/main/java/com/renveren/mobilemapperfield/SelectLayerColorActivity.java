/*
 * Lets the user pick one of seven layer colors, kept as an index into two parallel tables of
 * radio-button and image ids, so that entry i in each means the same color. Tapping a button or
 * its image clears all buttons, checks the matching one and stores the index in mColorIndex.
 * Inside a TabHostActivity, each tap is sent to that parent at once and the start value comes from
 * it. Standalone, the start value comes from the EXTRA_COLOR extra, and OK returns the index in a
 * result intent under the same key.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

public class SelectLayerColorActivity extends Activity {

    public static final String EXTRA_COLOR = "com.renveren.mobilemapperfield.COLOR";

    /**
     * Order matters: position i here must name the same color as position i in ID_ATTRIBUTE_IMAGE,
     * and both tables must match the seven slots of radioButton and imageView.
     */
    static final int [] ID_ATTRIBUTE_RADIO_BUTTON =
            {
                    R.id.radioButtonBlue,
                    R.id.radioButtonCyan,
                    R.id.radioButtonGreen,
                    R.id.radioButtonMagenta,
                    R.id.radioButtonOrange,
                    R.id.radioButtonRed,
                    R.id.radioButtonYellow
            };

    static final int [] ID_ATTRIBUTE_IMAGE =
            {
            R.id.drawableImageBlue,
            R.id.drawableImageCyan,
            R.id.drawableImageGreen,
            R.id.drawableImageMagenta,
            R.id.drawableImageOrange,
            R.id.drawableImageRed,
            R.id.drawableImageYellow
            };
    /**
     * -1 means no color is chosen; it stays -1 when there is no tab host and the launching intent
     * carries no extras.
     */
    private int mColorIndex = -1;


    RadioButton [] radioButton =
            { null, null, null, null, null, null, null, };
    ImageView [] imageView =
            { null, null, null, null, null, null, null, };

    View.OnClickListener radioButtonClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // This listener is attached only to the seven buttons in onCreate, so getIndex
                    // below finds a match from 0 to 6.
                    RadioButton radioButton = (RadioButton) v;
                    // Clearing every button before checking this one leaves exactly one checked,
                    // whatever was checked before.
                    clearAllRadioButtons();
                    radioButton.setChecked(true);
                    mColorIndex = getIndex(radioButton.getId());
                    if(getParentTabHost() != null) {
                        getParentTabHost().setColorIndex(mColorIndex);
                    }
                }
            };

    View.OnClickListener imageClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageView imageView = (ImageView) v;
                    mColorIndex = getIndexByImage(imageView.getId());

                    // mColorIndex is assigned before this test, so an unknown image id leaves it
                    // at -1; the test keeps the array lookup below in range.
                    if(0 <= mColorIndex )
                    {
                        clearAllRadioButtons();
                        RadioButton radioButton = (RadioButton)
                                findViewById(ID_ATTRIBUTE_RADIO_BUTTON[mColorIndex]);
                        radioButton.setChecked(true);

                        if(getParentTabHost() != null) {
                            getParentTabHost().setColorIndex(mColorIndex);
                        }
                    }

                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_layer_color);

        View imageButtonOk = findViewById(R.id.image_button_ok);
        imageButtonOk.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inside a tab host the color was already sent on each tap, so OK only
                        // sets the launching intent's action to the text of RESULT_OK, "-1".
                        // Standalone, the index goes back through setResult.
                        if(getParentTabHost() != null) {
                            Intent buttonDone = SelectLayerColorActivity.this.getIntent();
                            buttonDone.setAction(Integer.toString(RESULT_OK));
                        }else {
                            Intent data = new Intent();
                            data.putExtra(EXTRA_COLOR, mColorIndex);
                            setResult(RESULT_OK, data);
                        }
                        finish();
                    }
                });


        // Must run before the initial check below, which indexes radioButton and would otherwise
        // hit null entries; it also wires the button and image at each index to the shared
        // listeners.
        int length = ID_ATTRIBUTE_RADIO_BUTTON.length;
        for(int i = 0; i < length; i++) {
            radioButton[i] = (RadioButton) findViewById(ID_ATTRIBUTE_RADIO_BUTTON[i]);
            radioButton[i].setOnClickListener(radioButtonClickListener);
            imageView[i] = (ImageView) findViewById(ID_ATTRIBUTE_IMAGE[i]);
            imageView[i].setOnClickListener(imageClickListener);
        }

        if(getParentTabHost() != null) {
            mColorIndex = getParentTabHost().getColorIndex();
        }else {
            // Bundle.getInt returns 0 when EXTRA_COLOR is absent, so a bundle without the key
            // selects the first color, while no bundle at all leaves -1.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mColorIndex = extras.getInt(EXTRA_COLOR);
            }
        }

        // Guards both -1 and any out-of-range index from the parent or the extra; for example, 9
        // checks nothing.
        if(0 <= mColorIndex && mColorIndex < radioButton.length) {
            radioButton[mColorIndex].setChecked(true);
        }
    }

    /**
     * Relies on onCreate having filled radioButton; callers check one button right after.
     */
    void clearAllRadioButtons()
    {
        int length = ID_ATTRIBUTE_RADIO_BUTTON.length;
        for(int i = 0; i < length; i++) {
            radioButton[i].setChecked(false);

        }
    }

    /**
     * Linear search of the seven button ids; returns the position, or -1 when the id is not a
     * color button. getIndexByImage does the same over the image table.
     */
    int getIndex(int id) {

        int length = ID_ATTRIBUTE_RADIO_BUTTON.length;
        for (int i = 0; i < length; i++) {
            if (id == ID_ATTRIBUTE_RADIO_BUTTON[i]) {
                return i;
            }
        }
        return -1;
    }

    int getIndexByImage(int view) {

        int length = ID_ATTRIBUTE_IMAGE.length;
        for (int i = 0; i < length; i++) {
            if (view == ID_ATTRIBUTE_IMAGE[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getParent() is null for a standalone activity, and casting null gives null. A parent of
     * another type throws ClassCastException, which is also turned into null, so callers need only
     * a null check.
     */
    TabHostActivity getParentTabHost() {
        Activity parentActivity = getParent();
        try {
            TabHostActivity parentTabHost = (TabHostActivity)parentActivity;
            return parentTabHost;
        } catch (ClassCastException ex) {
            return null;
        }
    }
}
