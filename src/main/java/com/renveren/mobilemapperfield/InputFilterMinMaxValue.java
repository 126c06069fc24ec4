package com.renveren.mobilemapperfield;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text is a number inside the range or the start of one.
 * Returning null keeps the edit and returning "" drops it.
 */
public class InputFilterMinMaxValue implements InputFilter {
    private double double_min, double_max;
    private int countNumberAfterPoints;
    private int int_min, int_max;
    private boolean type_int;

    public InputFilterMinMaxValue(double double_min, double double_max, int countPoints) {     //type_double
        this.type_int = false;
        this.double_min = double_min;
        this.double_max = double_max;
        this.countNumberAfterPoints = countPoints;
    }

    public InputFilterMinMaxValue(int int_min, int int_max) {                                  //type_int
        this.type_int = true;
        this.int_min = int_min;
        this.int_max = int_max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (type_int) {
            return filter_int(source, start, end, dest, dstart, dend);
        } else {
            return filter_dbl(source, start, end, dest, dstart, dend);
        }
    }

    public CharSequence filter_dbl(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        double input_double;
        // The text the field would hold after the edit is the part before dstart, the new input,
        // and the part after dend.
        String input_text = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend);

        int length = input_text.length();
        // A lone "-" or "." cannot be parsed, so it is accepted as the start of a number. "-" is
        // accepted only when negative values are allowed.
        if (length == 1) {
            if (input_text.charAt(0) == '-') {
                if (double_min >= 0) {
                    return "";
                }
                else {
                    return null; // permission to input "-"
                }
            }
            else if (input_text.charAt(0) == '.') {
                return null;  //permission to input "."
            }
        }

        if (length == 2) {
            if (input_text.equalsIgnoreCase("-.")) {
                if (double_min >= 0) {
                    return "";
                }
                else {
                    return null; // permission to input "-."
                }
            }
        }

        try {
            input_double = Double.parseDouble(input_text);

            if (isInRange(double_min, double_max, input_double)) {

                int index_point = input_text.indexOf('.');
                if (index_point < 0) {
                    return null;
                } else {
                    // For example, "12.345" has its point at index 2 and length 6, so 6 - 2 - 1 =
                    // 3 digits follow the point.
                    int countNumbersAfterPoint = length - index_point - 1;
                    if (countNumbersAfterPoint > countNumberAfterPoints) {
                        return "";
                    } else {
                        return null;
                    }
                }

            }

            // Text that is still the start of an allowed value is kept so it can be completed.
            int point = input_text.indexOf('.');
            int decimals = point < 0 ? 0 : length - point - 1;
            if ((point < 0 || decimals < countNumberAfterPoints)
                    && canBeCompleted(input_double, Math.min(double_min, double_max), Math.max(double_min, double_max), Math.pow(10, -decimals), point < 0)) {
                return null;
            }
        } catch (NumberFormatException nfe) { }

        // Text that cannot be parsed, or is out of range and cannot be completed, is rejected.
        return "";
    }

    public CharSequence filter_int(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int input_int;
        String input_text = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend);

        // A lone "-" is accepted whatever int_min is.
        if (input_text.equalsIgnoreCase("-")) {
            return null;
        }

        try {
            input_int = Integer.parseInt(input_text);

            if (isInRange(int_min, int_max, input_int))
                return null;

            if (canBeCompleted(input_int, Math.min(int_min, int_max), Math.max(int_min, int_max), 1, true))
                return null;

        } catch (NumberFormatException nfe) { }
        return "";
    }

    /**
     * The bounds may be given in either order, and both ends are inclusive.
     */
    private boolean isInRange(double a, double b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    /**
     * Whether typing further digits after the value can reach [lo, hi]. Digits appended to the
     * value span [value, value + span); grows tells whether digits before the point may follow.
     */
    private boolean canBeCompleted(double value, double lo, double hi, double span, boolean grows) {
        if (value < 0) return false;
        for (; value <= hi; value *= 10, span *= 10) {
            if (value + span > lo) return true;
            if (!grows || value == 0) break;
        }
        return false;
    }
}
