/*
 * Checks the result upload through BackendHTTPService: what is posted, how the confirmation or its
 * failure is shown, and how failures are counted in the service's saved queue. blown fills ALApp's
 * blow sample and Session's static calibration fields as a finished test leaves them, optionally
 * with a photo file. A test then launches ShowResultActivity, lets the started upload reach the
 * service and compares the backend's stored results, the service's request count and the alert
 * shown. storedFailures reads the queue file "alco_enterprise.dat" as the service wrote it. The
 * last test covers calibration days and local time formatting without any upload.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.enterprise.alcosystems.alco_enterprise.BackendHTTPService;
import com.enterprise.alcosystems.utility.ALSharedPreferences;
import com.enterprise.alcosystems.utility.SessionUtils;
import com.enterprise.alcosystems.utility.TimeFormatter;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The result upload through BackendHTTPService to the backend stand-in (job 9).
 */
public class UploadTest extends AppHarness {

    /** A test as the blow leaves it: value, photo, tester and place. */
    private void blown(boolean withPhoto) throws Exception {
        // Launching first makes sure ALApp and its blow sample exist before they are filled.
        launch();
        BlowSample sample = ALApp.getInstance().getBlowSample();
        sample.setSampleValue(0.25);
        sample.setMacAddress("00:11:22:33:44:55");
        sample.setLocationCoordinatesLat("52.52");
        sample.setLocationCoordinatesLong("13.405");
        sample.setLocationAccuracy("12.5");
        // Session's fields are static and hold whatever the last test set; the upload test asserts
        // their effect on CalibrationBlowingsLeft and CalibrationDaysLeft.
        Session.IBAC_VERSION = "3.1.1";
        Session.CALIBRATION_COUNT = 266;
        Session.CALIBRATION_DATE = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Minus 24 * 10 - 1 = 241 hours, so the calibration lies ten full days and one hour back.
        Session.CALIBRATION_DATE.add(Calendar.HOUR, -24 * 10 - 1);
        if (withPhoto) {
            Bitmap photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(230, 190, 150));
            // The photo goes to a real JPEG file whose path the sample carries, and the bitmap
            // itself is also handed to ALApp for display.
            File file = new File(ALApp.getInstance().getFilesDir(), "Captured.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            sample.setImagePath(file.getAbsolutePath());
            ALApp.getInstance().setDisplayResultBitmap(photo);
        }
    }

    /** How often the one queued upload failed, as the service stored it. */
    private static int storedFailures(Context context) {
        try (ObjectInputStream queue = new ObjectInputStream(context.openFileInput("alco_enterprise.dat"))) {
            // The file holds the request count as one byte, then each request object, then that
            // request's failure count as one byte; a count of 1 lets the reads after it assume
            // exactly one entry.
            assertEquals(1, queue.read());
            assertNotNull(queue.readObject());
            return queue.read();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void resultIsQueuedPostedConfirmedAndShownInTheConfiguredUnit() throws Exception {
        register(TOKEN, PHONE);
        blown(true);
        // Waiting for the fetched configuration puts display unit 1 in effect before the result
        // screen formats the value.
        waitFor("configuration fetched", () -> ALApp.getInstance().mDisplayUnit == 1);
        ShowResultActivity result = launch(ShowResultActivity.class, null);
        runStartedUpload();
        // One request is queued while the upload runs and none is left once it is confirmed.
        assertEquals(1, backendService.getRequestCount());
        // The screen shows 0.50‰ under display unit 1, while the posted AlcoholResult below keeps
        // the raw 0.25.
        waitForAlert("0.50‰\n\n" + result.getString(R.string.thank_you_for_the_test) + "\n\n"
                + result.getString(R.string.press_home_button_to_exit));
        assertEquals(0, backendService.getRequestCount());

        JsonObject stored = backend.results.get(0);
        assertEquals(TOKEN, stored.get("companyToken").getAsString());
        assertEquals("00:11:22:33:44:55", stored.get("MACAddress").getAsString());
        assertEquals("52.52", stored.get("Lat").getAsString());
        assertEquals("13.405", stored.get("Long").getAsString());
        assertEquals(12.5, stored.get("Accuracy").getAsDouble(), 1e-6);
        assertEquals(PHONE, stored.get("PhoneNumber").getAsString());
        assertEquals(0.25, stored.get("AlcoholResult").getAsDouble(), 1e-6);
        assertEquals("3.1.1", stored.get("IBACVersion").getAsString());
        assertEquals("1.9.3", stored.get("AppVersion").getAsString());
        assertEquals(94, stored.get("CalibrationBlowingsLeft").getAsInt());
        assertEquals(350, stored.get("CalibrationDaysLeft").getAsInt());
        // The MIME decoder accepts line breaks inside the Base64 text, which the basic decoder
        // rejects.
        byte[] jpeg = Base64.getMimeDecoder().decode(stored.get("Photo").getAsString());
        assertEquals(240, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void companyThatHidesTheValueGetsTheThanksText() throws Exception {
        register(QUIET_TOKEN, PHONE);
        ALSharedPreferences.getsInstance().setSaveLastUserConfigIsShowAlcoholResult(true);
        blown(true);
        // The cached true seeded above must turn false, proving the company's configuration
        // arrived before the screen opens.
        waitFor("configuration fetched", () -> !ALApp.getInstance().mIsNeedShowingAlcoholResult);
        ShowResultActivity result = launch(ShowResultActivity.class, null);
        runStartedUpload();
        waitForAlert(result.getString(R.string.info_upload_success_2));
        assertEquals(1, backend.results.size());
    }

    @Test
    public void wrongResponseCodeCountsAFailureAndTheTenthEndsTheUpload() throws Exception {
        register(TOKEN, PHONE);
        blown(true);
        // Replies are now signed with a key other than the app's, so each responseCode fails the
        // service's check although the backend stores every result it receives.
        backend.hmacKey = "another key";
        ShowResultActivity result = launch(ShowResultActivity.class, null);
        runStartedUpload();
        waitForAlert(result.getString(R.string.info_upload_fail_2));
        assertEquals(1, backendService.getRequestCount());
        assertEquals(1, storedFailures(result));

        // the passes the service's thread makes every 30 seconds
        Method pass = BackendHTTPService.class.getDeclaredMethod("update");
        pass.setAccessible(true);
        // Nine manual passes after the first failed attempt; expected is copied because the lambda
        // needs an effectively final value.
        for (int failures = 2; failures <= 10; failures++) {
            pass.invoke(backendService);
            int expected = failures;
            waitFor(failures + " failures", () -> storedFailures(result) == expected);
        }
        // given up: the request leaves the queue
        pass.invoke(backendService);
        assertEquals(0, backendService.getRequestCount());
        try (ObjectInputStream queue = new ObjectInputStream(result.openFileInput("alco_enterprise.dat"))) {
            assertEquals(0, queue.read());
        }
        assertEquals(10, backend.results.size());
    }

    @Test
    public void missingPhotoOrValueShowTheirDialogs() throws Exception {
        register(TOKEN, PHONE);
        launch();
        ShowResultActivity result = launch(ShowResultActivity.class, null);
        // Advances the main looper's clock so work posted with a delay, such as the result dialog,
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForAlert(result.getString(R.string.sampling_failed));

        blown(false);
        result = launch(ShowResultActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForAlert(result.getString(R.string.error_sending_data));
        // Without a photo nothing is queued for upload.
        assertEquals(0, backendService.getRequestCount());
    }

    @Test
    public void resultDialogsOutliveNeitherTheMainScreenNorTheirOwn() throws Exception {
        register(TOKEN, PHONE);
        // confirmed while no main screen runs
        ShowResultActivity result = launch(ShowResultActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        press(waitForAlert(result.getString(R.string.sampling_failed)), AlertDialog.BUTTON_POSITIVE);
        // Confirming finishes the result screen without bringing the main screen back.
        assertTrue(result.isFinishing());
        assertFalse(ConnectActivity.isRunning());

        // left before its upload-failed dialog is due
        blown(false);
        // The activity is destroyed before the two seconds pass, so its delayed dialog runs
        // against a dead screen and the static instance must already be cleared.
        Robolectric.buildActivity(ShowResultActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShowResultActivity.instance);
    }

    @Test
    public void calibrationDaysLeftStopAtZeroAndStoredTimesTurnLocalOnce() {
        Session.CALIBRATION_DATE = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        Session.CALIBRATION_DATE.add(Calendar.DAY_OF_MONTH, -400);
        // 400 days past calibration clamps the days left at 0 instead of going negative.
        assertEquals(0, SessionUtils.getCalibrationDaysLeft());

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Berlin is one hour ahead of UTC in January 1970, so epoch 0 given at +0000 reads
            // 01:00:00 locally; the finally restores the JVM-wide default zone for later tests.
            assertEquals("1970-01-01 01:00:00", TimeFormatter.getLocalTime("/Date(0+0000)/"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
