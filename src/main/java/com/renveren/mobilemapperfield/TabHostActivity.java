/*
 * Hosts the layer property tabs that the geometry type in the intent extras selects, and turns the
 * values they collect into this activity's result. onCreate reads each tab's starting value from
 * the extras into a field and adds the matching child activity as a tab. The public setters change
 * those fields afterwards. When a child finishes, finishFromChild writes the fields for the same
 * geometry type into that child's intent and sets it as the result. The fields and the returned
 * keys therefore follow the tab layout of each type.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class TabHostActivity extends TabActivity
{
	public final static String EXTRA_GEOMETRY_TYPE    = "com.renveren.mobilemapperfield.GEOMETRY_TYPE";    
	public final static String EXTRA_IS_BACKGROUND    = "com.renveren.mobilemapperfield.IS_BACKGROUND";     
	public final static String EXTRA_CONTOUR_COLOR    = "com.renveren.mobilemapperfield.CONTOUR_COLOR";        
	
	/**
	 * Fields start at -1 or 0 but are replaced from the extras when their tab is added; a field
	 * whose tab is not added keeps its start value.
	 */
	private int    mMarkerIconIndex = -1;
	private String mMarkerIconName  = "";
	private int    mColorIndex      = -1;
	private int    mLineStyleIndex  = -1;
	private int    mFillType        = -1;
	private int    mContourColor    = 0;
	/**
	 * Starts from the stored level in the extras; the Scale tab changes it. It is returned for
	 * every geometry type.
	 */
	private int    mMinViewScaleLevel;
	
	/**
	 * Stays -1 until onCreate reads the extras; it also chooses which fields finishFromChild
	 * returns.
	 */
	private int geometryType = -1;
	
	public int getColorIndex() 
	{
		return mColorIndex;
	}

	public void setColorIndex(int pColorIndex) 
	{
		mColorIndex = pColorIndex;
	}

	public void setMarkerIconIndex(int pMarkerIconIndex) 
	{
		// the marker index is not taken over from the child
	}

	public int getLineStyleIndex() 
	{
		return mLineStyleIndex;
	}

	public void setLineStyleIndex(int pLineStyleIndex) 
	{
		mLineStyleIndex = pLineStyleIndex;
	}

	public int getFillType() 
	{
		return mFillType;
	}

	public void setFillType(int pFillType) 
	{
		mFillType = pFillType;
	}
	
	public int getContourColor() 
	{
		return mContourColor;
	}

	public void setContourColor(int pContourColor) 
	{
		mContourColor = pContourColor;
	}

	public void setMinViewScaleLevel(int pMinViewScaleLevel) 
	{
		mMinViewScaleLevel = pMinViewScaleLevel;
	}

	public void setMarkerIconName(String pMarkerIconName) 
	{
		mMarkerIconName = pMarkerIconName;
	}	

	private void addSymbolsTab(TabHost aTabHost, Bundle aBundle) {
		TabHost.TabSpec spec = aTabHost.newTabSpec("Symbols");
		spec.setIndicator(getString(R.string.symbol));
		
		// Read with -1 and empty-string defaults, and passed to the symbol picker as its starting
		// marker.
		mMarkerIconIndex = aBundle.getInt("com.renveren.mobilemapperfield.MARKER_INDEX", -1);
		mMarkerIconName = aBundle.getString("com.renveren.mobilemapperfield.MARKER_NAME", "");

		Intent intent = new Intent(this, SelectMarkerIconActivity.class);
		intent.putExtra("com.renveren.mobilemapperfield.MARKER_INDEX", mMarkerIconIndex); 
		intent.putExtra("com.renveren.mobilemapperfield.MARKER_NAME", mMarkerIconName);		        
		spec.setContent(intent);
		aTabHost.addTab(spec);
	}

	private void addColorTab(TabHost aTabHost, Bundle aBundle) {
		TabHost.TabSpec spec = aTabHost.newTabSpec("Color");
		spec.setIndicator(getString(R.string.color));
        spec.setContent(new Intent(this, SelectLayerColorActivity.class));
		// getInt without a default gives 0 when the extra is missing; the color picker intent
		// carries no starting value.
		mColorIndex = aBundle.getInt("com.renveren.mobilemapperfield.COLOR");
		aTabHost.addTab(spec);	
	}
	
    private void addContourColorTab(TabHost aTabHost, Bundle aBundle) {
		TabHost.TabSpec spec = aTabHost.newTabSpec("ContourColor");
		spec.setIndicator(getString(R.string.contour_color_title));
        Intent intent = new Intent(this, LayerPreferencePageContour.class);
		// Passed to the contour page under the key selected_item; a missing extra reads as 0.
		mContourColor = aBundle.getInt(TabHostActivity.EXTRA_CONTOUR_COLOR);
        intent.putExtra("selected_item", mContourColor);
        spec.setContent(intent);
		aTabHost.addTab(spec);			
	}

	private void addLineStyleTab(TabHost aTabHost, Bundle aBundle) {
		TabHost.TabSpec spec = aTabHost.newTabSpec("LineStyle");
		spec.setIndicator(getString(R.string.style));
        
		// Stored only; the line style picker, like the brush picker below, is started without the
		// current value.
		mLineStyleIndex = aBundle.getInt("com.renveren.mobilemapperfield.EXTRA_LINE_STYLE", 0);
		
		spec.setContent(new Intent(this, SelectLineStyleActivity.class));
		aTabHost.addTab(spec);	
	}		

	private void addFillStyleTab(TabHost aTabHost, Bundle aBundle) {
		TabHost.TabSpec spec = aTabHost.newTabSpec("FillType");
		spec.setIndicator(getString(R.string.title_activity_select_brush_pattern));
        
		mFillType = aBundle.getInt("com.renveren.mobilemapperfield.BRUSH", 0);
        spec.setContent(new Intent(this, SelectBrushPattern.class));
		aTabHost.addTab(spec);	
	}		

	private void addAttributesTab(TabHost aTabHost, Bundle aBundle) {
		TabHost.TabSpec spec = aTabHost.newTabSpec("Attributes Tab");
		Intent attributesTabIntent = new Intent(this, LayerAttributesTabActivity.class);
		// Job name and layer index are forwarded unchanged; missing ones arrive as null and 0.
		attributesTabIntent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", aBundle.getString("com.renveren.mobilemapperfield.JOB_NAME"));
		attributesTabIntent.putExtra("com.renveren.mobilemapperfield.LAYER_INDEX", aBundle.getInt("com.renveren.mobilemapperfield.LAYER_INDEX"));
		spec.setIndicator(getString(R.string.title_activity_layer_attributes));
		spec.setContent(attributesTabIntent);
		aTabHost.addTab(spec);	
	}	

	private void addScaleVisiblityTab(TabHost aTabHost, Bundle aBundle) {
		TabHost.TabSpec spec = aTabHost.newTabSpec("Scale Visibility Tab");
		Intent scaleVisibilityTabIntent = new Intent(this, LayerPreferencePageScale.class);
		// A missing level reads as 0 and is passed on as the tab's starting value.
		mMinViewScaleLevel = aBundle.getInt("com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL");
		scaleVisibilityTabIntent.putExtra("com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL", mMinViewScaleLevel);
		spec.setIndicator(getString(R.string.scale));
        spec.setContent(scaleVisibilityTabIntent);
		aTabHost.addTab(spec);	
	}		

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_host);

        TabHost tabHost = 
        	(TabHost)findViewById(android.R.id.tabhost);
        
        // Determine what type of properties to add to the tab host
        Bundle extras = getIntent().getExtras();
        // With no extras no tab is added and geometryType stays -1, so finishFromChild returns
        // only the scale level, which is then 0.
        if (extras != null) {
	        // A missing type defaults to 0, the full set of style tabs: 1 adds symbols only, 2
	        // color and line style, 3 color, contour color and fill. Any other value adds no style
	        // tab, but the attributes and scale tabs are still added.
	        geometryType = extras.getInt(TabHostActivity.EXTRA_GEOMETRY_TYPE, 0);
	        switch (geometryType) {
	        	case 0:
	        		addSymbolsTab(tabHost, extras);
	        		addColorTab(tabHost, extras);
	        		addContourColorTab(tabHost, extras);
	        		addLineStyleTab(tabHost, extras);
	        		addFillStyleTab(tabHost, extras);	        		
	        		break;
	        	case 1:
	        		addSymbolsTab(tabHost, extras);
	        		break;	        		
	        	case 2:
	        		addColorTab(tabHost, extras);
	        		addLineStyleTab(tabHost, extras);
	        		break;
	        	case 3:
	        		addColorTab(tabHost, extras);
	        		addContourColorTab(tabHost, extras);
	        		addFillStyleTab(tabHost, extras);
	        		break;
	        }
	       	// Background layers get no attributes tab; a missing flag counts as false.
	       	if (extras.getBoolean(TabHostActivity.EXTRA_IS_BACKGROUND, false) == false) {
	        	addAttributesTab(tabHost, extras);
	        }
	        addScaleVisiblityTab(tabHost, extras);
        }
    }
    
    @Override
    public void finishFromChild(Activity child) {
		// The child's own intent is reused as the result, with the collected values added to it.
		Intent intent = child.getIntent();
    	// A child finishing without an action counts as cancelled; otherwise the action must be a
    	// decimal integer, since it is parsed into the result code, so "-1" gives RESULT_OK.
    	if(intent.getAction() != null) {
			// For types 1 and 0 the marker index is the one first read from the extras, because
			// setMarkerIconIndex stores nothing; the name can still change through
			// setMarkerIconName.
			switch (geometryType) {	        	
				case 1:
					intent.putExtra("com.renveren.mobilemapperfield.MARKER_INDEX", mMarkerIconIndex);
					intent.putExtra("com.renveren.mobilemapperfield.MARKER_NAME", mMarkerIconName);		        		
					break;
			}
			intent.putExtra("com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL", mMinViewScaleLevel);
			// Each case returns the keys of the tabs that onCreate added for that type; type 2
			// returns COLOR and EXTRA_LINE_STYLE beside the scale level.
			switch (geometryType) {
				case 3:
					intent.putExtra("com.renveren.mobilemapperfield.COLOR", mColorIndex);
					intent.putExtra("com.renveren.mobilemapperfield.BRUSH", mFillType);
					intent.putExtra(TabHostActivity.EXTRA_CONTOUR_COLOR, mContourColor);		        		
		        	break;
		    	case 2:
					intent.putExtra("com.renveren.mobilemapperfield.COLOR", mColorIndex);
					intent.putExtra("com.renveren.mobilemapperfield.EXTRA_LINE_STYLE", mLineStyleIndex);
		        	break;
		    	case 0:
					intent.putExtra("com.renveren.mobilemapperfield.MARKER_INDEX", mMarkerIconIndex);
					intent.putExtra("com.renveren.mobilemapperfield.MARKER_NAME", mMarkerIconName);
					intent.putExtra("com.renveren.mobilemapperfield.COLOR", mColorIndex);
					intent.putExtra("com.renveren.mobilemapperfield.EXTRA_LINE_STYLE", mLineStyleIndex);
					intent.putExtra("com.renveren.mobilemapperfield.BRUSH", mFillType);
					intent.putExtra(TabHostActivity.EXTRA_CONTOUR_COLOR, mContourColor);		        
		        	break;				
			}
			// the child's action carries the result code
			this.setResult(Integer.valueOf(intent.getAction()), intent);
		}
		else {
			// No collected values are added on this path.
			this.setResult(Activity.RESULT_CANCELED, intent);
		}
		// Activity's default finishFromChild then finishes this host, so the result just set is
		// delivered.
		super.finishFromChild(child);
	}
}
