package com.renveren.mobilemapperfield;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per feature of a layer and one column per attribute, showing each attribute as text.
 * The feature ids are read once and again by updateFeatureCount; the attribute values are read
 * each time a row is shown, so edits appear after notifyDataSetChanged.
 */
public class GisDataListAdapter extends BaseAdapter {

    private final GisData.GisLayer mLayer;
    private final Context mContext;
    private final ArrayList<Long> mFeatureIds = new ArrayList<Long>();
    private ViewGroup mHeader;

    public GisDataListAdapter(GisData.GisLayer layer, Context context) {
        mLayer = layer;
        mContext = context;
        updateFeatureCount();
    }

    /**
     * Number of attribute columns, one per layer attribute.
     */
    public int getAttributeViewCount() {
        return mLayer.getAttributeCount();
    }

    /**
     * The header row holds one child view per attribute column. Once it has been laid out, row
     * columns take the widths of the header columns, so values line up under their names.
     */
    public void setHeaderInfo(View header) {
        mHeader = (header instanceof ViewGroup) ? (ViewGroup) header : null;
    }

    /**
     * Reads the feature ids of the layer again, e.g. after a delete. The layer's feature walk
     * reuses one feature object, so only the ids are kept.
     */
    public void updateFeatureCount() {
        mFeatureIds.clear();
        GisData.GisLayer.GisFeature feature = mLayer.getFirstFeature();
        while (feature != null) {
            mFeatureIds.add(feature.getId());
            feature = mLayer.getNextFeature();
        }
    }

    @Override
    public int getCount() {
        return mFeatureIds.size();
    }

    @Override
    public GisData.GisLayer.GisFeature getItem(int position) {
        if (position < 0 || position >= mFeatureIds.size())
            return null;
        return mLayer.getFeature(mFeatureIds.get(position));
    }

    @Override
    public long getItemId(int position) {
        return mFeatureIds.get(position);
    }

    /**
     * Text of one attribute of one row; "" when the feature has no value.
     */
    public CharSequence getItemText(int row, int attr) {
        GisData.GisLayer.GisFeature feature = getItem(row);
        if (feature == null)
            return "";
        String value = feature.getAttributeTextValue(attr);
        // Releases the attribute cursor the read opened.
        feature.close();
        return value != null ? value : "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int attrCount = getAttributeViewCount();
        LinearLayout row;
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == attrCount) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int attr = 0; attr < attrCount; attr++) {
                TextView textView = new TextView(mContext);
                textView.setPadding(10, 5, 10, 5);
                textView.setTextColor(Color.BLACK);
                textView.setSingleLine();
                row.addView(textView);
            }
        }

        GisData.GisLayer.GisFeature feature = getItem(position);
        for (int attr = 0; attr < attrCount; attr++) {
            TextView textView = (TextView) row.getChildAt(attr);
            String value = (feature != null) ? feature.getAttributeTextValue(attr) : null;
            textView.setText(value != null ? value : "");
            textView.setLayoutParams(getColumnLayoutParams(attr));
        }
        if (feature != null)
            feature.close();
        return row;
    }

    private LinearLayout.LayoutParams getColumnLayoutParams(int attr) {
        if (mHeader != null && attr < mHeader.getChildCount()) {
            int width = mHeader.getChildAt(attr).getWidth();
            if (width > 0)
                return new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // Same weights as the header columns until the header has a size.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }
}
