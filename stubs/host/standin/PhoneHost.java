/*
 * Stand-in for the parts of the phone and its system that Robolectric does not play by itself:
 * Google's Play services app installed, Bluetooth switched on, the permissions of the app's pre-23 target granted at
 * install, and the app's bound BackendHTTPService created, as the system creates a service that
 * is bound with BIND_AUTO_CREATE. It also does what the system does between the app's steps: runs
 * the main looper, launches the activity the app asked for and delivers a started service's intent.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.enterprise.alcosystems.alco_enterprise.BackendHTTPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

public class PhoneHost {

    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    public static void switchOnBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static void grantInstallPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Creates the service that ConnectActivity binds and hands its binder to the binding. */
    public static BackendHTTPService createBoundBackendService() {
        Application app = RuntimeEnvironment.getApplication();
        BackendHTTPService service = Robolectric.buildService(BackendHTTPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackendHTTPService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the activity that from asked for, as the system does. */
    public static <T extends Activity> ActivityController<T> launchStarted(Activity from, Class<T> activityClass) {
        final Intent[] started = new Intent[1];
        waitFor(activityClass.getSimpleName() + " started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!activityClass.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0]);
        }
        return Robolectric.buildActivity(activityClass, started[0]).setup();
    }

    /** Delivers the upload that the app started to the running service, as the system does. */
    public static void deliverUpload(BackendHTTPService service) {
        final Intent[] started = new Intent[1];
        waitFor("upload started", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && started[0].hasExtra("request_data"));
        service.onStartCommand(started[0], 0, 1);
    }
}
