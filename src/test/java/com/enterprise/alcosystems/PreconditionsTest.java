/*
 * Checks that ConnectActivity blocks a test when a precondition fails. Without Play services or
 * automatic time, the connect button stays INVISIBLE and an alert is shown. Without Bluetooth
 * support, or with Bluetooth off, the app asks for help after the blinking notice. Each test
 * confirms that notice first when it has clicked connect. Turning Bluetooth on and delivering
 * RESULT_OK lets the connection to the paired TesterStandIn go ahead.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import standin.TesterStandIn;

/**
 * The checks before a test: Play services, automatic time and Bluetooth (job 5).
 */
public class PreconditionsTest extends AppHarness {

    @Test
    public void missingPlayServicesShowsItsErrorDialog() {
        register(TOKEN, PHONE);
        // Removing the Play services package must show the platform error dialog that names it,
        // and the connect button stays hidden.
        shadowOf(ALApp.getInstance().getPackageManager()).removePackage("com.google.android.gms");
        ConnectActivity main = launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("Google Play services"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_bt_connect).getVisibility());
    }

    @Test
    public void automaticTimeOffShowsNoticeAndOkFinishes() {
        register(TOKEN, PHONE);
        // AUTO_TIME set to 0 turns automatic time off; the notice's OK then finishes the screen.
        Settings.Global.putInt(ALApp.getInstance().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        ConnectActivity main = launch();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_bt_connect).getVisibility());
        press(waitForAlert(main.getString(R.string.auto_time_not_checked)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noBluetoothAdapterShowsDialogAndOkFinishes() {
        register(TOKEN, PHONE);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ConnectActivity main = launch();
        main.findViewById(R.id.button_bt_connect).performClick();
        // The first press confirms the blinking notice. Only then is the missing adapter reported
        // with bluetooth_off_2.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        press(waitForAlert(main.getString(R.string.bluetooth_off_2)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableAndOkGoesOn() throws Exception {
        register(TOKEN, PHONE);
        TesterStandIn tester = new TesterStandIn(new int[]{3, 1, 1}, 0, Calendar.getInstance());
        tester.pair();
        // The tester is paired, but the adapter is off, so the click asks the system to enable
        // Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectActivity main = launch();
        main.findViewById(R.id.button_bt_connect).performClick();
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The adapter is enabled before RESULT_OK is delivered, so the app's retry finds Bluetooth
        // on and connects; the ten values returned show it did.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(10, tester.connected().length);
    }
}
