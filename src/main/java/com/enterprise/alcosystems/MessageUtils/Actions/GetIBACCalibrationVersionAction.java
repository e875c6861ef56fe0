/*
 * Reads the calibration date from a device reply's text and stores it in Session.CALIBRATION_DATE
 * as a GMT calendar. The three numbers between the "126 " and "127 " markers are read as day,
 * month and year, and each is lowered by one first.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;
import com.enterprise.alcosystems.Session;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GetIBACCalibrationVersionAction implements IAction {

    @Override
    public void invoke(IBACMessage message) {
        convertMessage(message.toString());
    }

    /**
     * Example
     * 126 23 4 86
     */
    private void convertMessage(String textVersion) {
        int startIndex = textVersion.indexOf("126 ");
        int endIndex = textVersion.indexOf("127 ");
        // If "127 " is not in the text, endIndex is -1 and substring throws. Fewer than three
        // numbers make the array access throw. invoke catches neither.
        String calibrationDate = textVersion.substring(startIndex + "126 ".length(), endIndex);
        String[] separatedVersion = calibrationDate.split(" ");

        int day = Integer.parseInt(separatedVersion[0]) - 1; // calibration date starts summing by 1
        int month = Integer.parseInt(separatedVersion[1]) - 1;
        int year = Integer.parseInt(separatedVersion[2]) - 1;
        Calendar version = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // The lowered year is taken as an offset and 2000 is added to it.
        version.set(year + 2000, month - 1, day); /* Calendar months are zero-based */
        Session.CALIBRATION_DATE = version;
    }
}
