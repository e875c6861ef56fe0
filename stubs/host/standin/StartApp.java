/*
 * Starts the app in its host here, Robolectric, as the system starts it: ALApp and the launcher
 * activity from the manifest, on a phone with Play services, Bluetooth on, a GPS fix, the tester
 * stand-in paired and the backend address given by -Dalco.backend.url. It writes what the screen
 * shows as PNG files and prints their paths. Given -Dalco.token and -Dalco.phone it goes on as a
 * user would through the first-run registration, and given -Dalco.value too, through a whole
 * test with the tester stand-in reporting that value, up to the result screen and its upload.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;
import static standin.PhoneHost.press;
import static standin.PhoneHost.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.enterprise.alcosystems.ALApp;
import com.enterprise.alcosystems.CameraActivity;
import com.enterprise.alcosystems.ConnectActivity;
import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.Session;
import com.enterprise.alcosystems.ShowResultActivity;
import com.enterprise.alcosystems.alco_enterprise.BackendHTTPService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFrontCamera.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final File mScreens = new File("target/screens");

    @Test
    public void start() throws Exception {
        PhoneHost.installPlayServices();
        PhoneHost.switchOnBluetooth();
        PhoneHost.grantInstallPermissions();
        BackendHTTPService service = PhoneHost.createBoundBackendService();
        Calendar calibrated = Calendar.getInstance();
        calibrated.add(Calendar.DAY_OF_MONTH, -30);
        TesterStandIn tester = new TesterStandIn(new int[]{3, 1, 1}, 10, calibrated);
        tester.pair();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ConnectActivity main = Robolectric.buildActivity(ConnectActivity.class, launcher).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(12f);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shoot(main, "main-screen");
        String token = System.getProperty("alco.token");
        if (token == null) {
            return;
        }

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) welcome.findViewById(R.id.company_token_editText)).setText(token);
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        waitFor("token checked", () -> welcome.findViewById(R.id.editText_phone).getVisibility() == View.VISIBLE);
        ((EditText) welcome.findViewById(R.id.editText_phone)).setText(System.getProperty("alco.phone"));
        ((EditText) welcome.findViewById(R.id.editText_phone2)).setText(System.getProperty("alco.phone"));
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shoot(main, "registered");
        String value = System.getProperty("alco.value");
        if (value == null) {
            return;
        }

        main.findViewById(R.id.button_bt_connect).performClick();
        shoot(main, "blinking");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        tester.connected();
        // the calibration date is read after the version, whose warm-up text is then a second away
        waitFor("calibration date", () -> Session.CALIBRATION_DATE != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shoot(main, "warm-up");
        tester.warmUp();
        CameraActivity camera = PhoneHost.launchStarted(main, CameraActivity.class).get();
        tester.blow();
        waitFor("photo", () -> ALApp.getInstance().getBlowSample().getImagePath() != null);
        shoot(camera, "camera");
        tester.result(Double.parseDouble(value));
        tester.finish();
        waitFor("value", () -> ALApp.getInstance().getBlowSample().getAlcoholicValue() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShowResultActivity result = PhoneHost.launchStarted(main, ShowResultActivity.class).get();
        PhoneHost.deliverUpload(service);
        waitFor("upload answered", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        System.out.println("result dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shoot(result, "result");
    }

    /** Draws the activity, and the dialog over it if one is open, into PNG files. */
    private void shoot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        mScreens.mkdirs();
        System.out.println(name + ": " + draw(activity.getWindow().getDecorView(), name));
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println(name + " dialog: " + draw(dialog.getWindow().getDecorView(), name + "-dialog"));
        }
    }

    private String draw(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(mScreens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
