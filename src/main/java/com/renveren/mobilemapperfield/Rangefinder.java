/*
 * Assembles one rangefinder sentence at a time from bytes fed to measured, then keeps the decoded
 * measurements for getDistance and getBearing. A sentence starts at '$' and must carry the
 * "$PLTIT" header. It ends with CR LF and is accepted only when the XOR checksum after '*'
 * matches. Its comma-separated payload is then split into a message type and up to four value/unit
 * pairs. Every finished sentence, valid or not, first resets the stored measurements, so the
 * getters describe only the latest one.
 */
package com.renveren.mobilemapperfield;

public class Rangefinder {
    /**
     * Holds the sentence being built; lengthData mirrors its length and is zero between sentences.
     */
    private StringBuilder sbData      = new StringBuilder();
    /**
     * Payload between the first comma and '*', set only after the checksum passes.
     */
    private String        sData       = null;
    private int           lengthData  = 0;

    private static final  int    maxMeasurements = 4;
    private static final  int    maxMessageLength  = 20 * 1024;

    private static final  double FEET_TO_METER = 0.3048;
    private static final  double GRAD_TO_DEGREE = 0.9;

    /**
     * Takes one byte from the stream and returns true only when it completes a valid
     * horizontal-vector sentence that has a horizontal distance unit; callers then read
     * getDistance and getBearing.
     */
    boolean measured(int data){
        char c = (char)data;
        // Bytes that arrive while no sentence is open are ignored until a '$' starts the next one.
        if (c != '$' && lengthData == 0){
            return false;
        }
        sbData.append(c);
        lengthData = sbData.length();
        // Message header must be "$PLTIT"
        boolean valid;
        // Checks positions 1 to 5 against the header as each byte arrives; a mismatching byte is
        // dropped together with everything before it.
        switch (lengthData){
            case 2: valid = sbData.charAt(1) == 'P'; break;
            case 3: valid = sbData.charAt(2) == 'L'; break;
            case 4: valid = sbData.charAt(3) == 'T'; break;
            case 5: valid = sbData.charAt(4) == 'I'; break;
            case 6: valid = sbData.charAt(5) == 'T'; break;
            default: valid = true; break;
        }
        if (!valid){         // Not valid message from Trupulse
            sbData.delete(0, lengthData);
            lengthData = 0;
        }
        // The length floor keeps a short run ending in CR LF from being treated as a whole
        // sentence.
        if (lengthData > 14 && sbData.charAt(lengthData-2) == '\r' &&
            sbData.charAt(lengthData-1) == '\n'){ // End message
            InitTPMeasurements();
            sbData.delete(lengthData -2, lengthData);
            lengthData -= 2;
            int checkSum = 0;
            // The XOR covers the characters after '$' up to, but not including, the "*hh" trailer:
            // with CR LF removed the last three characters are '*' and two digits, so i stops
            // before index lengthData-3.
            for (int i=1; i < lengthData - 3; i++){     // checksum
                checkSum = checkSum ^ sbData.charAt(i);     // calculate
            }
            int x = sbData.lastIndexOf("*") + 1;
            // Accepts exactly two hex digits after the last '*' and nothing else: "...*3A" with
            // lengthData 20 gives x = 18, and the value of those digits must equal the computed
            // XOR.
            if (x == lengthData - 2 && Character.digit(sbData.charAt(x), 16) >= 0 &&
                Character.digit(sbData.charAt(x + 1), 16) >= 0 &&
                Integer.parseInt(sbData.substring(x), 16) == checkSum){
                sData = sbData.substring(sbData.indexOf(",") + 1, x - 1);
                parsingTPMeasurements();
            }
            // The buffer is cleared whatever the checksum result, so the next '$' starts fresh.
            sbData.delete(0, lengthData);
            lengthData = 0;
            if (id == TPMessageType.HorVector && unitId[TPLineMeasType.HorDistance.ordinal()] != TPUnits.NoData){
                return true;
            }
        }
        if (lengthData > maxMessageLength){   // Too long message
            sbData.delete(0, lengthData);
            lengthData = 0;
        }
        return false;
    }

    enum TPMessageType {Uncollected, HorVector, MissingLine, HeightTree, DiAmeter};
    enum TPLineMeasType {HorDistance, Azimuth, Inclination, SlopeDistance};
    enum TPDimensionMeasType {Height, Diameter};
    enum TPUnits {NoData, Feet, Yards, Meters, Inches, Centimeters, Degrees, Grads};

    /**
     * Type of the last finished sentence; the getters return zero unless it is HorVector.
     */
    private TPMessageType id = TPMessageType.Uncollected;
    /**
     * value and unitId are parallel, indexed by TPLineMeasType ordinal for line messages; NoData
     * marks a slot with no reading.
     */
    private double[]   value     = {0, 0, 0, 0};
    private TPUnits[]  unitId    = {TPUnits.NoData, TPUnits.NoData, TPUnits.NoData, TPUnits.NoData};

    private void InitTPMeasurements() {
        id = TPMessageType.Uncollected;
        for (int i = 0; i < maxMeasurements; ++i) {
            value[i]  = 0;
            unitId[i] = TPUnits.NoData;
        }
    }

    private void parsingTPMeasurements(){
        String[] sFields= sData.split(",");
        int indexValue, indexUnit, i;
        // Between 3 and 9 fields: the type code plus at most four pairs, so i never passes index 3
        // of the four-slot arrays.
        if(sFields.length > 2 && sFields.length < 10){
            // Maps a two-letter code to the enum by its even offset in the table: "HV" at 2 gives
            // HorVector, "DA" at 8 gives DiAmeter. An odd hit such as "AH" at 1 is rejected, and
            // with no match id stays Uncollected.
            if ((indexValue = "NAHVMLHTDA".indexOf(sFields[0])) >= 0 &&
                            indexValue % 2 == 0 && sFields[0].length() == 2){
                id = TPMessageType.values()[indexValue/2];
            }
            // Pairs start at field 1: "HV,12.5,M,45.0,D" stores 12.5 Meters in slot 0 and 45.0
            // Degrees in slot 1. A pair with either field empty leaves its slot at zero with
            // NoData.
            for(i = 0, indexValue = 1; indexValue < sFields.length - 1; i += 1, indexValue += 2){
                if (!sFields[indexValue].equals("") && !sFields[indexValue + 1].equals("")){
                    value[i] = Double.parseDouble(sFields[indexValue]);
                    // The one-letter unit code's offset in the table is its TPUnits ordinal; an
                    // unknown code keeps NoData while the value stays stored.
                    if((indexUnit = "NFYMICDG".indexOf(sFields[indexValue + 1])) >= 0 &&
                            sFields[indexValue + 1].length() == 1){
                        unitId[i] = TPUnits.values()[indexUnit];
                    }
                }
            }
        }
    }

    /*
     * This method returns zero value in case of no
     * information about distance.
     * */
    public double getDistance() {
        // Converts slot 0 to meters, e.g. 10 yards times 0.9144 gives 9.144; any unit other than
        // feet, yards or meters yields zero.
        if(id == TPMessageType.HorVector){
            double cff;
            int    iField = TPLineMeasType.HorDistance.ordinal();
            switch(unitId[iField]){
                case Feet:
                    cff = FEET_TO_METER;
                    break;
                case Yards:
                    cff = FEET_TO_METER * 3;
                    break;
                case Meters:
                    cff = 1.d;
                    break;
                default:
                    return (0.d);
            }
            return (cff * value[iField]);
        }
        return 0.d;
    }

    /*
     * This method returns decimal degrees bearing value,
     * or (0) value in case of no information about bearing.
     * */
    public double getBearing() {
        // Reads the azimuth from slot 1. Grads scale by 0.9, so 100 grads gives 90 degrees, and
        // any unit other than degrees or grads yields zero.
        if(id == TPMessageType.HorVector){
            int iField =TPLineMeasType.Azimuth.ordinal();
            switch(unitId[iField]){
                case Degrees:
                    return (value[iField]);
                case Grads:
                    return (GRAD_TO_DEGREE * value[iField]);
            }
        }
        return 0.d;
    }
}
