/*
 * Checks ConnectActivity's start state, the LogActivity that shows and clears the Bluetooth
 * traffic log, and the two-step exit on Back. Each test registers TOKEN and PHONE before it
 * launches the screen, because the launched screen reads them. The log test opens a
 * BluetoothMessageChannel to a TesterStandIn's device on its own, so its one sent frame is what
 * the log must show.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.enterprise.alcosystems.MessageUtils.BluetoothMessageChannel;
import com.enterprise.alcosystems.MessageUtils.Messages;

import java.io.File;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.TesterStandIn;

/**
 * Start and main screen, the Bluetooth traffic log and Back (jobs 1, 10, 11).
 */
public class MainScreenTest extends AppHarness {

    @Test
    public void startShowsMainScreenWithEveryCheckPassed() {
        register(TOKEN, PHONE);
        ConnectActivity main = launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ALApp);
        assertEquals("v 1.9.3", ((TextView) main.findViewById(R.id.version_textview)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.alcoPrivacylink)).getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_bt_connect).getVisibility());
        // The log button stays GONE because setUpPhone turns IS_SHOW_BLUETOOTH_MESSAGE_LOGS off;
        // the log test turns it on before launching.
        assertEquals(View.GONE, main.findViewById(R.id.button_show_log).getVisibility());
        assertEquals(main.getPackageName(), ALApp.getInstance().getServiceIntent().getPackage());
        // Launching must bind exactly one service connection, through the app's own package
        // intent.
        assertEquals(1, shadowOf(ALApp.getInstance()).getBoundServiceConnections().size());
        assertEquals(PHONE, ALApp.getInstance().getBlowSample().getTelephoneNumber());
    }

    @Test
    public void logScreenShowsClearsTheBluetoothTraffic() throws Exception {
        // Set before launch, since the button's visibility is set when the screen starts.
        Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS = true;
        register(TOKEN, PHONE);
        ConnectActivity main = launch();
        main.findViewById(R.id.button_show_log).performClick();
        LogActivity log = launchStarted(main, LogActivity.class);
        TextView logText = log.findViewById(R.id.log_file);
        waitFor("log read", () -> logText.getText().length() > 0);
        assertEquals("No Logs yet ..", logText.getText().toString());

        // The tester is used only for its device. The channel sends one frame, and the log must
        // then list it as the hyphen-joined hex text 7E-7F.
        TesterStandIn tester = new TesterStandIn(new int[]{3, 1, 1}, 0, null);
        BluetoothMessageChannel channel = new BluetoothMessageChannel(
                tester.device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        channel.Open();
        channel.Send(Messages.DefaultAccMessage);
        channel.Close();

        main.findViewById(R.id.button_show_log).performClick();
        // A second LogActivity is opened because the log is read when that screen starts.
        log = launchStarted(main, LogActivity.class);
        TextView shown = log.findViewById(R.id.log_file);
        waitFor("log read", () -> shown.getText().toString().contains("Sent Message: 7E-7F"));
        // Clearing deletes the log file and empties the text. A second clear, with no file left,
        // must show the "No logs to erase" toast instead.
        log.clearLogs(null);
        waitFor("log cleared", () -> shown.getText().length() == 0);
        assertFalse(new File(log.getFilesDir(), LogActivity.LOG_FILE).exists());
        log.clearLogs(null);
        waitFor("nothing to clear", () -> "No logs to erase".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backAsksFirstThenFinishes() {
        register(TOKEN, PHONE);
        ConnectActivity main = launch();
        // onKeyDown consumes Back and asks first. The negative button keeps the screen, and the
        // positive one on the second Back finishes it.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        press(waitForAlert(main.getString(R.string.info_exit_2)), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
