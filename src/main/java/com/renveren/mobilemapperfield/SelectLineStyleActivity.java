/*
 * Lets the user pick one of four line styles from radio buttons or their matching images, using
 * two parallel id tables where position i in each is the same style. The choice is read and
 * written only through the parent TabHostActivity: the start index comes from getLineStyleIndex,
 * and each tap calls setLineStyleIndex. The activity therefore expects to be embedded in that
 * host. OK only sets the launching intent's action and finishes, returning no result data.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

public class SelectLineStyleActivity extends Activity {

    public static final String EXTRA_LINE_STYLE = "com.renveren.mobilemapperfield.EXTRA_LINE_STYLE";

    /**
     * Entry order defines the style index shared with the tab host; keep it aligned with
     * ID_ATTRIBUTE_IMAGE and with the four slots of the arrays below.
     */
    static final int [] ID_ATTRIBUTE_RADIO_BUTTON =
            {
                    R.id.radioButtonSolidThin,
                    R.id.radioButtonSolidMedium,
                    R.id.radioButtonSolidThick,
                    R.id.radioButtonDashThin
            };

    static final int [] ID_ATTRIBUTE_IMAGE =
            {
                    R.id.drawableImageSolidThin,
                    R.id.drawableImageSolidMedium,
                    R.id.drawableImageSolidThick,
                    R.id.drawableImageDashThin
            };

    protected Button btnOk = null;

    RadioButton [] radioButton =
            { null, null, null, null, };
    ImageView [] imageView =
            { null, null, null, null, };

    View.OnClickListener radioButtonClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton radioButton = (RadioButton) v;
                    clearAllRadioButtons();
                    radioButton.setChecked(true);
                    // Attached only to the four buttons, so the index here is 0 to 3.
                    int lineStyleIndex = getIndex(radioButton.getId());
                    getParentTabHost().setLineStyleIndex(lineStyleIndex);
                }
            };

    View.OnClickListener imageClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) v;
                    int lineStyleIndex = getIndexByImage(imageView.getId());

                    // An image id outside the table yields -1 and is ignored, keeping the lookup
                    // into ID_ATTRIBUTE_RADIO_BUTTON in range.
                    if (0 <= lineStyleIndex) {
                        clearAllRadioButtons();
                        RadioButton radioButton = (RadioButton)
                                findViewById(ID_ATTRIBUTE_RADIO_BUTTON[lineStyleIndex]);
                        radioButton.setChecked(true);
                        TabHostActivity tabHostActivity = getParentTabHost();
                        if (tabHostActivity != null) {
                            tabHostActivity.setLineStyleIndex(lineStyleIndex);
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_style);
        View imageButtonOk = findViewById(R.id.image_button_ok);

        imageButtonOk.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action becomes the text of RESULT_OK, "-1"; the style itself was
                        // already sent to the host on each tap.
                        Intent buttonDone = SelectLineStyleActivity.this.getIntent();
                        buttonDone.setAction(Integer.toString(RESULT_OK));
                        finish();
                    }
                });


        // Fills the view arrays before the initial selection below indexes them.
        int length = ID_ATTRIBUTE_RADIO_BUTTON.length;
        for (int i = 0; i < length; i++) {
            radioButton[i] = (RadioButton) findViewById(ID_ATTRIBUTE_RADIO_BUTTON[i]);
            radioButton[i].setOnClickListener(radioButtonClickListener);
            imageView[i] = (ImageView) findViewById(ID_ATTRIBUTE_IMAGE[i]);
            imageView[i].setOnClickListener(imageClickListener);
        }

        TabHostActivity tabHostActivity = getParentTabHost();
        // Requires a TabHostActivity parent. The returned index is range-checked next, so -1 or
        // anything over 3 leaves all buttons unchecked.
        int lineStyleIndex = tabHostActivity.getLineStyleIndex();

        if (0 <= lineStyleIndex && lineStyleIndex < radioButton.length) {
            radioButton[lineStyleIndex].setChecked(true);
        }
    }

    /**
     * Unchecks all four; each caller then checks exactly one, so only one stays checked.
     */
    void clearAllRadioButtons() {
        int length = ID_ATTRIBUTE_RADIO_BUTTON.length;
        for (int i = 0; i < length; i++) {
            radioButton[i].setChecked(false);

        }
    }

    /**
     * Returns the position of the id in the button table, or -1 if absent; getIndexByImage does
     * the same for the image table.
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

    TabHostActivity getParentTabHost()
    {
        // Plain cast: returns null when there is no parent and throws ClassCastException when the
        // parent is another activity type.
        return (TabHostActivity)getParent();
    }
}
