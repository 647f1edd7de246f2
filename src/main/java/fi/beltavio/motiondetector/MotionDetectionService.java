package fi.beltavio.motiondetector;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/** Watches the camera's preview frames and saves a picture when they change. */
public class MotionDetectionService extends Service {

    /** Hands the service itself to MainActivity, which runs in the same process. */
    public class LocalBinder extends Binder {
        MotionDetectionService getService() {
            return MotionDetectionService.this;
        }
    }

    final IBinder binder = new LocalBinder();
    int pictureCount;
    Camera camera;
    DetectionConfig config;
    MotionDetector detector;
    long lastPicture;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    boolean isCameraOpen() {
        return camera != null;
    }

    /** Starts detection with the given settings; false when the chosen camera can't be had. */
    boolean startCamera(DetectionConfig config) {
        this.config = config;
        detector = new MotionDetector(config);
        pictureCount = 0;
        lastPicture = 0;
        camera = openCamera(config, new PreviewFrameListener(this));
        return camera != null;
    }

    void stopCamera() {
        releaseCamera(camera);
        camera = null;
    }

    /**
     * Opens camera config.cameraId at its preview size config.previewSizeIndex and previews into an
     * offscreen texture, so that no screen is needed; null when it can't be had.
     */
    static Camera openCamera(DetectionConfig config, Camera.PreviewCallback callback) {
        if (config.cameraId >= Camera.getNumberOfCameras()) {
            return null;
        }
        Camera camera = null;
        try {
            camera = Camera.open(config.cameraId);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // An index past the camera's sizes keeps its default size.
            if (config.previewSizeIndex < sizes.size()) {
                Camera.Size size = sizes.get(config.previewSizeIndex);
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(callback);
            camera.startPreview();
            return camera;
        } catch (IOException | RuntimeException e) {
            releaseCamera(camera);
            return null;
        }
    }

    static void releaseCamera(Camera camera) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    /** Turns an NV21 frame into ARGB pixels. */
    static int[] toArgb(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xFF;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                int r = Math.max(0, Math.min(255, (int) (luma + 1.402f * v)));
                int g = Math.max(0, Math.min(255, (int) (luma - 0.344f * u - 0.714f * v)));
                int b = Math.max(0, Math.min(255, (int) (luma + 1.772f * u)));
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /** Compares one preview frame with the one before and saves it on motion. */
    class FrameProcessor extends Thread {
        final byte[] data;
        final int width;
        final int height;

        FrameProcessor(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            int[] pixels = toArgb(data, width, height);
            synchronized (MotionDetectionService.this) {
                // The detector marks its copy red, so the picture keeps the frame as it was.
                long now = System.currentTimeMillis();
                if (detector.detectMotion(pixels.clone(), width, height) && now - lastPicture >= config.intervalMs) {
                    lastPicture = now;
                    Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                    new PhotoSaver(this, new CaptureData(bitmap, config.jpegQuality,
                            getExternalFilesDir(MainActivity.mediaDir()))).run();
                    pictureCount++;
                }
            }
        }
    }
}
