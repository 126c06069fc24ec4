/*
 * Tab content that lets the user choose a fill pattern, solid or transparent, stored as index 0 or
 * 1 in the parent TabHostActivity's fill type. Radio buttons and preview images are paired by
 * position in the two id arrays. Clicking either one selects that index, unchecks the other
 * buttons and writes the index to the parent. The starting selection is read from the parent in
 * onCreate, and the OK button closes the screen.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

public class SelectBrushPattern extends Activity {

    /**
     * Order defines the fill index, position 0 solid and 1 transparent; ID_ATTRIBUTE_IMAGE must
     * use the same order.
     */
    static final int[] ID_ATTRIBUTE_RADIO_BUTTON = {
            R.id.radioButtonSolid,
            R.id.radioButtonTransparent
    };

    static final int[] ID_ATTRIBUTE_IMAGE = {
            R.id.drawableImageSolid,
            R.id.drawableImageTransparent
    };

    /**
     * View references filled in onCreate at the same positions as the id arrays.
     */
    RadioButton[] radioButton = {
            null,
            null
    };

    ImageView[] imageView = {
            null,
            null
    };

    public static final String  EXTRA_BRUSH = "com.renveren.mobilemapperfield.BRUSH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_brush_pattern);

        findViewById(R.id.image_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int CANCEL_CLOSE = -1;
                // Marks the launch intent's action with "-1" before closing; each click already
                // writes the fill type to the parent, so nothing else is saved here.
                getIntent().setAction(Integer.toString(CANCEL_CLOSE));
                finish();
            }
        });
        // Bind radio buttons and pattern images and attach their click listeners
        final int countTextViews = ID_ATTRIBUTE_RADIO_BUTTON.length;

        // The listener fields are initialised when the object is built, before onCreate runs, so
        // they are already set here.
        for (int i = 0; i < countTextViews; i++) {
            radioButton[i] = (RadioButton) findViewById(ID_ATTRIBUTE_RADIO_BUTTON[i]);
            radioButton[i].setOnClickListener(radioButtonClickListener);
            imageView[i] = (ImageView) findViewById(ID_ATTRIBUTE_IMAGE[i]);
            imageView[i].setOnClickListener(imageClickListener);
        }

        // Assumes the host is a TabHostActivity; a fill type outside 0 and 1 leaves every button
        // unchecked.
        int indexBrush = getParentTabHost().getFillType();
        if (indexBrush >= 0 && indexBrush < radioButton.length){
            radioButton[indexBrush].setChecked(true);
        }
    }

    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView image = (ImageView) v;
            // -1 for an image not in ID_ATTRIBUTE_IMAGE, which leaves the selection unchanged.
            int indexBrushClickImage = getIndexBrushClickImage(image.getId());
            if (indexBrushClickImage >= 0){
                clearAllRadioButtons();
                RadioButton radioButton = (RadioButton) findViewById(ID_ATTRIBUTE_RADIO_BUTTON[indexBrushClickImage]);
                radioButton.setChecked(true);
                if (getParentTabHost() != null){
                    getParentTabHost().setFillType(indexBrushClickImage);
                }
            }
        }
    };

    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton radioButton = (RadioButton) v;

            // Buttons are unchecked by hand so that only one stays checked, whatever container
            // they sit in.
            clearAllRadioButtons();
            radioButton.setChecked(true);
            // Always 0 or 1 here, since this listener is attached only to the buttons from
            // ID_ATTRIBUTE_RADIO_BUTTON.
            int indexBrush =  getIndexBrush(radioButton.getId());

            getParentTabHost().setFillType(indexBrush);
        }
    };

    void clearAllRadioButtons() {
        final int countTextViews = ID_ATTRIBUTE_RADIO_BUTTON.length;
        for (int i = 0; i < countTextViews; i++) {
            radioButton[i].setChecked(false);
        }
    }

    /**
     * Linear lookup of a view id's position, -1 if absent; getIndexBrushClickImage does the same
     * for the images.
     */
    int getIndexBrush(int id) {
        final int countTextViews = ID_ATTRIBUTE_RADIO_BUTTON.length;
        for (int i = 0; i < countTextViews; i++) {
            if (id == ID_ATTRIBUTE_RADIO_BUTTON[i]){
                return i;
            }
        }
        return -1;
    }

    int getIndexBrushClickImage(int id) {
        final int countTextViews = ID_ATTRIBUTE_IMAGE.length;
        for (int i = 0; i < countTextViews; i++) {
            if (id == ID_ATTRIBUTE_IMAGE[i]){
                return i;
            }
        }
        return -1;
    }

    /**
     * Throws ClassCastException if the parent is another kind of activity, and returns null when
     * there is no parent.
     */
    TabHostActivity getParentTabHost(){
        return (TabHostActivity) getParent();
    }
}
