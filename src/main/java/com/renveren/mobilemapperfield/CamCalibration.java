/*
 * Reads camera calibration entries from an XML stream and picks the one whose coefficients are
 * used, falling back to built-in defaults. The constructor parses each calibration element into an
 * Info. Among the entries marked active, it keeps the one whose type ranks highest in
 * CALIBRATION_ORDER. Callers read the chosen ax, bx, ay and by through the getters, and
 * hasCalibration tells whether anything other than the defaults was chosen.
 */
package com.renveren.mobilemapperfield;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CamCalibration {
    private static final String TAG = "CamCalibration";
    /**
     * Ranked from lowest to highest; a type's index in this array is its priority.
     */
    private static String[] CALIBRATION_ORDER = {"generic", "SimpleUserCalibration", "FullUserCalibration"};

    private List<Info> mCalibrations = new ArrayList<Info>(3);

    /**
     * Fields absent from the XML keep Java defaults, so an entry without an active element is
     * never chosen and one without a type ranks -1.
     */
    private class Info {
        boolean isActive;
        String type;
        double ax;
        double bx;
        double ay;
        double by;
    }

    private Info mDefault = new Info();
    private Info mActive;

    public CamCalibration(InputStream in) {
        mDefault.isActive = true;
        mDefault.ax = -13.5245;
        mDefault.bx = 1490;
        mDefault.ay = -230.52;
        mDefault.by = 3203;
        // The defaults have no type, so their priority is -1 and any active entry with a listed
        // type replaces them.
        mActive = mDefault;

        if(in != null) {
            parse(in);
        }

        if(mCalibrations.size() > 0) {
            for(Info calibration : mCalibrations) {
                if(calibration.isActive) {
                    int prioActive = getPriority(mActive);
                    int prioCalibration = getPriority(calibration);
                    // Strictly greater, so among entries of equal type the first in document order
                    // wins; e.g. active generic then active FullUserCalibration gives priorities 0
                    // then 2, ending on the latter.
                    if(prioCalibration > prioActive) {
                        mActive = calibration;
                    }
                }
            }
        }
    }

    private void parse(InputStream in) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Entity expansion and DOCTYPE declarations are turned off; if the DOCTYPE feature is not
        // supported, the error is only logged and parsing goes on.
        dbFactory.setExpandEntityReferences(false);
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.d(TAG, e.toString());
        }
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);
            NodeList nList = doc.getElementsByTagName("calibration");
            // A parse or number error ends the whole loop; entries added before it stay in the
            // list, and the one being built is lost.
            for(int i = 0; i < nList.getLength(); ++i) {
                Node node = nList.item(i);
                NodeList nodes2 = node.getChildNodes();
                final Info info = new Info();
                for(int j = 0; j < nodes2.getLength(); ++j) {
                    Node node2 = nodes2.item(j);
                    String val = node2.getTextContent();
                    // Whitespace text nodes between elements are also visited, but their names
                    // match no case, so they are ignored.
                    switch(node2.getNodeName()) {
                        case "active":
                            info.isActive = Boolean.parseBoolean(val);
                            break;
                        case "type":
                            info.type = val;
                            break;
                        case "ax":
                            info.ax = Double.parseDouble(val);
                            break;
                        case "bx":
                            info.bx = Double.parseDouble(val);
                            break;
                        case "ay":
                            info.ay = Double.parseDouble(val);
                            break;
                        case "by":
                            info.by = Double.parseDouble(val);
                            break;
                    }
                }
                mCalibrations.add(info);
            }
        } catch (NumberFormatException | ParserConfigurationException | SAXException | IOException e) {
        }
    }

    private int getPriority(Info cal) {
        int len = CALIBRATION_ORDER.length;
        for(int i = 0; i < len; ++i) {
            if(cal.type != null && !cal.type.isEmpty() && CALIBRATION_ORDER[i].equals(cal.type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * False when the stream gave no entries or none of them outranked the defaults.
     */
    public boolean hasCalibration() {
        return mCalibrations.size() > 0 && mActive != mDefault;
    }

    double getAx() {
        return mActive.ax;
    }
    double getBx() {
        return mActive.bx;
    }
    double getAy() {
        return mActive.ay;
    }
    double getBy() {
        return mActive.by;
    }
}
