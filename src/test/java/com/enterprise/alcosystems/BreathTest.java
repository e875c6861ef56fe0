/*
 * Runs the breath test on ConnectActivity against a TesterStandIn built with version parts 3, 1, 1
 * and a count of 266. startTest clicks connect and confirms the blinking notice. connectAndWarmUp
 * lets the tester answer, waits until the calibration date reaches Session, checks the warm-up
 * message and opens CameraActivity. The tests follow a full run up to the upload and the backend's
 * stored result. They also cover several paired devices, discovery with no paired tester, an error
 * frame, a failed photo, a lost connection and a failed connect.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.enterprise.alcosystems.utility.SessionUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import standin.ShadowFrontCamera;
import standin.TesterStandIn;

/**
 * Choosing the tester and the breath test over Bluetooth, with the tester stand-in (jobs 6, 7).
 */
public class BreathTest extends AppHarness {

    /**
     * main is only set in startTest, so connectAndWarmUp must be called after it.
     */
    private TesterStandIn tester;
    private ConnectActivity main;

    @Before
    public void setUpTester() throws Exception {
        // The version parts, the count and the calendar given here are what
        // wholeTestWithThePairedTester later reads back from Session.
        tester = new TesterStandIn(new int[]{3, 1, 1}, 266, new GregorianCalendar(2026, Calendar.MARCH, 4));
        register(TOKEN, PHONE);
    }

    /** Connect button, blinking dialog and its OK. */
    private void startTest() {
        main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_bt_connect).getVisibility());
        main.findViewById(R.id.button_bt_connect).performClick();
        // Read right after the click with no wait, because the blinking notice is expected to be
        // shown at once.
        AlertDialog blinking = latestAlert();
        assertEquals(main.getString(R.string.ibac_blinking_message), shadowOf(blinking).getMessage().toString());
        press(blinking, AlertDialog.BUTTON_POSITIVE);
    }

    /** Connected, warmed up, and the camera screen open on READY. */
    private CameraActivity connectAndWarmUp() throws IOException {
        // Lets the tester answer the connection. The test only checks that ten values come back.
        int[] date = tester.connected();
        assertEquals(10, date.length);
        waitFor("calibration date read", () -> Session.CALIBRATION_DATE != null);
        // The calibration date is set from a background read. Idling the main looper for a second
        // then runs the posts that set the warm-up message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.wait_warmup), shadowOf(main.mProgressDialog).getMessage().toString());
        tester.warmUp();
        return launchStarted(main, CameraActivity.class);
    }

    @Test
    public void wholeTestWithThePairedTester() throws Exception {
        tester.pair();
        startTest();
        CameraActivity camera = connectAndWarmUp();
        // Worked example: version 3.1.1 sets IS_CAP2_MESSAGE_AVAILABLE to true, while
        // ProtocolTest's 3.1.0 leaves it false.
        assertEquals("3.1.1", Session.IBAC_VERSION);
        assertTrue(Session.IS_CAP2_MESSAGE_AVAILABLE);
        assertEquals(266, Session.CALIBRATION_COUNT);
        assertEquals(4, Session.CALIBRATION_DATE.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, Session.CALIBRATION_DATE.get(Calendar.MONTH));
        assertEquals(2026, Session.CALIBRATION_DATE.get(Calendar.YEAR));
        // The prompt shows the LED colour the app sent to the tester
        String colour = SessionUtils.LedLightCode.values()[tester.ledColour].name();
        // The colour index the tester received selects an enum name in LedLightCode, and colorMap
        // turns that name into the text colour the prompt must use.
        assertEquals((int) SessionUtils.colorMap.get(colour), ((TextView) camera.findViewById(R.id.info_text)).getCurrentTextColor());

        // The sample is taken before blowing, so the waits below watch the same object the app
        // fills in.
        BlowSample sample = ALApp.getInstance().getBlowSample();
        tester.blow();
        // The photo path is set after the blow and before any result frame arrives.
        waitFor("first photo", () -> sample.getImagePath() != null);
        tester.result(0.25);
        waitFor("value", () -> sample.getAlcoholicValue() != null);
        assertEquals(0.25, sample.getAlcoholicValue().getBreathValRaw(), 1e-6);
        assertEquals(TesterStandIn.ADDRESS, sample.getMacAddress());
        // The frame the app answers with holds only the start and end bytes.
        assertArrayEquals(new int[]{0x7E, 0x7F}, tester.finish());

        // The first idle lets the app start ShowResultActivity. The second lets CameraActivity
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShowResultActivity result = launchStarted(main, ShowResultActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(camera.isFinishing());

        // Once the upload is delivered, the success alert for user configuration 1 appears, and
        // the backend holds exactly one result with the value and the tester's address.
        runStartedUpload();
        waitForAlert(result.getSuccessResultDetailsByUserConfiguration(1));
        assertEquals(1, backend.results.size());
        assertEquals(0.25, backend.results.get(0).get("AlcoholResult").getAsDouble(), 1e-6);
        assertEquals(TesterStandIn.ADDRESS, backend.results.get(0).get("MACAddress").getAsString());
    }

    @Test
    public void severalPairedTestersEndTheApp() {
        // A second bonded device with a name like a tester's gives the app two candidates; it must
        // show multiple_paired_2 and finish on OK.
        BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(second).setName("BlueMod+SPP");
        Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
        paired.add(tester.device);
        paired.add(second);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        startTest();
        press(waitForAlert(main.getString(R.string.multiple_paired_2)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noPairedTesterOpensDiscoveryAndConnectsThePick() throws Exception {
        startTest();
        // peek leaves the request in place for launchStarted. The intent is kept so the discovery
        // result can be delivered back to main with receiveResult.
        Intent discoveryIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        BluetoothIBACDiscovery discovery = launchStarted(main, BluetoothIBACDiscovery.class);
        // Makes the tester visible to the discovery screen; clicking its single list entry must
        // set RESULT_OK.
        tester.announce(discovery);
        ListView found = discovery.findViewById(R.id.found_devices);
        waitFor("tester listed", () -> found.getAdapter().getCount() == 1);
        shadowOf(found).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
        shadowOf(main).receiveResult(discoveryIntent, Activity.RESULT_OK, shadowOf(discovery).getResultIntent());
        // After the result is delivered, the app connects to the picked device, and its address
        // ends up in the sample.
        tester.connected();
        assertEquals(TesterStandIn.ADDRESS, ALApp.getInstance().getBlowSample().getMacAddress());
    }

    @Test
    public void errorFrameEndsInItsErrorDialog() throws Exception {
        tester.pair();
        startTest();
        CameraActivity camera = connectAndWarmUp();
        tester.blow();
        // After an error frame, the app sends the empty frame, shows the blew_too_strong text, and
        // OK finishes both screens.
        tester.error(TesterStandIn.ERROR_TOO_LONG_OR_STRONG);
        assertArrayEquals(new int[]{0x7E, 0x7F}, tester.readFrame());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(waitForAlert(main.getString(R.string.blew_too_strong)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void failedPictureShowsItsErrorInsteadOfTheResult() throws Exception {
        tester.pair();
        startTest();
        connectAndWarmUp();
        // Set after warm-up, so only the photos taken for the blow fail. The value still arrives,
        // but the sample's error log and the alert show the photo error instead of the result.
        ShadowFrontCamera.failPictures = true;
        tester.blow();
        tester.result(0.25);
        waitFor("value", () -> ALApp.getInstance().getBlowSample().getAlcoholicValue() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.error_taking_photo), ALApp.getInstance().getBlowSample().getErrorLog());
        press(waitForAlert(main.getString(R.string.error_taking_photo)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void lostConnectionShowsItsDialog() throws Exception {
        tester.pair();
        startTest();
        CameraActivity camera = connectAndWarmUp();
        // Losing the socket mid-test must show connection_lost_2 and close the camera screen.
        tester.disconnect();
        waitForAlert(main.getString(R.string.connection_lost_2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void failedConnectShowsNoneFound() throws Exception {
        tester.pair();
        // Closing the socket before the connect makes the connection fail, which must end in
        // none_found_2.
        tester.socket.close();
        startTest();
        waitForAlert(main.getString(R.string.none_found_2));
    }
}
