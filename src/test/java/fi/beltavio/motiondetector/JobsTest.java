/*
 * Drives the app under Robolectric: the launch's permission and overlay requests, the consent
 * choice and banner, stored settings, the preview screen, and detection in MotionDetectionService
 * fed made-up NV21 frames through the shadow camera. Most tests launch through LaunchApp, which
 * binds the service first; feed waits for the FrameProcessor threads a frame starts before counts
 * and files are checked.
 */
package fi.beltavio.motiondetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

    /**
     * Runs before every test; the launch test takes the grant back to watch MainActivity ask for
     * it.
     */
    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by the given seconds, running the tasks posted for that
     * time; idle(0) runs only what is already due.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A 640x480 NV21 frame, gray above, of brightness bottom below. */
    static byte[] frame(int bottom) {
        // 640x480 luma bytes plus 640x240 chroma bytes, 460800 in all. Filling with 128 makes
        // every pixel mid gray with neutral color; then luma rows 240 to 479 take bottom, so
        // frame(200) gives rgb(200, 200, 200) below.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 640 * 240, 640 * 480, (byte) bottom);
        return frame;
    }

    /** Hands a frame to the camera's preview callback and waits for its FrameProcessor. */
    static void feed(Camera camera, byte[] frame) throws InterruptedException {
        // The callback is expected to start a FrameProcessor; joining every live one makes the
        // count and the saved file final before the test looks.
        shadowOf(camera).invokePreviewCallback(frame);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MotionDetectionService.FrameProcessor) {
                thread.join();
            }
        }
    }

    static ActivityController<MainActivity> startDetection() {
        // Without a registered camera info, getNumberOfCameras is 0 and openCamera gives null, the
        // case the no-camera test uses.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<MainActivity> controller = LaunchApp.launch();
        controller.get().findViewById(R.id.buttonStart).performClick();
        // Just after the click the counter reads 4; the 5 s idle is what lets the camera open.
        assertEquals("4", text(controller.get(), R.id.textViewCounter));
        idle(5);
        return controller;
    }

    @Test
    public void launchShowsTheStorageAndAsksForWhatIsMissing() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = LaunchApp.launch().get();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(text(activity, R.id.textViewDir).startsWith("Pictures will be stored in: /root/"));
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Code 100 is the camera request, 200 the overlay settings screen.
        assertEquals(100, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The latest started is the permission request, the overlay settings screen came before.
        shadow.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(200, overlay.requestCode);

        // A denial is asked again while Android still asks the user, and no more once it answers
        // by itself.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // While rationale is true, a denial makes MainActivity ask again: a new request for the
        // same permission.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        assertNotSame(asked, again);
        assertArrayEquals(asked.requestedPermissions, again.requestedPermissions);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // With rationale false the denial is final, so the last request stays the same object.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertSame(again, shadow.getLastRequestedPermission());
        // Cancelling the overlay screen opens it again with code 200.
        shadow.receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(200, shadow.getNextStartedActivityForResult().requestCode);

        // With no external storage the screen still opens, with no path to show, and a picture
        // taken then, with no folder to go to, is dropped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertEquals("", text(LaunchApp.launch().get(), R.id.textViewDir));
        // No assertion follows: the test passes when run returns without throwing.
        new PhotoSaver(null, new CaptureData(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 90,
                activity.getExternalFilesDir(MainActivity.mediaDir()))).run();
    }

    @Test
    public void consentChoiceDecidesTheBannerAndIsKept() {
        MainActivity activity = LaunchApp.launch().get();
        // The stub form's negative button stores NON_PERSONALIZED; idle(0) runs the main-looper
        // tasks already due.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("Ad: non-personalized", text(activity, R.id.adView));

        // Reset forgets the dialog, so the null below shows that a second MainActivity asks
        // nothing once a choice is stored, yet shows the same banner.
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ad: non-personalized", text(activity, R.id.adView));
    }

    @Test
    public void consentAnswersPickTheBanner() {
        MainActivity activity = LaunchApp.launch().get();
        // Each callback sets the banner at once: PERSONALIZED gives personalized ads, while an
        // update failure or a form error falls back to non-personalized.
        new ConsentUpdateListener(activity).onConsentInfoUpdated(ConsentStatus.PERSONALIZED);
        assertEquals("Ad: personalized", text(activity, R.id.adView));
        new ConsentUpdateListener(activity).onFailedToUpdateConsentInfo("offline");
        assertEquals("Ad: non-personalized", text(activity, R.id.adView));
        new ConsentFormCallback(activity).onConsentFormClosed(ConsentStatus.PERSONALIZED, false);
        assertEquals("Ad: personalized", text(activity, R.id.adView));
        new ConsentFormCallback(activity).onConsentFormError("error");
        assertEquals("Ad: non-personalized", text(activity, R.id.adView));
    }

    @Test
    public void settingsShowAndKeepTheValuesThatStartReads() {
        MainActivity main = LaunchApp.launch().get();
        main.findViewById(R.id.buttonSettings).performClick();
        // The settings button starts SettingsActivity; the test builds it from that very intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("Time between pictures: 3 s", text(settings, R.id.textPictureDelay));
        assertEquals("Image quality: 25", text(settings, R.id.textImageQuality));
        ((SeekBar) settings.findViewById(R.id.seekPictureDelay)).setProgress(7);

        // A fresh screen reads index 7 back as 10 s, and loadSettings turns the same index into
        // 10000 ms.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("Time between pictures: 10 s", text(settings, R.id.textPictureDelay));
        assertEquals(10000, MainActivity.loadSettings(main.getSharedPreferences("properties", 0)).intervalMs);
    }

    @Test
    public void previewMarksChangedPixelsRedAndLetsTheCameraGo() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity main = LaunchApp.launch().get();
        main.findViewById(R.id.buttonPreview).performClick();
        ActivityController<PreviewActivity> preview =
                Robolectric.buildActivity(PreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Camera camera = preview.get().camera;
        // First all gray, then the bottom half jumps from 128 to 200, a change of 72 in every
        // lower pixel while the top stays put.
        shadowOf(camera).invokePreviewCallback(frame(128));
        shadowOf(camera).invokePreviewCallback(frame(200));
        ImageView image = preview.get().findViewById(R.id.imagePreview);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(320, 400));
        assertEquals(Color.rgb(128, 128, 128), shown.getPixel(320, 100));

        // Pausing runs onPause, which must release the camera.
        preview.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void startOpensTheCamera() {
        MainActivity activity = startDetection().get();
        assertEquals("Pictures captured: 0", text(activity, R.id.textViewStatus));
        assertEquals("Stop", text(activity, R.id.buttonStart));
        assertTrue(activity.motionService.isCameraOpen());
    }

    @Test
    public void startWithoutCameraSaysSoAndBringsTheButtonsBack() {
        MainActivity activity = LaunchApp.launch().get();
        // No camera info is registered here, so opening fails and MainActivity gives the toast and
        // shows both buttons again.
        activity.findViewById(R.id.buttonStart).performClick();
        idle(5);
        assertEquals("No camera available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonStart).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSettings).getVisibility());
    }

    @Test
    public void motionSavesStampedPicturesOncePerIntervalAlsoWhileTheScreenIsGone() throws Exception {
        ActivityController<MainActivity> controller = startDetection();
        MainActivity activity = controller.get();
        MotionDetectionService service = activity.motionService;
        Camera camera = service.camera;
        File dir = activity.getExternalFilesDir(MainActivity.mediaDir());
        // The first frame is compared with whatever frame the detector saw last; the default
        // interval between pictures is 3 s of wall time.
        feed(camera, frame(128));
        Thread.sleep(3000);
        // Counted from here, as the first frame may or may not have saved a picture.
        int before = service.pictureCount;
        // Same gray frame again: nothing changes, so the folder still holds before files.
        feed(camera, frame(128));
        assertEquals(before, dir.list().length);
        // 128 to 200 below is motion and more than 3 s have passed, so one picture is saved; the
        // return to 128 is motion too but comes inside the 3 s, so pictureCount rises by only one.
        feed(camera, frame(200));
        feed(camera, frame(128));
        assertEquals(before + 1, service.pictureCount);
        File[] pictures = dir.listFiles();
        // Sorted by name, the new picture is expected at index before, named with digits only.
        Arrays.sort(pictures);
        assertEquals(before + 1, pictures.length);
        assertTrue(pictures[before].getName().matches("\\d+\\.jpg"));
        Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(pictures[before]));
        // About 200, within 3 for JPEG loss: the saved picture is the frame itself, not the
        // red-marked copy.
        assertEquals(200, Color.blue(picture.getPixel(320, 400)), 3);
        boolean stamped = false;
        // Looks along row 16, x 5 to 99, for a strongly red pixel, the stamp drawn on the picture.
        for (int x = 5; x < 100; x++) {
            int pixel = picture.getPixel(x, 16);
            stamped |= Color.red(pixel) > 180 && Color.green(pixel) < 100;
        }
        assertTrue(stamped);
        // Lets the main looper run before the status text is read.
        idle(1);
        assertEquals("Pictures captured: " + (before + 1), text(activity, R.id.textViewStatus));

        controller.pause();
        assertEquals("Motion Detector is active!", ShadowToast.getTextOfLatestToast());
        // With the activity destroyed, the bound service still holds the camera: after the 3 s
        // interval a new change saves a second picture.
        controller.stop().destroy();
        Thread.sleep(3000);
        feed(camera, frame(200));
        assertEquals(before + 2, dir.list().length);
        // A new MainActivity picks up the running detection: Stop on the button and the service's
        // count.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Stop", text(activity, R.id.buttonStart));
        assertEquals("Pictures captured: " + (before + 2), text(activity, R.id.textViewStatus));
    }

    @Test
    public void stopToldTheCountAndLetsTheCameraGo() throws Exception {
        MainActivity activity = startDetection().get();
        Camera camera = activity.motionService.camera;
        // The same button now stops; its toast gives the count, 0 here, and the folder.
        activity.findViewById(R.id.buttonStart).performClick();
        assertEquals("0 Pictures captured: " + activity.getExternalFilesDir(MainActivity.mediaDir()),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Start", text(activity, R.id.buttonStart));
        // The camera may be let go after the click returns, so this polls up to 100 times 50 ms,
        // five seconds.
        for (int i = 0; i < 100 && activity.motionService.isCameraOpen(); i++) {
            Thread.sleep(50);
        }
        assertFalse(activity.motionService.isCameraOpen());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void framesTurnIntoArgb() {
        // 2x2 NV21: four luma bytes 0, 255, 128, 128, then one V, U pair of 128, neutral, giving
        // black, white and two mid grays.
        byte[] nv21 = {0, (byte) 255, (byte) 128, (byte) 128, (byte) 128, (byte) 128};
        assertArrayEquals(new int[] {0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFF808080},
                MotionDetectionService.toArgb(nv21, 2, 2));
        // Byte 4 is V. Pixel 2: luma 128, v = 127, u = 0; red 128 + 1.402 * 127 = 306 clamps to
        // 255, green 128 - 0.714 * 127 = 37 (0x25), blue stays 128 (0x80).
        nv21[4] = (byte) 255;
        assertEquals(0xFFFF2580, MotionDetectionService.toArgb(nv21, 2, 2)[2]);
    }
}
