/*
 * Lets the user pick a line color from seven choices, by radio button or by the matching image,
 * for a parent TabHostActivity. The parent is the only store of the choice: onCreate reads the
 * initial index from getIndexColorLine, and each click writes the new index back through
 * setIndexColorLine. The OK button then only tags the intent's action and finishes, with no result
 * extra. Buttons are unchecked and checked by hand so one stays checked.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

public class SelectLineColorActivity extends Activity {
	public static final String EXTRA_LINE_COLOR = "com.renveren.mobilemapperfield.COLOR";
	/**
	 * Parallel arrays: position i in each names the same color, and that position is the index
	 * stored in the parent.
	 */
	static final int ID_ATTRIBUTE_RADIO_BUTTON[] = { R.id.radioButtonBlue, R.id.radioButtonCyan, R.id.radioButtonGreen, R.id.radioButtonMagenta,
		R.id.radioButtonOrange, R.id.radioButtonRed, R.id.radioButtonYellow };
	static final int ID_ATTRIBUTE_IMAGE[] = { R.id.drawableImageBlue, R.id.drawableImageCyan, R.id.drawableImageGreen, R.id.drawableImageMagenta,
		R.id.drawableImageOrange, R.id.drawableImageRed, R.id.drawableImageYellow };

	private int geometryType = -1;
	private int indexStyle = -1;
	private Button btnOk = null;
	RadioButton[] radioButton = { null, null, null, null, null, null, null };
	ImageView imageView[] = { null, null, null, null, null, null, null };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_color_line);

		initView();
		int iNbItem = ID_ATTRIBUTE_RADIO_BUTTON.length;
		for (int i = 0; i < iNbItem; i++) {
			radioButton[i] = (RadioButton) findViewById(ID_ATTRIBUTE_RADIO_BUTTON[i]);
			radioButton[i].setOnClickListener(radioButtonClickListener);
			imageView[i] = (ImageView) findViewById(ID_ATTRIBUTE_IMAGE[i]);
			imageView[i].setOnClickListener(imageClickListener);
		}

		// The initial check comes from the parent; an index outside 0 to 6, such as -1, leaves
		// every button unchecked.
		int indexColorLine = getParentTabHost().getIndexColorLine();
		if (indexColorLine >= 0 && indexColorLine < radioButton.length) {
			radioButton[indexColorLine].setChecked(true);
		}
	}

	View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			clearAllRadioButtons();
			rb.setChecked(true);
			// The index lives only in this local and the parent; this class keeps no copy of the
			// chosen line color.
			int indexColor = GetIndexColor(rb.getId());
			getParentTabHost().setIndexColorLine(indexColor);
		}
	};

	View.OnClickListener imageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ImageView iv = (ImageView) v;
			int indexColor = GetIndexColorClickImage(iv.getId());
			// An image id not found in ID_ATTRIBUTE_IMAGE gives -1, and the click then changes
			// nothing.
			if (indexColor >= 0) {
				clearAllRadioButtons();
				((RadioButton) findViewById(ID_ATTRIBUTE_RADIO_BUTTON[indexColor])).setChecked(true);
				if (getParentTabHost() != null) {
					getParentTabHost().setIndexColorLine(indexColor);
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
	 * Linear search returning the button's position, or -1 for an id not listed.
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

	TabHostActivity getParentTabHost() {
		TabHostActivity tabHost = null;
		Activity parent = getParent();
		// The cast expects the parent to be a TabHostActivity; a missing parent yields null, which
		// onCreate and the radio listener dereference without a check.
		tabHost = (TabHostActivity) parent;
		return tabHost;
	}

	public void initView() {
		btnOk = (Button) findViewById(R.id.image_button_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No color is attached here because every click has already stored it in the
				// parent.
				getIntent().setAction(Integer.toString(RESULT_OK));
				finish();
			}
		});
	}
}
