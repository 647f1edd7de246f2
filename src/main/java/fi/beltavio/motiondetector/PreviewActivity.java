/*
 * Runs the camera only while this screen is resumed and shows each preview frame after
 * MotionDetector has compared it with the frame before and painted the changed pixels red.
 */
package fi.beltavio.motiondetector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.ImageView;

/** Shows the camera's picture with the pixels that MotionDetector finds changed in red. */
public class PreviewActivity extends Activity implements Camera.PreviewCallback {

    ImageView image;
    Camera camera;
    MotionDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        image = findViewById(R.id.imagePreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume from the same store SettingsActivity writes, so a change made there
        // shows on return.
        DetectionConfig config = MainActivity.loadSettings(getSharedPreferences("properties", MODE_PRIVATE));
        detector = new MotionDetector(config);
        // Null when the camera can't be had; then no frames arrive.
        camera = MotionDetectionService.openCamera(config, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MotionDetectionService.releaseCamera(camera);
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] pixels = MotionDetectionService.toArgb(data, size.width, size.height);
        // The marks go into pixels itself, which is then drawn, so the red shows; the service
        // instead hands the detector a copy.
        detector.detectMotion(pixels, size.width, size.height);
        image.setImageBitmap(Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888));
    }
}
