/*
 * Stand-in for the phone's camera, a device: a Robolectric shadow of android.hardware.Camera for a
 * phone with one front camera, mounted at 270 degrees, whose pictures are real JPEG images (a
 * plain face shape). failPictures makes takePicture fail as a broken camera does.
 */
package standin;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowFrontCamera extends ShadowCamera {

    public static volatile boolean failPictures = false;

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        if (failPictures) {
            throw new RuntimeException("takePicture failed");
        }
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture(), realCamera);
        }
    }

    /** A 640x480 frame as the sensor, mounted at 270 degrees, sees a face: lying on its side. */
    private static byte[] picture() {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(70, 90, 110));
        graphics.fillRect(0, 0, 640, 480);
        graphics.setColor(new Color(230, 190, 150));
        graphics.fillOval(180, 140, 280, 200);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return jpeg.toByteArray();
    }
}
