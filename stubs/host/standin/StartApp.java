/*
 * Starts the app in its host here, Robolectric, as the system starts it: ALApp and the launcher
 * activity from the manifest, on a phone with Play services, location on, the tester stand-in
 * paired and the backend address given by -Dalco.backend.url. It writes what the screen shows as
 * PNG files (main screen, and the dialog over it if one is open) and prints their paths.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.enterprise.alcosystems.ConnectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFrontCamera.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        PhoneHost.installPlayServices();
        PhoneHost.switchOnBluetooth();
        PhoneHost.grantInstallPermissions();
        PhoneHost.createBoundBackendService();
        new TesterStandIn(new int[]{3, 1, 1}, 10, Calendar.getInstance()).pair();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(ConnectActivity.class, launcher).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        System.out.println("main screen: " + draw(activity.getWindow().getDecorView(), new File(screens, "main-screen.png")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + draw(dialog.getWindow().getDecorView(), new File(screens, "dialog.png")));
        }
    }

    static String draw(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
