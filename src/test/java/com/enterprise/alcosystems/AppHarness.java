/*
 * Base class that every test class here extends. Before each test it clears the app's static
 * singletons and the Session fields, starts a BackendStandIn with both tokens and the one account,
 * and points ALRestClient at that server's port through a system property. It then prepares the
 * simulated phone through PhoneHost. Activities opened through launch or launchStarted are
 * recorded, so tearDownPhone can end them before it destroys the backend service and stops the
 * server. The static helpers store a registration, wait for conditions and find or press alerts.
 */
package com.enterprise.alcosystems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.enterprise.alcosystems.alco_enterprise.BackendHTTPService;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.utility.ALBase64;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendStandIn;
import standin.PhoneHost;
import standin.ShadowFrontCamera;

/**
 * The phone of every test: Play services, install permissions, the bound backend service, and the
 * backend stand-in with two companies and one pro account; the app's static state starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFrontCamera.class)
public abstract class AppHarness {
    /**
     * setUpPhone adds both tokens as companies and PHONE as the account, so register with these
     * values matches the server's data; tests pick QUIET_TOKEN for the company added with false
     * and 0 instead of true and 1.
     */
    static final String TOKEN = "ACME-2024";
    static final String QUIET_TOKEN = "QUIET-CO";
    static final String PHONE = "+4930123456";

    protected BackendStandIn backend;
    protected BackendHTTPService backendService;
    /**
     * Holds every controller from launch and launchStarted, so tearDownPhone can end each activity
     * that a test left running.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUpPhone() throws Exception {
        // Sets the private static sInstance to null by reflection, so state held by the previous
        // test's ALSharedPreferences object does not carry over.
        Field preferences = ALSharedPreferences.class.getDeclaredField("sInstance");
        preferences.setAccessible(true);
        preferences.set(null, null);
        ALRestClient.reset();
        ConnectActivity.instance = null;
        CameraActivity.instance = null;
        ShowResultActivity.instance = null;
        // These are the values the tests treat as unknown: no CAP2, a count of -1 and a null date
        // and version; ProtocolTest asserts -1 when the tester sends no count.
        Session.IS_CAP2_MESSAGE_AVAILABLE = false;
        Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS = false;
        Session.CALIBRATION_COUNT = -1;
        Session.CALIBRATION_DATE = null;
        Session.IBAC_VERSION = null;
        // failPictures is static, so a test that sets it to true would otherwise make the photos
        // in later tests fail.
        ShadowFrontCamera.failPictures = false;

        backend = new BackendStandIn(0);
        backend.addCompany(TOKEN, true, 1);
        backend.addCompany(QUIET_TOKEN, false, 0);
        backend.addAccount(PHONE, "secret");
        // The port is only read back after start(), so the backend URL property can only be set
        // after this call.
        backend.start();
        System.setProperty(ALRestClient.BACKEND_URL_PROPERTY, "http://localhost:" + backend.port());

        PhoneHost.installPlayServices();
        PhoneHost.switchOnBluetooth();
        PhoneHost.grantInstallPermissions();
        // Kept so tearDownPhone can call onDestroy on it and runStartedUpload can hand it the
        // pending upload.
        backendService = PhoneHost.createBoundBackendService();
    }

    @After
    public void tearDownPhone() {
        for (ActivityController<?> controller : mControllers) {
            // Activities that are already destroyed are skipped; the others go through pause, stop
            // and destroy in that order.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The service is destroyed first, and the server is stopped after it.
        backendService.onDestroy();
        backend.stop();
    }

    /**
     * Stores the Base64 form of the token and the phone number as the last used ones. Call it
     * before launch: MainScreenTest expects the launched screen's sample to carry this phone
     * number.
     */
    static void register(String token, String phoneNumber) {
        ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(ALBase64.encryptBASE64(token));
        ALSharedPreferences.getsInstance().setSaveLastPhoneNumber(phoneNumber);
    }

    <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() runs the activity through create, start and resume. The controller is recorded
        // for teardown.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    ConnectActivity launch() {
        return launch(ConnectActivity.class, null);
    }

    /** Launches the activity that from asked for, as the system does. */
    <T extends Activity> T launchStarted(Activity from, Class<T> activityClass) {
        // Recorded like launch, so an activity started by the app is also ended in teardown.
        ActivityController<T> controller = PhoneHost.launchStarted(from, activityClass);
        mControllers.add(controller);
        return controller.get();
    }

    void runStartedUpload() {
        PhoneHost.deliverUpload(backendService);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        PhoneHost.waitFor(what, condition);
    }

    static void press(AlertDialog dialog, int button) {
        PhoneHost.press(dialog, button);
    }

    static AlertDialog latestAlert() {
        // Returns null if no alert has been built yet; waitForAlert checks for that before it
        // reads the message.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert with this message and returns it. */
    static AlertDialog waitForAlert(String message) {
        // String.valueOf turns a null message into the text "null", so the check fails instead of
        // throwing. The alert that is returned is the one that matched, unless a newer alert
        // appears between the wait and the return.
        waitFor("alert \"" + message + "\"", () -> latestAlert() != null && latestAlert().isShowing()
                && message.equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
        return latestAlert();
    }
}
