/*
 * Maps attribute columns between GDAL/OGR features and the app's own GisData layers and features,
 * in both directions. A factory builds one Attribute strategy per column: createExportMap works
 * from the app layer's type codes and createImportMap from the OGR field definitions. The list
 * index of each strategy is the GDAL column index, so createField, copyValue, createMmdField and
 * copyValueToMmd all just look up by column and delegate. Subclasses decide the OGR field type and
 * width, the app type code, and any unit conversion or text formatting. Linear and area units are
 * fixed when the mapper is constructed.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;

public class OGRFieldMapper
{
    /**
     * Reads a GDAL date/time field through single-element arrays, which the GDAL bindings fill as
     * output parameters. If year, month or day is not positive, the Calendar keeps the current
     * time from getInstance, so an empty or unset field comes back as "now".
     */
    public static java.util.Date getDate(Feature gdalFeature, int column)
    {
        Calendar calendar = Calendar.getInstance();
        int year[] = { 0 };
        int month[] = { 0 };
        int day[] = { 0 };
        int hour[] = { 0 };
        int minute[] = { 0 };
        float second[] = { 0.0F };
        int tzFlag[] = { 0 };
        java.util.Date date = new java.util.Date();
        gdalFeature.GetFieldAsDateTime(column, year, month, day, hour, minute, second, tzFlag);
        // Without a valid date the current time is returned
        if ((year[0] > 0) && (month[0] > 0) && (day[0] > 0))
        {
            calendar.set(Calendar.YEAR, year[0]);
            // GDAL months run 1 to 12 and Calendar months 0 to 11, so a stored month of 3 becomes
            // Calendar index 2.
            calendar.set(Calendar.MONTH, month[0] - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day[0]);
            calendar.set(Calendar.HOUR_OF_DAY, hour[0]);
            calendar.set(Calendar.MINUTE, minute[0]);
            // The fractional seconds are cut off by the cast, so 12.7 becomes 12, and milliseconds
            // are cleared.
            calendar.set(Calendar.SECOND, (int) second[0]);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        
        date.setTime(calendar.getTimeInMillis());
        return date;
    }

    /**
     * Loads the localized names of the special columns and sets up the unit converters. The
     * attribute list made here is only a placeholder, because both factories replace it with one
     * sized to their column count.
     */
    public OGRFieldMapper(int smallLinearUnit, int areaUnit, Context context)
    {
        int i;
        
        // mNames is filled in the same order as mIds, because getString finds a name by its index
        // in mIds.
        for (i = 0; i < mNames.length; i++)
        {
            mNames[i] = context.getString(mIds[i]);
        }
        
        mSmallLinearUnits = new LinearUnits(context);
        mSmallLinearUnits.set(smallLinearUnit);
        mLinearUnits = new LinearUnits(context);
        // The larger linear unit used for length and perimeter is chosen from the small unit: code
        // 3 when smallLinearUnit is 0, and code 4 for any other value.
        if (smallLinearUnit == 0)
        {
            mLinearUnits.set(3);
        }
        else
        {
            mLinearUnits.set(4);
        }
        mAreaUnits = new AreaUnits(context);
        mAreaUnits.set(areaUnit);
        mAttributes = new ArrayList<Attribute>(15);
    }
    
    /**
     * Per-column strategy. Each subclass ties one OGR field type to one app attribute type code
     * and copies values in both directions. The getFieldAs and setAttributeValue helpers are the
     * default conversions, and subclasses override them where a column stores units or formatted
     * text.
     */
    public abstract class Attribute
    {
        /**
         * Returns the app type code, the same number that addMmdAttr passes to addAttribute.
         */
        public abstract int getType();
        
        public abstract void setType(FieldDefn field);
        
        /**
         * Export direction: writes the app feature's value into the GDAL feature at the given
         * column.
         */
        public abstract void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int column);
        
        public abstract void addMmdAttr(GisData.GisLayer layer, String name, boolean required);
        
        /**
         * Import direction: the GDAL and app column indexes are passed separately, so they may
         * differ.
         */
        public abstract void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn);
        
        public String getFieldAsString(Feature gdalFeature, int column)
        {
            return gdalFeature.GetFieldAsString(column);
        }

        /**
         * The throws clause lets text-backed subclasses such as Satellites report parse failures
         * through the same signature.
         */
        public int getFieldAsInteger(Feature gdalFeature, int column) throws ParseException
        {
            return gdalFeature.GetFieldAsInteger(column);
        }

        public double getFieldAsDouble(Feature gdalFeature, int column) throws ParseException
        {
            return gdalFeature.GetFieldAsDouble(column);
        }
        
        public java.util.Date getFieldAsDate(Feature gdalFeature, int column)
        {
            return getDate(gdalFeature, column);
        }

        public boolean getFieldAsBoolean(Feature gdalFeature, int column)
        {
            // Any non-zero integer reads as true.
            return (gdalFeature.GetFieldAsInteger(column) != 0);
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, String value)
        {
            gdalFeature.SetField(column, value);
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, int value)
        {
            gdalFeature.SetField(column, value);
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, double value)
        {
            gdalFeature.SetField(column, value);
         }
        
        /**
         * Only the calendar date is written. Hour, minute, second and the zone flag are passed as
         * 0, so the time of day is lost.
         */
        public void setAttributeValue(Feature gdalFeature, int column, java.util.Date value)
        {
            Calendar calendar = Calendar.getInstance();
            
            calendar.setTimeInMillis(value.getTime());
            // The +1 turns Calendar's zero-based month back into GDAL's 1 to 12, so March (index
            // 2) is written as 3.
            gdalFeature.SetField(column, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0.0F, 0);
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, boolean value)
        {
            gdalFeature.SetField(column, (value ? 1 : 0));
        }
    }
    
    /**
     * Plain text column, code 1 on the app side.
     */
    private class Text extends Attribute
    {
        public void setType(FieldDefn field)
        {
            field.SetType(ogr.OFTString);
            // Exported text fields are declared 250 characters wide.
            field.SetWidth(250);
        }
        
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            // The same column index is used to read the app feature and to write the GDAL feature.
            gdalFeature.SetField(gdalColumn, mmdFeature.getAttributeTextValue(gdalColumn));
        }
        
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 1, required);
        }
        
        public int getType()
        {
            return 1;
        }
        
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            mmdFeature.setAttributeValue(mmdColumn, gdalFeature.GetFieldAsString(gdalColumn));
        }
    }
    
    /**
     * Inherits the 250-wide OGR string field and the text copying from Text. Only the app type
     * code, 7, is different.
     */
    private class Picture extends Text
    {
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 7, required);
        }
        
        public int getType()
        {
            return 7;
        }
    }
    
    /**
     * Integer column, app code 2, exported as OFTInteger.
     */
    private class Numeric extends Attribute
    {
        public void setType(FieldDefn field)
        {
            field.SetType(ogr.OFTInteger);
        }
        
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            gdalFeature.SetField(gdalColumn, mmdFeature.getAttributeNumericValue(gdalColumn));
        }
        
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 2, required);
        }
        
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            mmdFeature.setAttributeValue(mmdColumn, gdalFeature.GetFieldAsInteger(gdalColumn));
        }
        
        public int getType()
        {
            return 2;
        }
    }
    
    /**
     * Reads OGR 64-bit integer fields on import. On export it inherits Numeric's OFTInteger field
     * type.
     */
    private class Numeric64 extends Numeric
    {
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 2, required);
        }
        
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            // The full 64-bit value goes to the app feature's setAttributeValue.
            mmdFeature.setAttributeValue(mmdColumn, gdalFeature.GetFieldAsInteger64(gdalColumn));
        }
        
        public int getFieldAsInteger(Feature gdalFeature, int column)
        {
            // The 64-bit value is narrowed to int to fit the inherited int signature.
            return (int) (gdalFeature.GetFieldAsInteger64(column));
        }
    }
    
    /**
     * Boolean column, app code 5, stored as an OGR integer with the boolean subtype.
     */
    private class Boolean extends Attribute
    {
        public void setType(FieldDefn field)
        {
            field.SetType(ogr.OFTInteger);
            // The subtype is what getAttributeType and createImportMap check to tell a boolean
            // from a plain integer.
            field.SetSubType(ogr.OFSTBoolean);
        }
        
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            gdalFeature.SetField(gdalColumn, (mmdFeature.getAttributeBooleanValue(gdalColumn) ? 1 : 0));
        }
        
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 5, required);
        }
        
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            // Only a stored value of exactly 1 becomes true here, so 2 is read as false.
            // getFieldAsBoolean treats any non-zero value as true.
            mmdFeature.setAttributeValue(mmdColumn, (gdalFeature.GetFieldAsInteger(gdalColumn) == 1));
        }
        
        public int getType()
        {
            return 5;
        }
    }
    
    /**
     * Date-only column, app code 4.
     */
    private class Date extends Attribute
    {
        /**
         * The calendar is reused on every copyValue call. setTime replaces its whole state before
         * any field is read.
         */
        private Calendar mCalendar = Calendar.getInstance();
        
        public void setType(FieldDefn field)
        {
            field.SetType(ogr.OFTDate);
        }
        
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            // A null date writes nothing, so the GDAL field keeps whatever value it already had.
            if (mmdFeature.getAttributeDateValue(gdalColumn) != null)
            {
                mCalendar.setTime(mmdFeature.getAttributeDateValue(gdalColumn));
                gdalFeature.SetField(gdalColumn, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)  + 1, mCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, (float) 0, 0);
            }
        }
        
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 4, required);
        }
        
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            // Goes through getDate, so an empty GDAL date arrives in the app as the current time.
            mmdFeature.setAttributeValue(mmdColumn, getDate(gdalFeature, gdalColumn));
        }
        
        public int getType()
        {
            return 4;
        }
    }
    
    /**
     * Real column, app code 3, exported with width 19 and 10 decimal places.
     */
    private class Decimal extends Attribute
    {
        public void setType(FieldDefn field)
        {
            field.SetType(ogr.OFTReal);
            field.SetWidth(19);
            field.SetPrecision(10);
        }
        
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            gdalFeature.SetField(gdalColumn, mmdFeature.getAttributeDecimalValue(gdalColumn));
        }
        
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 3, required);
        }
        
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            mmdFeature.setAttributeValue(mmdColumn, gdalFeature.GetFieldAsDouble(gdalColumn));
        }
        
        public int getType()
        {
            return 3;
        }
    }
    
    /**
     * Length and perimeter columns. The app side holds meters, and the GDAL side holds the
     * mapper's larger linear unit.
     */
    private class LinearUnit extends Decimal
    {
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            // Converts from meters into the configured unit on the way out.
            gdalFeature.SetField(gdalColumn, mLinearUnits.fromMeters(mmdFeature.getAttributeDecimalValue(gdalColumn)));
        }

        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            mmdFeature.setAttributeValue(mmdColumn, getFieldAsDouble(gdalFeature, gdalColumn));
        }
        
        /**
         * The override converts back to meters, so both copyValueToMmd and outside callers of
         * getFieldAsDouble get meters.
         */
        public double getFieldAsDouble(Feature gdalFeature, int column)
        {
            return mLinearUnits.toMeters(gdalFeature.GetFieldAsDouble(column));
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, double value)
        {
            gdalFeature.SetField(column, mLinearUnits.fromMeters(value));
        }
    }

    /**
     * Area column. The app side holds square meters, and the GDAL side holds the configured area
     * unit.
     */
    private class AreaUnit extends Decimal
    {
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            gdalFeature.SetField(gdalColumn, mAreaUnits.fromSquareMeters(mmdFeature.getAttributeDecimalValue(gdalColumn)));
        }

        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            mmdFeature.setAttributeValue(mmdColumn, getFieldAsDouble(gdalFeature, gdalColumn));
        }
        
        public double getFieldAsDouble(Feature gdalFeature, int column)
        {
            return mAreaUnits.toSquareMeters(gdalFeature.GetFieldAsDouble(column));
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, double value)
        {
            gdalFeature.SetField(column, mAreaUnits.fromSquareMeters(value));
        }
    }
    
    /**
     * Horizontal or vertical RMS column. It is a decimal in meters on the app side, and text in
     * the small linear unit on the GDAL side.
     */
    private class Rms extends Attribute
    {
        private NumberFormat mParser;
        
        private Rms()
        {
            // Parsing uses the same default locale that setAttributeValue formats with, so a
            // decimal comma written out is read back correctly.
            mParser = NumberFormat.getInstance(Locale.getDefault());
        }
        
        public void setType(FieldDefn field)
        {
            field.SetType(ogr.OFTString);
            // Exported as an 8-character string field.
            field.SetWidth(8);
        }
        
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            // Calls the overridden setAttributeValue so the unit conversion and formatting below
            // apply.
            setAttributeValue(gdalFeature, gdalColumn, mmdFeature.getAttributeDecimalValue(gdalColumn));
        }
        
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 3, required);
        }
        
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            try
            {
                // If the text does not parse, the failure is logged and the app feature's value is
                // left unchanged.
                mmdFeature.setAttributeValue(mmdColumn, getFieldAsDouble(gdalFeature, gdalColumn));
            }
            catch (ParseException e)
            {
                Log.d("OGRFieldMapper", e.toString());
            }
        }
        
        public double getFieldAsDouble(Feature gdalFeature, int column) throws ParseException
        {
            // NumberFormat parses the leading number of the text, for example "1,5" as 1.5 in a
            // comma-decimal locale, and converts it from the small unit to meters.
            Number number = mParser.parse(gdalFeature.GetFieldAsString(column));
            return mSmallLinearUnits.toMeters(number.doubleValue());
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, double value)
        {
            // Rounds to three decimals after converting: a converted value of 1.23456 is stored as
            // "1.235", or "1,235" in a comma-decimal locale.
            gdalFeature.SetField(column, String.format(Locale.getDefault(), "%.3f", mSmallLinearUnits.fromMeters(value)));
        }
        
        public int getType()
        {
            return 3;
        }
    }

    /**
     * Satellite count column. It is an integer (code 2) on the app side and plain digits in a
     * 2-character string on the GDAL side.
     */
    private class Satellites extends Attribute
    {
        private NumberFormat mParser;
        
        private Satellites()
        {
            mParser = NumberFormat.getInstance(Locale.getDefault());
        }
        
        public void setType(FieldDefn field)
        {
            field.SetType(ogr.OFTString);
            field.SetWidth(2);
        }
        
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            setAttributeValue(gdalFeature, gdalColumn, mmdFeature.getAttributeNumericValue(gdalColumn));
        }
        
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 2, required);
        }
        
        /**
         * Unparseable text is logged and skipped, so the app value stays unchanged.
         */
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            try
            {
                mmdFeature.setAttributeValue(mmdColumn, getFieldAsInteger(gdalFeature, gdalColumn));
            }
            catch (ParseException e)
            {
                Log.d("OGRFieldMapper", e.toString());
            }
        }
        
        public int getFieldAsInteger(Feature gdalFeature, int column) throws ParseException
        {
            Number number = mParser.parse(gdalFeature.GetFieldAsString(column));
            // intValue drops any fraction, so text "7.9" becomes 7.
            return number.intValue();
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, int value)
        {
            // Written as a bare integer in the default locale, for example 12 becomes "12".
            gdalFeature.SetField(column, String.format(Locale.getDefault(), "%d", value));
        }
        
        public int getType()
        {
            return 2;
        }
    }
    
    /**
     * PDOP column. It is a decimal on the app side and one-decimal text in a 5-character string
     * field on the GDAL side.
     */
    private class Pdop extends Attribute
    {
        private NumberFormat mParser;
        
        private Pdop()
        {
            mParser = NumberFormat.getInstance(Locale.getDefault());
        }
        
        public void setType(FieldDefn field)
        {
            field.SetType(ogr.OFTString);
            field.SetWidth(5);
        }
        
        public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
        {
            setAttributeValue(gdalFeature, gdalColumn, mmdFeature.getAttributeDecimalValue(gdalColumn));
        }
        
        public void addMmdAttr(GisData.GisLayer layer, String name, boolean required)
        {
            layer.addAttribute(name, 3, required);
        }
        
        public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
        {
            try
            {
                mmdFeature.setAttributeValue(mmdColumn, getFieldAsDouble(gdalFeature, gdalColumn));
            }
            catch (ParseException e)
            {
                Log.d("OGRFieldMapper", e.toString());
            }
        }
        
        public double getFieldAsDouble(Feature gdalFeature, int column) throws ParseException
        {
            Number number = mParser.parse(gdalFeature.GetFieldAsString(column));
            // Unlike Rms, no unit conversion is applied.
            return number.doubleValue();
        }
        
        public void setAttributeValue(Feature gdalFeature, int column, double value)
        {
            // Rounded to one decimal, so 2.34 is stored as "2.3".
            gdalFeature.SetField(column, String.format(Locale.getDefault(), "%.1f", value));
        }
        
        public int getType()
        {
            return 3;
        }
    }
    
    /**
     * Resource ids of the column names that get special handling. mNames holds their localized
     * strings at the same indexes.
     */
    private final int[] mIds = new int[] { R.string.area, R.string.length, R.string.perimeter, R.string.satellites, R.string.pdop, R.string.hrms, R.string.vrms, R.string.picture1, R.string.picture2, R.string.picture3, R.string.picture4, R.string.picture };
    private String[] mNames = new String[mIds.length];
    private LinearUnits mSmallLinearUnits;
    private LinearUnits mLinearUnits;
    private AreaUnits mAreaUnits;
    private ArrayList<Attribute> mAttributes;
    
    /**
     * Looks up the localized name by the id's position in mIds. Every caller here passes an id
     * listed in mIds, so the index is always found.
     */
    private String getString(int id)
    {
        int index = getIdIndex(id);
        return mNames[index];
    }
    
    /**
     * Linear search that returns -1 when the id is not in mIds.
     */
    private int getIdIndex(int id)
    {
        int i;
        
        for (i = 0; i < mIds.length; i++)
        {
            if (mIds[i] == id)
            {
                break;
            }
        }
        return (i < mIds.length ? i : -1);
    }
    
    /**
     * Exact, case-sensitive match of a field name against a localized special name.
     */
    private boolean isNameEqual(String name, int id)
    {
        return name.equals(getString(id));
    }

    /**
     * A field counts as a picture only if it is an OGR string and its name matches one of the five
     * localized picture names. Static, so it reads the names from the Context rather than from
     * mNames.
     */
    private static boolean isPicture(FieldDefn field, Context context)
    {
        boolean picture = false;
        
        if (field.GetFieldType() == ogr.OFTString)
        {
            String name = field.GetName();
            picture = (name.equals(context.getString(R.string.picture)) ||
                       name.equals(context.getString(R.string.picture1)) ||
                       name.equals(context.getString(R.string.picture2)) ||
                       name.equals(context.getString(R.string.picture3)) ||
                       name.equals(context.getString(R.string.picture4)));
        }
        return picture;
    }
    
    /**
     * Static classification of an OGR field into an app type code. It looks only at the OGR type,
     * the boolean subtype and the picture names, so RMS, PDOP and satellite strings come out as
     * text (1). OGR types not listed return 0.
     */
    public static int getAttributeType(String name, FieldDefn field, Context context)
    {
        int gdalType = field.GetFieldType();
        int mmdType = 0;
        
        switch (gdalType)
        {
        case ogr.OFTInteger:
            if (field.GetSubType() == ogr.OFSTBoolean)
            {
                mmdType = 5;
            }
            else
            {
                mmdType = 2;
            }
            break;
            
        case ogr.OFTInteger64:
            mmdType = 2;
            break;

        case ogr.OFTReal :
            mmdType = 3;
            break;
            
        case ogr.OFTString :
            if (isPicture(field, context))
            {
                mmdType = 7;
            }
            else
            {
                mmdType = 1;
            }
            break;
            
        case ogr.OFTDate :
            mmdType = 4;
            break;
        }
        return mmdType;
    }
    
    /**
     * Builds a mapper whose strategies follow the app layer's attributes in order, so entry i
     * describes attribute i. addFieldByMmd throws for an unsupported type code.
     */
    public static OGRFieldMapper createExportMap(GisData.GisLayer layer, int smallLinearUnit, int areaUnit, Context context)
    {
        OGRFieldMapper map = new OGRFieldMapper(smallLinearUnit, areaUnit, context);
        
        map.mAttributes = new ArrayList<Attribute>(layer.getAttributeCount());
        for (int i = 0; i < layer.getAttributeCount(); i++)
        {
            int type = layer.getAttributeType(i);
            map.addFieldByMmd(layer.getAttributeName(i), type, context);        
        }
        return map;
    }
    
    /**
     * Chooses strategies from the OGR field type and then from the field name. Special names take
     * priority over the generic decimal, picture and text handling.
     */
    public static OGRFieldMapper createImportMap(Layer layer, int smallLinearUnit, int areaUnit, Context context)
    {
        OGRFieldMapper map = new OGRFieldMapper(smallLinearUnit, areaUnit, context);
        FeatureDefn featureDefn = layer.GetLayerDefn();

        // Every field adds one entry, so list positions line up with GDAL column indexes; types
        // not handled below are read as text.
        map.mAttributes = new ArrayList<Attribute>(layer.GetLayerDefn().GetFieldCount());
        for (int i = 0; i < featureDefn.GetFieldCount(); i++)
        {
            FieldDefn field = featureDefn.GetFieldDefn(i);
            switch (field.GetFieldType())
            {
            case ogr.OFTDate:
                map.mAttributes.add(map.new Date());
                break;
                
            case ogr.OFTReal:
                {
                    String name = field.GetName();
                    // Name checks run only for real fields, so a length column stored as an
                    // integer is handled as a plain Numeric.
                    if (map.isNameEqual(name, R.string.length) || map.isNameEqual(name, R.string.perimeter))
                    {
                        map.mAttributes.add(map.new LinearUnit());
                    }
                    else if (map.isNameEqual(name, R.string.area))
                    {
                        map.mAttributes.add(map.new AreaUnit());
                    }
                    else
                    {
                        map.mAttributes.add(map.new Decimal());
                    }
                }
                break;
                
            case ogr.OFTString:
                {
                    String name = field.GetName();
                    // RMS, satellites and PDOP names are checked before pictures, and any other
                    // string falls through to Text.
                    if (map.isNameEqual(name, R.string.hrms) || map.isNameEqual(name, R.string.vrms))
                    {
                        map.mAttributes.add(map.new Rms());
                    }
                    else if (map.isNameEqual(name, R.string.satellites))
                    {
                        map.mAttributes.add(map.new Satellites());
                    }
                    else if (map.isNameEqual(name, R.string.pdop))
                    {
                        map.mAttributes.add(map.new Pdop());
                    }
                    else if (isPicture(field, context))
                    {
                        map.mAttributes.add(map.new Picture());
                    }
                    else
                    {
                        map.mAttributes.add(map.new Text());
                    }
                }
                break;
                
            case ogr.OFTInteger:
                if (field.GetSubType() == ogr.OFSTBoolean)
                {
                    map.mAttributes.add(map.new Boolean());
                }
                else
                {
                    map.mAttributes.add(map.new Numeric());
                }
                break;
            
            case ogr.OFTInteger64:
                map.mAttributes.add(map.new Numeric64());
                break;
                
            default:
                map.mAttributes.add(map.new Text());
                break;
            }
        }
        return map;
    }
    
    /**
     * Uses the app layer's name for attribute i. The mapper must already hold a strategy at index
     * i, which createExportMap ensures.
     */
    public void createField(GisData.GisLayer layer, Layer gdalLayer, int i)
    {
        String name = layer.getAttributeName(i);
        createField(name, gdalLayer, i);
    }
    
    public void createField(String name, Layer gdalLayer, int i)
    {
        FieldDefn field = new FieldDefn();
        
        field.SetName(name);
        mAttributes.get(i).setType(field);
        // Any OGR error while adding the field ends the export with a RuntimeException.
        if (gdalLayer.CreateField(field, 1) != ogr.OGRERR_NONE)
        {
            throw new RuntimeException("Attribute creation failed");
        }
    }

    /**
     * Works only while the strategy list stays aligned with the GDAL columns, because the index
     * picks the strategy and is also the column written.
     */
    public void copyValue(GisData.GisLayer.GisFeature mmdFeature, Feature gdalFeature, int gdalColumn)
    {
        mAttributes.get(gdalColumn).copyValue(mmdFeature, gdalFeature, gdalColumn);
    }
    
    /**
     * Adds an app attribute named after the OGR field, with the type code of that column's
     * strategy.
     */
    public void createMmdField(GisData.GisLayer layer, FieldDefn field, int gdalColumn, boolean required)
    {
        mAttributes.get(gdalColumn).addMmdAttr(layer, field.GetName(), required);
    }
    
    public void copyValueToMmd(Feature gdalFeature, int gdalColumn, GisData.GisLayer.GisFeature mmdFeature, int mmdColumn)
    {
        mAttributes.get(gdalColumn).copyValueToMmd(gdalFeature, gdalColumn, mmdFeature, mmdColumn);
    }
    
    /**
     * Appends one strategy for an app type code, and the name decides the special unit or text
     * handling. For example, a code-3 attribute named like the localized "area" becomes an
     * AreaUnit.
     */
    public void addFieldByMmd(String name, int type, Context context)
    {
        switch (type)
        {
        case 5:
            mAttributes.add(new Boolean());
            break;
            
        case 4:
            mAttributes.add(new Date());
            break;
            
        case 2:
            // A code-2 column matching the satellites name is exported as text.
            if (isNameEqual(name, R.string.satellites))
            {
                mAttributes.add(new Satellites());
            }
            else
            {
                mAttributes.add(new Numeric());
            }
            break;
            
        case 3:
            // Length and perimeter are checked before area, RMS and PDOP. Any other decimal
            // becomes a plain Decimal.
            if (isNameEqual(name, R.string.length) || isNameEqual(name, R.string.perimeter))
            {
                mAttributes.add(new LinearUnit());
            }
            else if (isNameEqual(name, R.string.area))
            {
                mAttributes.add(new AreaUnit());
            }
            else if (isNameEqual(name, R.string.hrms) || isNameEqual(name, R.string.vrms))
            {
                mAttributes.add(new Rms());
            }
            else if (isNameEqual(name, R.string.pdop))
            {
                mAttributes.add(new Pdop());
            }
            else
            {
                mAttributes.add(new Decimal());
            }
            break;
            
        // Codes 1, 6, 7 and 8 are all exported as 250-wide text, so a picture column (7) gets the
        // same OGR field as plain text.
        case 1:
        case 6:
        case 7:
        case 8:
                mAttributes.add(new Text());
            break;
                
        default:
            // Any other code, including 0, stops the export.
            throw new RuntimeException("Not supported attribute type");
        }
    }
    
    /**
     * Later strategies move down one index, so their GDAL column indexes must shift the same way.
     */
    public void removeField(int column)
    {
        mAttributes.remove(column);
    }

    public Attribute getAttribute(int column)
    {
        return mAttributes.get(column);
    }
    
    public int fieldCount()
    {
        return mAttributes.size();
    }
}
