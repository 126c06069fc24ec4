/*
 * Builds a scrollable form of entry widgets for the attributes of one layer of a job opened
 * through GisData, copies values between those widgets and a feature, and keeps date and picture
 * entries across activity recreation. createAttributeView must run first: it reads the job name
 * and layer index from the launching intent, sets mLayer, and fills mAttributeViewArray with one
 * value-holding view per attribute index, which every later method reads. The date and camera
 * buttons carry their attribute index in their view id and store it in mDateAttributeIndex or
 * mPictureAttributeIndex. onDateSet and onActivityResult then write their result into that slot.
 * Menu spinners report selections here so that a submenu spinner directly after a menu can be
 * refilled to match it.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the date-picker listener so a picked date lands in the attribute whose button opened
 * the picker, and the spinner item listener so choosing a menu item can refill the submenu spinner
 * that follows it.
 */
public class EditAttributesActivity extends FragmentActivity implements DatePickerFragment.Listener, AdapterView.OnItemSelectedListener
{
   private static final String TAG = "EditAttributesActivity";
   public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";
   public static final String EXTRA_LAYER_INDEX = "com.renveren.mobilemapperfield.LAYER_INDEX";
   /**
    * Request code passed to startActivityForResult for the camera, and matched again in
    * onActivityResult.
    */
   private static final int REQUEST_IMAGE_CAPTURE = 100;
   /**
    * Bundle keys for the pending picture slot, file name and date slot, so a result that arrives
    * after recreation still reaches the right attribute.
    */
   private static final String KEY_PICTURE_ATTRIBUTE_INDEX = "picture_attribute_index";
   private static final String KEY_PICTURE_FILE_NAME = "picture_file_name";
   private static final String KEY_DATE_ATTRIBUTE_INDEX = "date_attribute_index";
   /**
    * Boolean attribute i gets a Yes button with id 2000 + 2i and a No button with id 2001 + 2i.
    * For example, attribute 3 uses 2006 and 2007, so every Yes id is even and every No id is odd.
    */
   private static final int ID_FIRST_RADIO_BUTTON = 2000;
   /**
    * Prefix for the saved date text, keyed by attribute index, for example "date4" for attribute
    * 4.
    */
   private static final String DATE = "date";
   /**
    * isPredefinedAttribute compares attribute names against these resource strings. Text, integer
    * and decimal attributes with a matching name get a plain TextView instead of an EditText, and
    * getAttributeValues does not write them back.
    */
   private static int[] predefinedAttributeNameIds = new int[] { // names of attributes that should be read-only
         R.string.time,
         R.string.satellites,
         R.string.pdop,
         R.string.status,
         R.string.hrms,
         R.string.vrms,
         R.string.length,
         R.string.area,
         R.string.perimeter
   };

   protected String mJobName;
   protected int mLayerIndex;

   /**
    * Remembers the initializeValues flag from createAttributeView. When it is false, menu and
    * submenu spinners carry an extra blank first item, so setAttributeValues shifts selections by
    * one and onItemSelected adds the blank to rebuilt submenus.
    */
   private boolean mInitializeValues;
   /**
    * One slot per attribute index. The slot is null for hidden attributes and unknown types.
    * Otherwise it holds the view that carries the value: an EditText, a TextView, a RadioGroup or
    * a Spinner. For date and picture rows it is the TextView, not the whole row.
    */
   protected View[] mAttributeViewArray;
   protected GisData mGisData;
   protected GisData.GisLayer mLayer;
   /**
    * Set when a date button is clicked and read by onDateSet to find the TextView that receives
    * the picked date.
    */
   private int mDateAttributeIndex;
   /**
    * Set when the camera button is clicked and read by onActivityResult. The file name is set by
    * getOutputPictureFileUri just before the camera starts.
    */
   private int mPictureAttributeIndex;
   private String mPictureFileName;
   /**
    * Kept so that createAttributeView, which runs after onCreate, can restore date and picture
    * text from the saved state.
    */
   private Bundle mSavedInstanceState;
   /**
    * Unit converters used by setAttributeValues to show stored meters and square meters in the
    * units chosen in preferences.
    */
   protected LinearUnits mLinearUnits = null;
   protected AreaUnits mAreaUnits = null;
   /**
    * Set true when setAttributeValues installs a submenu list and selection. The next
    * onItemSelected for the parent menu sees it, skips rebuilding the submenu (which would discard
    * that selection), and clears it.
    */
   private boolean isSetSubmenuItem = false;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      if (savedInstanceState != null)
      {
         // Restored here so that camera and date results delivered after recreation go to the slot
         // that was active before.
         mPictureAttributeIndex = savedInstanceState.getInt(KEY_PICTURE_ATTRIBUTE_INDEX);
         mPictureFileName = savedInstanceState.getString(KEY_PICTURE_FILE_NAME);
         mDateAttributeIndex = savedInstanceState.getInt(KEY_DATE_ATTRIBUTE_INDEX);
      }

      mSavedInstanceState = savedInstanceState;

      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      // Unit preferences are stored as strings and parsed here, defaulting to 0. A stored value
      // that is not an integer throws NumberFormatException.
      int linearUnits = Integer.parseInt(preferences.getString("l_units", "0"));
      mLinearUnits = new LinearUnits(this);
      mLinearUnits.set(linearUnits);
      int areaUnits = Integer.parseInt(preferences.getString("sq_units", "0"));
      mAreaUnits = new AreaUnits(this);
      mAreaUnits.set(areaUnits);

      // Starts with no pending submenu selection, so the first menu selection rebuilds its submenu
      // normally.
      isSetSubmenuItem = false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.edit_attributes, menu);
      return true;
   }

   /**
    * Returns the form as a ScrollView, or null when the intent has no job name, the job does not
    * open, or the layer index is out of range; in that case mLayer and mAttributeViewArray keep
    * their previous values. showMandatory adds " *" to mandatory labels plus a footer note.
    * initializeValues prefills dates with today, checks Yes, and leaves out the blank menu item.
    */
   protected View createAttributeView(boolean showMandatory, boolean initializeValues)
   {
      boolean atLeastOneMandatory = false;

      mInitializeValues = initializeValues;
      ScrollView scrollView = new ScrollView(this);

      // setPadding takes raw pixels, so this is 16 px on every screen density.
      int padding = 16;
      scrollView.setPadding(padding, 0, padding, padding);

      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      scrollView.addView(layout);

      Intent intent = getIntent();
      mJobName = intent.getStringExtra(EXTRA_JOB_NAME);
      // Without the extra, the first layer is used.
      mLayerIndex = intent.getIntExtra(EXTRA_LAYER_INDEX, 0);

      if (mJobName != null)
         mGisData = GisData.open(mJobName, this);

      if ((mGisData != null) && (mLayerIndex < mGisData.getLayerCount()))
      {
         TextView view;
         TextView textView;
         LinearLayout linearLayout;
         Button button;
         boolean isMandatory;
         RadioGroup radioGroup;
         RadioButton radioButton;
         Spinner spinner;
         ArrayAdapter<String> adapter;
         String[] menuItems;

         // Each widget built with id++ gets the next id, starting at 1000. onItemSelected relies
         // on these ids to match a spinner to its slot.
         int id = 1000; // start view id's at 1000
         mLayer = mGisData.getLayer(mLayerIndex);
         setTitle(mLayer.getName());

         int attributeCount = mLayer.getAttributeCount();
         mAttributeViewArray = new View[attributeCount];

         for (int attributeIndex = 0; attributeIndex < attributeCount; ++attributeIndex)
         {
            // A true result leaves the slot null and adds neither a label nor a widget for that
            // attribute.
            if(this.isHiddenAttribute(mLayer.getAttributeName(attributeIndex), mLayer.getAttributeType(attributeIndex)))
            {
               mAttributeViewArray[attributeIndex] = null;
            } else {
               view = new TextView(this);
               view.setPadding(0, padding, 0, 0);
               // The asterisk appears only when the caller asked for it and the layer marks the
               // attribute mandatory, and either case sets the flag that adds the footer note.
               isMandatory = (showMandatory && mLayer.isAttributeMandatory(attributeIndex));
               atLeastOneMandatory |= isMandatory;
               view.setText(mLayer.getAttributeName(attributeIndex) + (isMandatory ? " *" : ""));
               layout.addView(view);

               // Pre-cleared so that a type handled by the default branch ends with a null slot.
               mAttributeViewArray[attributeIndex] = null;

               switch (mLayer.getAttributeType(attributeIndex)) {
                  case 1: // text
                     // Predefined names get a read-only TextView that only setAttributeValues
                     // fills.
                     if (isPredefinedAttribute(mLayer.getAttributeName(attributeIndex))) {
                        textView = new TextView(this);
                        textView.setId(id++);
                        textView.setTextSize(18);
                        view = textView;
                     } else {
                        final EditText editText = new EditText(this);
                        editText.setId(id++);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        // Clears any error indicator on the field as soon as it holds at least one
                        // character again.
                        editText.addTextChangedListener(new TextWatcher() {
                           @Override
                           public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                           }

                           @Override
                           public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                           }

                           @Override
                           public void afterTextChanged(Editable editable) {
                              if (editText.getText().length() > 0) {
                                 editText.setError(null);
                              }
                           }
                        });

                        view = editText;
                     }

                     mAttributeViewArray[attributeIndex] = view;
                     layout.addView(view);
                     break;

                  case 2: // integer
                  case 3: // decimal
                     if (isPredefinedAttribute(mLayer.getAttributeName(attributeIndex))) {
                        textView = new TextView(this);
                        textView.setId(id++);
                        textView.setTextSize(18);
                        view = textView;
                     } else {
                        EditText editText = new EditText(this);
                        editText.setId(id++);
                        // Decimal fields let the keyboard offer a sign and a decimal point.
                        // Integer fields request plain digits only.
                        editText.setInputType(mLayer.getAttributeType(attributeIndex) == 3 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER);
                        if (mLayer.getAttributeType(attributeIndex) == 2) {
                           // Builds the text the edit would produce and rejects the edit, by
                           // returning "", if that text does not parse as an int. Returning null
                           // accepts it. For example, "12" plus a typed "3" gives "123" and is
                           // kept, while any edit that goes past 2147483647 fails to parse and is
                           // dropped.
                           InputFilter integerFilter = new InputFilter() {
                              @Override
                              public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                 try {
                                    Integer.parseInt(new StringBuilder(dest.toString()).replace(dstart, dend, source.toString()).toString());
                                 } catch (NumberFormatException nfe) {
                                    Log.d("EditAttribute", nfe.toString());
                                    return "";
                                 }
                                 return null;
                              }
                           };
                           // setFilters replaces the field's whole filter list with this single
                           // filter.
                           editText.setFilters(new InputFilter[] {integerFilter});
                        } else if (mLayer.getAttributeType(attributeIndex) == 3) {
                           InputFilter decimalFilter = new InputFilter() {
                              @Override
                              public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                 try {
                                    String decimalText = new StringBuilder(dest.toString()).replace(dstart, dend, source.toString()).toString();
                                    // "-", "-." and "." cannot parse yet but are accepted so the
                                    // user can go on to type values such as "-.5".
                                    if (decimalText.matches("-\\.?|\\."))
                                       return null;
                                    Double.parseDouble(decimalText);
                                 } catch (NumberFormatException nfe) {
                                    Log.d("EditAttribute", nfe.toString());
                                    return "";
                                 }
                                 return null;
                              }
                           };
                           editText.setFilters(new InputFilter[]{decimalFilter});
                        }
                        view = editText;
                     }

                     // save for initialization
                     mAttributeViewArray[attributeIndex] = view;
                     layout.addView(view);
                     break;

                  case 4: // date
                     linearLayout = new LinearLayout(this);
                     linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                     // Width 0 with weight 1 lets the date text take all the width the button
                     // leaves.
                     LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                     textView = new TextView(this);
                     textView.setId(id++);
                     textView.setTextSize(18);
                     // Restored text wins. Otherwise today's date is shown in the default-locale
                     // date format when initializing, and the text stays blank when not.
                     if (mSavedInstanceState != null)
                     {
                        textView.setText(mSavedInstanceState.getString(DATE + attributeIndex));
                     }
                     else if (initializeValues)
                     {
                        DateFormat dateFormat = DateFormat.getDateInstance();
                        Date date = new Date();
                        textView.setText(dateFormat.format(date));
                     }

                     linearLayout.addView(textView, params);

                     button = new Button(this);
                     // Attribute 0 gets id 1, so the click handler recovers the index without
                     // capturing a variable.
                     button.setId(attributeIndex + 1); // cheat and use attribute index + 1 for the button id
                     button.setText(R.string.set_date);
                     button.setOnClickListener(new View.OnClickListener()
                     {
                        @Override
                        public void onClick(View view)
                        {
                           // Records which slot onDateSet must fill once the picker returns.
                           mDateAttributeIndex = view.getId() - 1; // subtract 1 to get attribute index

                           DatePickerFragment newFragment = new DatePickerFragment();

                           DateFormat dateFormat = DateFormat.getDateInstance();
                           try
                           {
                              // Presets the picker to the date already shown. Blank or unparseable
                              // text is only logged, and the picker opens with its own default.
                              Date date = dateFormat.parse(((TextView) mAttributeViewArray[mDateAttributeIndex]).getText().toString());
                              newFragment.setDate(date);
                           }
                           catch (ParseException e)
                           {
                              Log.d(TAG, e.toString());
                           }
                           newFragment.show(getFragmentManager(), "datePicker");
                        }
                     });
                     linearLayout.addView(button);

                     // The slot holds the TextView, so onDateSet, getAttributeValues and
                     // onSaveInstanceState read and write the date text directly.
                     mAttributeViewArray[attributeIndex] = textView;
                     layout.addView(linearLayout);
                     break;

                  case 5: // boolean
                     radioGroup = new RadioGroup(this);
                     radioGroup.setOrientation(LinearLayout.HORIZONTAL);

                     radioButton = new RadioButton(this);
                     int radioId = ID_FIRST_RADIO_BUTTON + 2 * attributeIndex; // add 2 to use a pair of id's
                     radioButton.setId(radioId);
                     radioButton.setText(getString(R.string.yes) + "     ");
                     radioGroup.addView(radioButton);

                     radioButton = new RadioButton(this);
                     radioButton.setId(radioId + 1);
                     radioButton.setText(getString(R.string.no));
                     radioGroup.addView(radioButton);

                     // Without initialization neither button is checked, so
                     // getCheckedRadioButtonId returns -1 until the user chooses one.
                     if (initializeValues)
                        radioGroup.check(radioId);

                     mAttributeViewArray[attributeIndex] = radioGroup;
                     layout.addView(radioGroup);
                     break;

                  case 6: // menu
                  case 8: // submenu
                     spinner = new Spinner(this);
                     spinner.setId(id++);
                     spinner.setOnItemSelectedListener(this);

                     // A submenu takes the attribute just before it as its parent menu and starts
                     // with the submenu items listed for that menu's first item.
                     if (mLayer.getAttributeType(attributeIndex) == 8) {
                        String selectedMenuName = mLayer.getAttributeName(attributeIndex - 1);
                        menuItems = mLayer.getAttributeMenuItems(selectedMenuName);
                        menuItems = mLayer.getAttributeSubmenuItems(mLayer.getAttributeName(attributeIndex), menuItems[0]);
                     } else {
                        menuItems = mLayer.getAttributeMenuItems(mLayer.getAttributeName(attributeIndex));
                     }

                     // A missing list becomes a single blank entry, so the adapter is never built
                     // from null.
                     if (menuItems == null) {
                        menuItems = new String[]{""};
                     }

                     // For example, items ["A", "B"] become ["", "A", "B"], so no real value
                     // appears selected. setAttributeValues adds one to each matched index to
                     // account for this.
                     if (!initializeValues)
                     {
                        // add a blank menu option, used when not initializing values and the spinner has no default selection
                        String newMenuItems[] = new String[menuItems.length + 1];
                        newMenuItems[0] = "";
                        System.arraycopy(menuItems, 0, newMenuItems, 1, menuItems.length);
                        menuItems = newMenuItems;
                     }

                     adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, menuItems);
                     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                     spinner.setAdapter(adapter);

                     mAttributeViewArray[attributeIndex] = spinner;
                     layout.addView(spinner);
                     break;

                  // Picture row: a TextView with the captured file name, plus a camera button
                  // whose id follows the same index + 1 scheme as the date button.
                  case 7: // picture
                     linearLayout = new LinearLayout(this);
                     linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                     params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                     params.gravity = Gravity.CENTER_VERTICAL;
                     params.setMargins(10, 0, 10, 0);
                     textView = new TextView(this);
                     textView.setId(id++);
                     textView.setTextSize(18);
                     // Picture text is saved under the attribute's name, not an indexed key like
                     // dates.
                     if (mSavedInstanceState != null)
                        textView.setText(mSavedInstanceState.getString(mLayer.getAttributeName(attributeIndex)));
                     linearLayout.addView(textView, params);

                     button = new Button(this);
                     button.setId(attributeIndex + 1); // cheat and use attribute index + 1 for the button id
                     button.setText(R.string.camera);
                     button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                           // Records the target slot before launching the camera.
                           // getOutputPictureFileUri also sets mPictureFileName, which
                           // onActivityResult later shows.
                           mPictureAttributeIndex = view.getId() - 1; // subtract 1 to get attribute index

                           Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                           imageCaptureIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                           imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputPictureFileUri());

                           // The capture starts only if some installed activity handles the
                           // intent; otherwise the click does nothing.
                           if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
                              startActivityForResult(imageCaptureIntent, REQUEST_IMAGE_CAPTURE);
                           }
                        }
                     });

                     params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
                     params.gravity = Gravity.CENTER_VERTICAL;
                     linearLayout.addView(button, params);

                     mAttributeViewArray[attributeIndex] = textView;
                     params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                     layout.addView(linearLayout, params);
                     break;

                  default:
                     break;
               }
            }
         }

         // The footer explaining the asterisk is added only if at least one label got one.
         if (atLeastOneMandatory)
         {
            view = new TextView(this);
            view.setPadding(0, padding, 0, 0);
            view.setText(R.string.mandatory_sign_explanation);
            layout.addView(view);
         }

         return scrollView;
      }

      return null;
   }

   /**
    * Copies each widget's value into the feature according to the attribute type. Read-only
    * predefined text and numeric attributes are skipped, so the feature keeps its own values for
    * them.
    */
   protected void getAttributeValues(GisData.GisLayer.GisFeature feature)
   {
      int attributeCount = mLayer.getAttributeCount();
      for (int attributeIndex = 0; attributeIndex < attributeCount; ++attributeIndex)
      {
         switch(mLayer.getAttributeType(attributeIndex))
         {
            case 1: // text
               if(!isPredefinedAttribute(mLayer.getAttributeName(attributeIndex))) {
                  String attributeValue = ((EditText) mAttributeViewArray[attributeIndex]).getText().toString();
                  feature.setAttributeValue(attributeIndex, attributeValue);
               }
               break;

            case 2: // integer
               if(!isPredefinedAttribute(mLayer.getAttributeName(attributeIndex))) {
                  // An empty field stores 0. Any non-empty text already passed the integer filter,
                  // so it parses.
                  int attributeValue = 0;
                  String numericText = ((EditText)mAttributeViewArray[attributeIndex]).getText().toString();
                  if (!numericText.isEmpty())
                     attributeValue = Integer.parseInt(numericText);
                  feature.setAttributeValue(attributeIndex, attributeValue);
               }
               break;

            case 3: // decimal
               if(!isPredefinedAttribute(mLayer.getAttributeName(attributeIndex))) {
                  double decimalValue = 0;
                  String numericText = ((EditText)mAttributeViewArray[attributeIndex]).getText().toString();
                  // "", "-", "." and "-." all store 0.0. Other text is parsed, so "-.5" stores
                  // -0.5.
                  if (!numericText.matches("-?\\.?"))
                     decimalValue = Double.parseDouble(numericText);
                  feature.setAttributeValue(attributeIndex, decimalValue);
               }
               break;

            case 4: // date
               DateFormat dateFormat = DateFormat.getDateInstance();
               try
               {
                  // Blank or unparseable date text is only logged, and the feature's date stays as
                  // it was.
                  Date date = dateFormat.parse(((TextView)mAttributeViewArray[attributeIndex]).getText().toString());
                  feature.setAttributeValue(attributeIndex, date);
               }
               catch (ParseException e)
               {
                  Log.d(TAG, e.toString());
               }
               break;

            case 5: // boolean
                // Yes ids are even: with attribute 3, Yes is 2006 and 2006 % 2 == 0, so it stores
                // true, while No is 2007, which stores false. With nothing checked the id is -1,
                // and -1 % 2 is -1 in Java, which also stores false.
                feature.setAttributeValue(attributeIndex, (((RadioGroup)mAttributeViewArray[attributeIndex]).getCheckedRadioButtonId() % 2) == 0);
               break;

            case 6: // menu
            case 8: // submenu
               // Selecting the blank first item stores an empty string.
               String menuItem = (String)((Spinner)mAttributeViewArray[attributeIndex]).getSelectedItem();
               feature.setAttributeValue(attributeIndex, menuItem);
               break;

            case 7: // picture
               feature.setAttributeValue(attributeIndex, ((TextView)mAttributeViewArray[attributeIndex]).getText().toString());
               break;

            default:
               break;
         }
      }
   }

   /**
    * Pushes a feature's values into the widgets. Time, status, satellites, pdop, hrms, vrms,
    * length, perimeter and area are filled only when isSelected is true; every other field is
    * overwritten each time.
    */
   void setAttributeValues(GisData.GisLayer.GisFeature feature, boolean isSelected) {
      String attributeValue;
      int attributeCount = mLayer.getAttributeCount();
      for (int attributeIndex = 0; attributeIndex < attributeCount; ++attributeIndex)
      {
         switch (mLayer.getAttributeType(attributeIndex))
         {
            case 1: // text
               attributeValue = mLayer.getAttributeName(attributeIndex);
               if ((attributeValue.equals(getString(R.string.time))) || (attributeValue.equals(getString(R.string.status))))
               {
                  if (isSelected) {
                     ((TextView) mAttributeViewArray[attributeIndex]).setText(feature.getAttributeTextValue(attributeIndex));
                  }
               }
               else
               {
                  ((EditText) mAttributeViewArray[attributeIndex]).setText(feature.getAttributeTextValue(attributeIndex));
               }
               break;

            case 2: // integer
               String attributeName = mLayer.getAttributeName(attributeIndex);
               if (attributeName.equals(getString(R.string.satellites)))
               {
                  if (isSelected)
                     ((TextView) mAttributeViewArray[attributeIndex]).setText(String.format(Locale.getDefault(), "%d", feature.getAttributeNumericValue(attributeIndex)));
               }
               else
               {
                  ((EditText) mAttributeViewArray[attributeIndex]).setText(String.format(Locale.getDefault(), "%d", feature.getAttributeNumericValue(attributeIndex)));
               }
               break;

            case 3: // decimal
               double decimalValue = feature.getAttributeDecimalValue(attributeIndex);
               String attName = mLayer.getAttributeName(attributeIndex);
               // Area is converted from square meters and the other measures from meters, then
               // shown to three decimals with the unit name. Locale.US keeps '.' as the decimal
               // separator.
               if (attName.equals(getString(R.string.hrms)) ||
                   attName.equals(getString(R.string.vrms)) ||
                   attName.equals(getString(R.string.length)) ||
                   attName.equals(getString(R.string.perimeter)) ||
                   attName.equals(getString(R.string.area))) {
                  if (isSelected) {
                     String units;
                     if (attName.equals(getString(R.string.area))) {
                        decimalValue = mAreaUnits.fromSquareMeters(decimalValue);
                        units = mAreaUnits.getName();
                     } else {
                        decimalValue = mLinearUnits.fromMeters(decimalValue);
                        units = mLinearUnits.getName();
                     }

                     ((TextView) mAttributeViewArray[attributeIndex]).setText(String.format(Locale.US, "%.3f %s", decimalValue, units));
                  }
               }
               else if (attName.equals(getString(R.string.pdop)))
               {
                  if (isSelected)
                     ((TextView) mAttributeViewArray[attributeIndex]).setText(String.format(Locale.US, "%.1f", decimalValue));
               } else {
                  ((TextView) mAttributeViewArray[attributeIndex]).setText(String.format(Locale.US, "%f", decimalValue));
               }
               break;

            case 4: // date
               DateFormat dateFormat = DateFormat.getDateInstance();
               Date date = feature.getAttributeDateValue(attributeIndex);
               // A null date leaves whatever text the field already shows.
               if (date != null)
                  ((TextView)mAttributeViewArray[attributeIndex]).setText(dateFormat.format(date));
               break;

            case 5: // boolean
               // Starts from the even Yes id and moves to the odd No id when the value is false.
               int id = ID_FIRST_RADIO_BUTTON + 2 * attributeIndex;
               if (!feature.getAttributeBooleanValue(attributeIndex))
                  ++id;
               ((RadioGroup)mAttributeViewArray[attributeIndex]).check(id);
               break;

            case 6: // menu
               // Looks for the stored text among the menu items. The position shifts by one when
               // the blank first item is present: with items ["A", "B"] and stored "B", the
               // spinner selects position 2. No match leaves the selection unchanged.
               String menuItems[] = mLayer.getAttributeMenuItems(mLayer.getAttributeName(attributeIndex));
               String menuItem = feature.getAttributeTextValue(attributeIndex);
               for (int menuIndex = 0, menuCount = menuItems.length; menuIndex < menuCount; ++menuIndex)
               {
                  if (menuItems[menuIndex].equals(menuItem))
                  {
                     ((Spinner)mAttributeViewArray[attributeIndex]).setSelection(mInitializeValues ? menuIndex : menuIndex + 1);
                     break;
                  }
               }
               break;

            case 8: // submenu
               // Uses the feature's own parent value, not the parent spinner's current item, to
               // pick the submenu list.
               String parentMenuItem = feature.getAttributeTextValue(attributeIndex - 1);
               String submenuItems[] = mLayer.getAttributeSubmenuItems(mLayer.getAttributeName(attributeIndex), parentMenuItem);
               if (submenuItems != null)
               {
                  for (int menuIndex = 0, menuCount = submenuItems.length; menuIndex < menuCount; ++menuIndex)
                  {
                     String menuValue = feature.getAttributeTextValue(attributeIndex);
                     if (submenuItems[menuIndex].equals(menuValue))
                     {
                        // The list installed here has no blank entry. The flag keeps the later
                        // onItemSelected for the parent menu from replacing it.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, submenuItems);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        ((Spinner) mAttributeViewArray[attributeIndex]).setAdapter(adapter);
                        ((Spinner)mAttributeViewArray[attributeIndex]).setSelection(menuIndex);
                        isSetSubmenuItem = true;
                        break;
                     }
                  }
               }
               break;

            case 7: // picture
               ((TextView)mAttributeViewArray[attributeIndex]).setText(feature.getAttributeTextValue(attributeIndex));
               break;

            default:
               break;
         }
      }
   }

   /**
    * The month is zero-based, as Calendar.set expects. The result goes to the slot recorded when
    * the date button was clicked, and the time of day is dropped when the date is formatted.
    */
   @Override
   public void onDateSet(int year, int month, int day)
   {
      Calendar cal = Calendar.getInstance();
      cal.set(year, month, day);

      Date date = cal.getTime();
      DateFormat dateFormat = DateFormat.getDateInstance();

      ((TextView)mAttributeViewArray[mDateAttributeIndex]).setText(dateFormat.format(date));
   }

   /**
    * Saves date text under "date" + index and picture text under the attribute name, which
    * createAttributeView reads back, plus the pending slot indexes and file name.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      int attributeCount = mLayer.getAttributeCount();
      for (int attributeIndex = 0; attributeIndex < attributeCount; ++attributeIndex)
      {
         if (mAttributeViewArray[attributeIndex] != null) {
            if (mLayer.getAttributeType(attributeIndex) == 4)
               outState.putString(DATE + attributeIndex, ((TextView) mAttributeViewArray[attributeIndex]).getText().toString());
            else if (mLayer.getAttributeType(attributeIndex) == 7) {
               outState.putString(mLayer.getAttributeName(attributeIndex), ((TextView) mAttributeViewArray[attributeIndex]).getText().toString());
            }
         }
      }

      outState.putInt(KEY_PICTURE_ATTRIBUTE_INDEX, mPictureAttributeIndex);
      outState.putString(KEY_PICTURE_FILE_NAME, mPictureFileName);
      outState.putInt(KEY_DATE_ATTRIBUTE_INDEX, mDateAttributeIndex);
   }

   /**
    * Makes a folder under the public Downloads directory, named after the job name without its
    * last extension, so "site1.job" gives "site1". A job name with no '.' makes substring throw.
    * The method returns null if the folder cannot be created.
    */
   private Uri getOutputPictureFileUri()
   {
      File pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mJobName.substring(0, mJobName.lastIndexOf('.')));
      if (!pictureDirectory.exists())
      {
         if (!pictureDirectory.mkdirs())
            return null;
      }

      // The file name follows the IMG_yyyyMMdd_HHmmss.jpg pattern in the default locale and is
      // kept for onActivityResult.
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      mPictureFileName = "IMG_" + timeStamp + ".jpg";
      File pictureFile = new File(pictureDirectory.getPath() + File.separator + mPictureFileName);
      // The authority must match a FileProvider declared for this package with a ".provider"
      // suffix, or getUriForFile throws.
      Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pictureFile);
      return fileUri;
   }

   /**
    * Only a successful capture shows the new file name. A cancelled capture leaves the previous
    * text unchanged.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // If the image capture activity was called and was successful
      if ((requestCode == REQUEST_IMAGE_CAPTURE) && (resultCode == Activity.RESULT_OK))
      {
         ((TextView)mAttributeViewArray[mPictureAttributeIndex]).setText(mPictureFileName);
      }
   }

   /**
    * Requires an exact, case-sensitive match against the localized resource strings.
    */
   protected boolean isPredefinedAttribute(String name)
   {
      for(int i = 0; i < predefinedAttributeNameIds.length; ++i)
      {
         if(name.compareTo(getString(predefinedAttributeNameIds[i])) == 0)
            return true;
      }
      return false;
   }

   /**
    * Finds the slot whose view id equals the spinner's id. It acts only when that slot is a menu
    * attribute followed directly by a submenu attribute.
    */
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      String parentMenuItem = parent.getItemAtPosition(position).toString();

      // Find the menu attribute whose spinner was selected and refill its submenu
      int attributeCount = mLayer.getAttributeCount();
      for(int attributeIndex = 0; attributeIndex <attributeCount; attributeIndex++) {
         if(mAttributeViewArray[attributeIndex] != null && mAttributeViewArray[attributeIndex].getId() == parent.getId() ){
            if(mLayer.getAttributeType(attributeIndex) == 6) {
               String submenuItems[];
               // The bounds check keeps a menu in the last slot from reading past the end of the
               // attributes.
               if (attributeIndex < attributeCount - 1 && mLayer.getAttributeType(attributeIndex + 1) == 8) {
                  // When setAttributeValues has just set the submenu, this selection is consumed
                  // without rebuilding, and the flag is cleared so later user choices rebuild as
                  // usual.
                  if (!isSetSubmenuItem) {
                     submenuItems = mLayer.getAttributeSubmenuItems(mLayer.getAttributeName(attributeIndex + 1), parentMenuItem);
                     if (submenuItems == null) {
                        submenuItems = new String[]{""};
                     }
                     // Adds the same blank first entry that createAttributeView adds when not
                     // initializing, so submenu positions stay consistent.
                     if (!mInitializeValues) {
                        // add a blank submenu option, used when not initializing values and the spinner has no default selection
                        String newMenuItems[] = new String[submenuItems.length + 1];
                        newMenuItems[0] = new String();
                        System.arraycopy(submenuItems, 0, newMenuItems, 1, submenuItems.length);
                        submenuItems = newMenuItems;
                     }

                     ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, submenuItems);
                     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                     ((Spinner) mAttributeViewArray[attributeIndex + 1]).setAdapter(adapter);
                  } else {
                     isSetSubmenuItem = false;
                  }
               }
               break;
            }
         }
      }
   }

   /**
    * Clearing a selection changes nothing, so the submenu keeps its current list.
    */
   @Override
   public void onNothingSelected(AdapterView<?> parent) {

   }

   /**
    * Always returns false here, so every attribute gets a label and, for known types, a widget.
    */
   protected boolean isHiddenAttribute(String name, int type) {
      return false;
   }
}
