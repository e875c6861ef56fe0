/*
 * Reads the device firmware version and the calibration count from a reply's text and writes both
 * to Session. The three single-digit fields after "126 " are each lowered by one and joined with
 * dots. A version of "3.1.1" or higher enables IS_CAP2_MESSAGE_AVAILABLE. Any two numbers after
 * the version become CALIBRATION_COUNT, and -1 marks a count that is absent or could not be
 * parsed.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import android.util.Log;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;
import com.enterprise.alcosystems.Session;
import com.enterprise.alcosystems.utility.ALLogging;

import java.util.regex.Pattern;

public class GetIBACDeviceVersionAction implements IAction {

    /**
     * Compiled pattern
     */
    private static final Pattern SPACE = Pattern.compile(" ");

    @Override
    public void invoke(IBACMessage message) {
        convertMessage(message.toString());
    }

    /**
     * Example
     * 126 23 4 86 44 0
     */
    private void convertMessage(String textVersion) {

        textVersion = textVersion + "."; // needed for correct substring when numbers are 255 255
        int startIndex = textVersion.indexOf("126 ");
        // Searching for "127 ." matches only a "127 " at the very end of the text, so a 127 among
        // the fields before it is not taken as the end marker.
        int endIndex = textVersion.indexOf("127 .");
        String version = textVersion.substring(startIndex + "126 ".length(), endIndex);

        // Fixed offsets 0, 2 and 4 assume single-digit fields separated by one space. For example,
        // "4 2 2" gives 3, 1 and 1, which is version "3.1.1".
        String substring1 = version.substring(0, 1);
        String substring2 = version.substring(2, 3);
        String substring3 = version.substring(4, 5);

        int intVer1 = Integer.parseInt(substring1) - 1; // IBAC version startts summing by 1
        int intVer2 = Integer.parseInt(substring2) - 1;
        int intVer3 = Integer.parseInt(substring3) - 1;

        // Creating the complete version
        final StringBuilder sb = new StringBuilder(32);
        sb.append(intVer1);
        sb.append('.').append(intVer2);
        sb.append('.').append(intVer3);
        Session.IBAC_VERSION = sb.toString();
        // This is a string comparison. It agrees with numeric order here because each part is a
        // single digit.
        if (Session.IBAC_VERSION.compareTo("3.1.1") >= 0) {
            Session.IS_CAP2_MESSAGE_AVAILABLE = true;
        } else {
            Session.IS_CAP2_MESSAGE_AVAILABLE = false;
        }

        if (version.length() > 5) {
            try {
                // obtaining Calibration Count from the two values after the version
                String countString = version.substring(6);
                String[] splittedCountString = SPACE.split(countString);
                int highByte = Integer.parseInt(splittedCountString[0]);
                int lowByte = Integer.parseInt(splittedCountString[1]);
                // A pair of 255 values is kept as 255 with no offset removed. Otherwise each byte
                // is lowered by one and combined. For example, 2 and 11 become 1 and 10, and (1 <<
                // 8) | 10 is 266.
                if ((highByte == 255) && (lowByte == 255)) {
                    Session.CALIBRATION_COUNT = 255;
                } else {
                    // combining an integer from 2 bytes
                    highByte = highByte - 1;
                    lowByte = lowByte - 1;
                    Session.CALIBRATION_COUNT = (highByte << 8) | (lowByte);
                }
                Log.d("IBAC", "CALIBRATION_COUNT: " + Session.CALIBRATION_COUNT);
            } catch (Exception e) {
                ALLogging.e("Problem getting the CALIBRATION_COUNT, set to -1:\n", e);
                Session.CALIBRATION_COUNT = -1; // means problems
            }
        } else {
            Session.CALIBRATION_COUNT = -1; // just our IBAC, not firmware IBAC
        }
    }
}
