/*
 * Screen that previews the front camera during a blow and captures pictures on request. onCreate
 * clears the shared BlowSample's photo path and error, colours the prompt with the session LED
 * colour and registers the surface callback and the "take_picture" receiver. The preview starts
 * only when both an open camera and a live surface exist, so whichever of onResume or
 * surfaceCreated comes second starts it, and onPause releases the camera. A broadcast leads to
 * takePicture, whose callback decodes, turns and scales the picture, keeps both bitmaps in ALApp,
 * saves the file and records its path or an error in the BlowSample. The static instance lets
 * other code ask isRunning and call closeActivityDelayed.
 */
package com.enterprise.alcosystems;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.BitmapUtils;
import com.enterprise.alcosystems.utility.SessionUtils;

import java.io.File;
import java.util.Date;

/**
 * Screen shown while the person blows: it previews the front camera, asks them to blow into the
 * tester whose light shows the colour UTCMessage sent, and takes a picture on each "take_picture"
 * broadcast from ConnectActivity. Each picture is turned and scaled, kept in ALApp and saved, and
 * its path goes into the BlowSample, with the test's time for the first one (pictureMode 1).
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "IBAC CameraActivity";

    /**
     * Milliseconds passed to postDelayed before closeActivityDelayed finishes the screen.
     */
    private static final long CLOSE_DELAY = 1000;

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null while this screen exists.
     */
    static CameraActivity instance = null;

    private BlowSample mBlowSample;

    private Camera mCamera;

    private int mCameraOrientation;

    private SurfaceHolder mSurfaceHolder;

    private final Handler mHandler = new Handler();

    private final BroadcastReceiver mTakePictureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without pictureMode counts as mode 1, the first picture, which also
            // stamps the test time.
            takePicture(intent.getIntExtra("pictureMode", 1));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Log.d(TAG, "onCreate()");
        instance = this;

        // A new blow: no photo and no photo error yet
        mBlowSample = ALApp.getInstance().getBlowSample();
        mBlowSample.setImagePath(null);
        mBlowSample.setErrorLog(null);

        TextView blowPrompt = (TextView) findViewById(R.id.info_text);
        // The prompt's colour is looked up by the name of the LED colour chosen for this session.
        blowPrompt.setTextColor(SessionUtils.colorMap.get(SessionUtils.SESSION_LED.name()));

        ((SurfaceView) findViewById(R.id.camera)).getHolder().addCallback(this);
        registerReceiver(mTakePictureReceiver, new IntentFilter("take_picture"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopened on every resume because onPause releases the camera.
        openFrontCamera();
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released here so other apps can use the camera; nulling it stops startPreview from using
        // a released camera.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        unregisterReceiver(mTakePictureReceiver);
        // Drops a pending finish posted by closeActivityDelayed so it cannot run after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        instance = null;
    }

    private void openFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Uses the first front-facing camera and stops looking there even if it fails to open,
        // leaving mCamera null; with no front camera mCamera also stays null.
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    mCamera = Camera.open(cameraId);
                    mCameraOrientation = info.orientation;
                    // Only set once the front camera has actually opened.
                    Session.isFacingCamera = true;
                } catch (RuntimeException e) {
                    ALLogging.e("openFrontCamera Exception:\n", e);
                }
                return;
            }
        }
    }

    private void startPreview() {
        // Either piece may still be missing, since the surface and the camera become ready in no
        // fixed order.
        if (mCamera != null && mSurfaceHolder != null) {
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                ALLogging.e("startPreview Exception:\n", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later startPreview does not use a surface that is gone.
        mSurfaceHolder = null;
    }

    private void takePicture(final int pictureMode) {
        Log.d(TAG, "takePicture(): " + pictureMode);
        try {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    savePicture(data, pictureMode);
                    // The camera stops its preview after taking a picture, so it is restarted for
                    // the next capture.
                    camera.startPreview();
                }
            });
        } catch (RuntimeException e) {
            ALLogging.e("takePicture Exception:\n", e);
            mBlowSample.setErrorLog(getString(R.string.error_taking_photo));
        }
    }

    private void savePicture(byte[] data, int pictureMode) {
        // A null or undecodable JPEG is recorded as a photo error, and the sample keeps the null
        // path set in onCreate.
        Bitmap original = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (original == null) {
            mBlowSample.setErrorLog(getString(R.string.error_taking_photo));
            return;
        }
        // mCameraOrientation is the sensor's mounting angle, used to turn the picture upright.
        Bitmap display = BitmapUtils.processBitmap(original, mCameraOrientation);
        ALApp.getInstance().setTestResultBitmapOriginal(original);
        ALApp.getInstance().setDisplayResultBitmap(display);

        // savePhotos writes photos/Captured.jpg under the app's files
        BitmapUtils.savePhotos(this, display);
        // This must be the same file savePhotos writes; its existence is the only sign the save
        // worked.
        File photo = new File(getFilesDir(), "photos/Captured.jpg");
        if (!photo.isFile()) {
            mBlowSample.setErrorLog(getString(R.string.error_taking_photo_storage));
            return;
        }
        mBlowSample.setImagePath(photo.getAbsolutePath());
        // Only the first picture (mode 1) sets the test time, so later pictures change the image
        // path but not the time.
        if (pictureMode == 1) {
            mBlowSample.setTimeStamp(new Date());
        }
    }

    public void closeActivityDelayed() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, CLOSE_DELAY);
    }

    public static boolean isRunning() {
        Log.d(TAG, "isRunning(): " + instance);
        return instance != null;
    }

    /**
     * Creates a bare instance when none is registered, as ShowResultActivity.getInstance does.
     */
    public static CameraActivity getInstance() {
        if (instance == null) {
            instance = new CameraActivity();
        }
        return instance;
    }
}
