/*
 * Lets the user pick one of seven colors by tapping either a radio button or the image beside it,
 * and keeps the choice as an index in indexColor. Inside a TabHostActivity it starts from the
 * parent's polygon color index and writes every click straight back to the parent. Otherwise it
 * starts from the EXTRA_COLOR extra and returns the index as the activity result when OK is
 * pressed. Radio buttons are unchecked and checked by hand, so one button stays checked after each
 * click.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

public class SelectColorActivityWithRadiobuttons extends Activity {
	public static final String EXTRA_COLOR = "com.renveren.mobilemapperfield.COLOR";
	/**
	 * The two ID arrays are parallel: position i in each is the same color, and that position is
	 * the stored index, e.g. 3 is the magenta button and the magenta image.
	 */
	static final int ID_ATTRIBUTE_RADIO_BUTTON[] = { R.id.radioButtonBlue, R.id.radioButtonCyan, R.id.radioButtonGreen, R.id.radioButtonMagenta,
		R.id.radioButtonOrange, R.id.radioButtonRed, R.id.radioButtonYellow };
	static final int ID_ATTRIBUTE_IMAGE[] = { R.id.drawableImageBlue, R.id.drawableImageCyan, R.id.drawableImageGreen, R.id.drawableImageMagenta,
		R.id.drawableImageOrange, R.id.drawableImageRed, R.id.drawableImageYellow };

	/**
	 * -1 means no color chosen, and it is returned as is if OK is pressed before any selection.
	 */
	private int indexColor = -1;
	private Button btnOk = null;
	RadioButton[] radioButton = { null, null, null, null, null, null, null };
	ImageView imageView[] = { null, null, null, null, null, null, null };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_color_radiobutton);

		initView();
		int iNbItem = ID_ATTRIBUTE_RADIO_BUTTON.length;
		for (int i = 0; i < iNbItem; i++) {
			radioButton[i] = (RadioButton) findViewById(ID_ATTRIBUTE_RADIO_BUTTON[i]);
			radioButton[i].setOnClickListener(radioButtonClickListener);
			imageView[i] = (ImageView) findViewById(ID_ATTRIBUTE_IMAGE[i]);
			imageView[i].setOnClickListener(imageClickListener);
		}

		// A tab host parent takes priority over the launching intent's extras.
		if (getParentTabHost() != null) {
			indexColor = getParentTabHost().getIndexColorPolygon();
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Bundle.getInt yields 0 when the key is missing, so an intent with other extras
				// but no color preselects blue.
				indexColor = extras.getInt(EXTRA_COLOR);
			}
		}
		// The range check keeps a stored index of -1, or one past the seven buttons, from indexing
		// the array.
		if (indexColor >= 0 && indexColor < radioButton.length) {
			radioButton[indexColor].setChecked(true);
		}
	}

	View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			// Clearing every button before checking the clicked one leaves one color checked.
			clearAllRadioButtons();
			rb.setChecked(true);
			indexColor = GetIndexColor(rb.getId());
			// In tab mode the parent is updated on each click, so it holds the choice even without
			// OK.
			if (getParentTabHost() != null) {
				getParentTabHost().setIndexColorPolygon(indexColor);
			}
		}
	};

	View.OnClickListener imageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ImageView iv = (ImageView) v;
			indexColor = GetIndexColorClickImage(iv.getId());
			// An unmatched image id has already set indexColor to -1 here, while the buttons keep
			// their previous state.
			if (indexColor >= 0) {
				clearAllRadioButtons();
				((RadioButton) findViewById(ID_ATTRIBUTE_RADIO_BUTTON[indexColor])).setChecked(true);
				if (getParentTabHost() != null) {
					getParentTabHost().setIndexColorPolygon(indexColor);
				}
			}
		}
	};

	void clearAllRadioButtons() {
		int iNbItem = ID_ATTRIBUTE_RADIO_BUTTON.length;
		for (int i = 0; i < iNbItem; i++) {
			radioButton[i].setChecked(false);
		}
	}

	/**
	 * Linear search giving the button's position in ID_ATTRIBUTE_RADIO_BUTTON, or -1 when the id
	 * is not listed.
	 */
	int GetIndexColor(int iIdTheButton) {
		int iNbItem = ID_ATTRIBUTE_RADIO_BUTTON.length;
		for (int i = 0; i < iNbItem; i++) {
			if (iIdTheButton == ID_ATTRIBUTE_RADIO_BUTTON[i]) {
				return i;
			}
		}
		return -1;
	}

	int GetIndexColorClickImage(int iIdTheImage) {
		int iNbItem = ID_ATTRIBUTE_IMAGE.length;
		for (int i = 0; i < iNbItem; i++) {
			if (iIdTheImage == ID_ATTRIBUTE_IMAGE[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null unless the parent is a TabHostActivity; that null is what switches the class to
	 * standalone, result-returning mode.
	 */
	TabHostActivity getParentTabHost() {
		TabHostActivity tabHost = null;
		Activity parent = getParent();
		if (parent instanceof TabHostActivity) {
			tabHost = (TabHostActivity) parent;
		}
		return tabHost;
	}

	public void initView() {
		btnOk = (Button) findViewById(R.id.image_button_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getParentTabHost() != null) {
					// In tab mode no result intent is built; the color already sits in the parent,
					// and the action is set to the text of RESULT_OK.
					getIntent().setAction(Integer.toString(RESULT_OK));
				} else {
					Intent result = new Intent();
					result.putExtra(EXTRA_COLOR, indexColor);
					setResult(RESULT_OK, result);
				}
				finish();
			}
		});
	}
}
