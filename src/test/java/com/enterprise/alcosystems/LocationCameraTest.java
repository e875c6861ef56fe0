/*
 * Covers ALLocationManager and the camera side of a test. One test checks that an
 * ALLocationManager registers for updates again after onStop. Another checks that ConnectActivity
 * follows the GPS provider switch and keeps the most accurate fix in the BlowSample. The last
 * checks that a take_picture broadcast saves the photo and records it in the sample. The fix
 * helper builds GPS locations stamped with the current time.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.enterprise.alcosystems.location.ALLocationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Location fixes into the sample, and the photo of the person blowing (jobs 4, 8).
 */
public class LocationCameraTest extends AppHarness {

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationManagerListensAgainAfterAStop() {
        LocationManager locationManager = (LocationManager) ALApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A one-element array, because the anonymous subclass can only capture an effectively
        // final local but must still count the calls.
        final int[] fixes = {0};
        ALLocationManager manager = new ALLocationManager(ALApp.getInstance()) {
            @Override
            public void onLocationObtained(Location location) {
                fixes[0]++;
            }
        };
        // Resume, stop, then resume again. One delivered fix afterwards shows the listener was
        // registered anew after the stop.
        manager.onResume();
        manager.onStop();
        assertFalse(manager.isRequestingLocationUpdates());
        manager.onResume();
        shadowOf(locationManager).simulateLocation(fix(52.52, 13.405, 12.5f));
        // The location callback is posted to the main looper, so it only runs once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes[0]);
    }

    @Test
    public void mostAccurateFixIsKeptAndProviderChangeRechecksTheButton() {
        register(TOKEN, PHONE);
        LocationManager locationManager = (LocationManager) ALApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off at launch, the connect button stays INVISIBLE. Turning it on and idling
        // must make the button VISIBLE without relaunching.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConnectActivity main = launch();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_bt_connect).getVisibility());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_bt_connect).getVisibility());

        // The accuracies are 25, 12.5 and 40. The sample must keep the 12.5 fix, which is neither
        // the first nor the last, and it stores the values as strings.
        shadowOf(locationManager).simulateLocation(fix(52.5, 13.4, 25f));
        shadowOf(locationManager).simulateLocation(fix(52.52, 13.405, 12.5f));
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.6, 40f));
        shadowOf(Looper.getMainLooper()).idle();
        BlowSample sample = ALApp.getInstance().getBlowSample();
        assertEquals("52.52", sample.getLocationCoordinatesLat());
        assertEquals("13.405", sample.getLocationCoordinatesLong());
        assertEquals("12.5", sample.getLocationAccuracy());
    }

    @Test
    public void eachPictureIsTurnedSavedAndNotedInTheSample() {
        register(TOKEN, PHONE);
        ConnectActivity main = launch();
        launch(CameraActivity.class, null);
        BlowSample sample = ALApp.getInstance().getBlowSample();

        // pictureMode 1 is the first photo. It must create the file, set the timestamp and build
        // both bitmaps.
        main.sendBroadcast(new Intent("take_picture").putExtra("pictureMode", 1));
        shadowOf(Looper.getMainLooper()).idle();
        File photo = new File(sample.getImagePath());
        assertTrue(photo.isFile());
        SimpleDateFormat utc = new SimpleDateFormat(BlowSample.UTC_DATEFORMAT, Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = utc.format(new Date());
        // Only a prefix of the UTC timestamps is compared, so a tick of the clock between the
        // photo and the check does not fail the test.
        assertEquals(now.substring(0, 15), sample.getTimeStamp().substring(0, 15));
        Bitmap original = ALApp.getInstance().getTestResultBitmapOriginal();
        Bitmap shown = ALApp.getInstance().getDisplayResultBitmap();
        // Worked numbers: the kept original is 640 wide, and the bitmap shown is 240 by 320.
        assertEquals(640, original.getWidth());
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());

        // A second photo in mode 2 replaces the bitmap shown but writes to the same image path.
        main.sendBroadcast(new Intent("take_picture").putExtra("pictureMode", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, ALApp.getInstance().getDisplayResultBitmap());
        assertEquals(photo.getAbsolutePath(), sample.getImagePath());
    }
}
