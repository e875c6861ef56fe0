/*
 * Stand-in for the parts of the phone and its system that Robolectric does not play by itself:
 * Google's Play services app installed, Bluetooth switched on, the permissions of the app's pre-23 target granted at
 * install, and the app's bound BackendHTTPService created, as the system creates a service that
 * is bound with BIND_AUTO_CREATE.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.enterprise.alcosystems.alco_enterprise.BackendHTTPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
