/*
 * Date message whose frame is built fresh from the current UTC time on every getRawMessage call,
 * and whose equals accepts any framed message of the right length rather than one fixed frame.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.util.Log;

import com.enterprise.alcosystems.utility.SessionUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UTCMessage  extends IBACMessage {
    private static final int BYTE_FROM_AV = 126;
    private static final int BYTE_TO_AV = 127;

	public UTCMessage() {
		super();

	}

	@Override
	public boolean equals(Object msg) {
        boolean result = false;
        if (msg instanceof IBACMessage) {
            IBACMessage msgObj = (IBACMessage)msg;
            int[] rMsg = msgObj.getRawMessage();
            if (rMsg.length == 10) {
                if (rMsg[0] == BYTE_FROM_AV && rMsg[rMsg.length-1] == BYTE_TO_AV) {
                    result = true;
                }
            }
        }
        return result;
	}
	
	@Override
	public int[] getRawMessage() {
        Calendar cal = null;
        try {
            cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        } catch (Exception e) {
            Log.e("UTCMessage", e.toString());
            cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        }
        // Random index from 1 to 4; each call also overwrites the shared SessionUtils.SESSION_LED,
        // so every read of the raw message, including the one equals makes on a compared
        // UTCMessage, changes it.
        int colorIdx = (int)(Math.random()*4) + 1;
        SessionUtils.SESSION_LED = SessionUtils.LedLightCode.values()[colorIdx];
        // Example: at 14:05 on day 3 of a month whose Calendar index is 2, entries 3 to 7 are 14,
        // 5, 3, 3 and the year minus 2000.
        int[] dt = {
                BYTE_FROM_AV,
                0x01,
                0x01,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.YEAR)-2000,
                colorIdx,
                BYTE_TO_AV};
        return dt;
	}

}
