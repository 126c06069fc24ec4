/*
 * Contour color page offering seven colors, each shown with a label and a line image at the same
 * index in two parallel arrays. The chosen position goes to the owning TabHostActivity's
 * setContourColor, so position 0 is blue and 6 is yellow; tapping the fourth row sends 3, labelled
 * magenta.
 */
package com.renveren.mobilemapperfield;

/**
 * Property page
 */
public class LayerPreferencePageContour extends LayerPreferencePage {
    private PageAdapter mAdapter;

    @Override
    public LayerPreferencePageAdapter createAdapter(int selection, TabHostActivity owner){
        mAdapter = new PageAdapter(selection, owner);
        return mAdapter;
    }
    @Override
    public LayerPreferencePageAdapter getAdapter(){
        return mAdapter;
    }

    private class PageAdapter extends LayerPreferencePageAdapter {
        TabHostActivity mOwner;

        PageAdapter(int defaultPos, TabHostActivity owner){
            super(LayerPreferencePageContour.this, defaultPos, owner);
            mOwner = owner;
        }

        @Override
        public void notifyParent(int position) { mOwner.setContourColor(position); }

        public int getTxtId(int position) {
            return mTxtIds[position];
        }
        public int getImgId(int position) {
            return mImageIds[position];
        }
        /**
         * The count comes from the image array, so the text array must keep the same length and
         * order.
         */
        public int getCount() {
            return mImageIds.length;
        }

        private int[] mTxtIds = {
                R.string.blue,
                R.string.cyan,
                R.string.green,
                R.string.magenta,
                R.string.orange,
                R.string.red,
                R.string.yellow
        };
        private int[] mImageIds = {
                R.drawable.ic_line_blue,
                R.drawable.ic_line_cyan,
                R.drawable.ic_line_green,
                R.drawable.ic_line_magenta,
                R.drawable.ic_line_orange,
                R.drawable.ic_line_red,
                R.drawable.ic_line_yellow,
        };
    }
}
