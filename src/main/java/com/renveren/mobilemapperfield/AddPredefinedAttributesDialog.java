/*
 * Shows a multi-choice list of predefined attributes whose contents depend on the geometry code: 1
 * selects the point list, 2 the line list, 3 the polygon list, and any other value the four
 * picture entries. Checked rows are kept as list indexes in mSelectedItems. When OK is pressed the
 * host activity is notified and can walk positions 0 to getCount() - 1, with getName and getType
 * mapping each stored index through the matching pair of parallel name and type arrays.
 * setGeometryType and selectAll take effect only if called before onCreateDialog builds the list,
 * and the host activity must implement Listener.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

public class AddPredefinedAttributesDialog extends DialogFragment
{
    /**
     * Fallback list for geometry codes other than 1, 2 and 3; nameIds and types are parallel, so
     * entry i of one describes entry i of the other.
     */
    private static final int[] nameIds = { R.string.picture1, R.string.picture2, R.string.picture3, R.string.picture4 };
    private static final int[] types = { 7, 7, 7, 7 };

    /**
     * Each name array below pairs index for index with the type array after it (11, 7 and 8
     * entries for point, line and polygon). Its order must match the matching R.array resource,
     * because the row index the dialog reports is used directly as the index here.
     */
    private static final int[] pointAttributeNameIds = {   R.string.id_attribute_name,
                                                    R.string.picture1, R.string.picture2, R.string.picture3, R.string.picture4,
                                                    R.string.time,
                                                    R.string.satellites,
                                                    R.string.pdop,
                                                    R.string.status,
                                                    R.string.hrms,
                                                    R.string.vrms};
    private static final int[] pointAttributeTypes = {  2,
                                                7, 7, 7, 7,
                                                1,
                                                2,
                                                3,
                                                1,
                                                3,
                                                3};

    private static final int[] lineAttributeNameIds = {   R.string.id_attribute_name,
                                                    R.string.picture1, R.string.picture2, R.string.picture3, R.string.picture4,
                                                    R.string.time,
                                                    R.string.length};
    private static final int[] lineAttributeTypes = {  2,
                                                7, 7, 7, 7,
                                                1,
                                                3};

    private static final int[] polygonAttributeNameIds = {   R.string.id_attribute_name,
                                                    R.string.picture1, R.string.picture2, R.string.picture3, R.string.picture4,
                                                    R.string.time,
                                                    R.string.area,
                                                    R.string.perimeter};
    private static final int[] polygonAttributeTypes = {  2,
                                                7, 7, 7, 7,
                                                1,
                                                3,
                                                3};
    /**
     * Chooses which list onCreateDialog shows and which arrays getName and getType read; set it
     * before the dialog is shown and keep it unchanged while results are read.
     */
    public void setGeometryType(int type)
    {
        mGeometryType = type;
    }

    /**
     * Holds boxed Integer row indexes in the order they were checked, not in list order. It is
     * created fresh in every onCreateDialog, so getCount, getName and getType throw
     * NullPointerException before then.
     */
    private ArrayList mSelectedItems;
    private int mGeometryType;
    /**
     * When true, onCreateDialog shows every row checked and pre-fills mSelectedItems with 0 to
     * size - 1.
     */
    private boolean mSelectAll = false;

    public interface Listener
    {
        public void onAddPredefinedAttributes(DialogFragment dialog);
        public void onSelectAllPredefinedAttributes();
    }

    private Listener mListener;

    public int getCount()
    {
        return mSelectedItems.size();
    }

    /**
     * Example: with geometry code 1 and rows 0 then 5 checked, position 1 holds index 5, which
     * maps to R.string.time here and to type 1 in getType. A position outside 0 to getCount() - 1
     * throws IndexOutOfBoundsException.
     */
    public String getName(int position)
    {
        switch (mGeometryType) {
            case 1:
                return getString(pointAttributeNameIds[((Integer)mSelectedItems.get(position))]);
            case 2:
                return getString(lineAttributeNameIds[((Integer)mSelectedItems.get(position))]);
            case 3:
                return getString(polygonAttributeNameIds[((Integer)mSelectedItems.get(position))]);
            default:
                return getString(nameIds[((Integer)mSelectedItems.get(position))]);
        }
    }

    public int getType(int position)
    {
        switch (mGeometryType) {
            case 1:
                return pointAttributeTypes[((Integer)mSelectedItems.get(position))];
            case 2:
                return lineAttributeTypes[((Integer)mSelectedItems.get(position))];
            case 3:
                return polygonAttributeTypes[((Integer)mSelectedItems.get(position))];
            default:
                return types[((Integer)mSelectedItems.get(position))];
        }
    }

    public void selectAll() { mSelectAll = true; }

    @Override
    public void onAttach(Activity activity)  {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Listener, so the
        // failure shows up at attach time rather than on a button press.
        mListener = (Listener)activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the geometry code is kept, so a recreated dialog reads the same name and type
        // arrays.
        outState.putInt("geometryType", mGeometryType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Restores the saved geometry code, falling back to the value already set if the key is
        // absent.
        if (savedInstanceState != null)
            mGeometryType = savedInstanceState.getInt("geometryType", mGeometryType);
        int array = R.array.predefined_attributes;
        int size = nameIds.length;

        mSelectedItems = new ArrayList();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (mGeometryType) {
            case 1:
                size = pointAttributeNameIds.length;
                array = R.array.point_predefined_attributes;
                break;
            case 2:
                size = lineAttributeNameIds.length;
                array = R.array.line_predefined_attributes;
                break;
            case 3:
                size = polygonAttributeNameIds.length;
                array = R.array.polygon_predefined_attributes;
                break;
            default:
                break;
        }

        // A null flags array leaves every row unchecked; with select-all, flags and mSelectedItems
        // are filled in the same loop so the checked rows and the stored indexes agree.
        boolean flags[] = null;

        if(mSelectAll) {
            flags = new boolean[size];
            for (int i = 0; i < size; i++) {
                flags[i] = true;
                mSelectedItems.add(i);
            }
        }

        builder.setTitle(R.string.add_attribute)
               .setMultiChoiceItems(array, flags,
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // remove is given an Integer object, so it deletes that value rather than the
                    // element at position which; unchecking an index that is not stored changes
                    // nothing.
                    if (isChecked)
                        mSelectedItems.add(which);
                    else if (mSelectedItems.contains(which))
                        mSelectedItems.remove(Integer.valueOf(which));

                }
            })
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dlg, int whichButton) {
                       // Passes this fragment so the host can read the selection through getCount,
                       // getName and getType.
                       mListener.onAddPredefinedAttributes(AddPredefinedAttributesDialog.this);
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   // Cancel only closes the dialog; the host is not notified.
                   public void onClick(DialogInterface dlg, int whichButton) {
                    }
               })
               .setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dlg, int whichButton) {
                       // Only notifies the host; this dialog checks no rows itself, and
                       // pre-checking every row takes effect only through selectAll before a
                       // dialog is created.
                       mListener.onSelectAllPredefinedAttributes();
                    }
               });
        return builder.create();
    }
}
