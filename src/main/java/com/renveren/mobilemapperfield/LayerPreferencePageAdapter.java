/*
 * List adapter whose rows each hold a radio button, a label and an image, with resource ids
 * supplied by subclasses through getTxtId and getImgId. It keeps a single selected position across
 * row recycling. When the user picks a new row, it unchecks the previous button and reports the
 * position to the owning TabHostActivity through notifyParent. The page reads the position back
 * with getSelection to save it.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Provides a skeletal implementation of the adapter
 * Each subclass will inherit the selection logic
 */
public abstract class LayerPreferencePageAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Selected row position, replaced by defaultPos in the constructor; -1 means no row is
     * selected.
     */
    private int mSelectedPos = -1;
    /**
     * Button of the selected row while that row is on screen, null otherwise, so the previous
     * choice can be unchecked without rebuilding the list.
     */
    private RadioButton mSelectedBtn = null;
    private TabHostActivity mOwner;

    LayerPreferencePageAdapter(Context context, int defaultPos, TabHostActivity owner) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSelectedPos = defaultPos;
        mOwner = owner;
    }

    abstract public int getTxtId(int position);

    abstract public int getImgId(int position);

    /**
     * Default reports the chosen position as a contour color; subclasses may override it for other
     * settings.
     */
    public void notifyParent(int position) { mOwner.setContourColor(position); }

    public Object getItem(int position) {return null;}
    public long getItemId(int position) {return -1;}

    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        // The listener and the check state are bound on every call, so recycled rows follow
        // the position they currently show.
        if (v == null) {
            // Inflated with no parent, so the layout parameters of the row's root element are not
            // applied.
            v = mInflater.inflate(R.layout.layer_preference_item, null);
        }
        RadioButton btn = (RadioButton)v.findViewById(R.id.btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is recorded before the same-button check, so clicking the already
                // selected row keeps it selected without notifying the owner again.
                mSelectedPos = position;
                if(v == mSelectedBtn)
                    return;
                // mSelectedBtn is set while the row at the selected position is shown.
                if(mSelectedBtn != null)
                    mSelectedBtn.setChecked(false);
                mSelectedBtn = (RadioButton)v;
                notifyParent(position);
            }
        });
        if(mSelectedPos == position) {
            mSelectedBtn = btn;
            mSelectedBtn.setChecked(true);
        } else {
            btn.setChecked(false);
            // A recycled button that held the old selection now shows another row, so the
            // reference is dropped to avoid unchecking the wrong row later.
            if(btn == mSelectedBtn)
                mSelectedBtn = null;
        }

        Context context = v.getContext();
        TextView txt = (TextView)v.findViewById(R.id.txt);
        txt.setText(context.getString(getTxtId(position)));

        ImageView img = (ImageView)v.findViewById(R.id.img);
        img.setImageDrawable(context.getResources().getDrawable(getImgId(position)));

        return v;
    }

    int getSelection() {
        return mSelectedPos;
    }
}
