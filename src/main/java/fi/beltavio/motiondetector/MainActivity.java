/*
 * Main screen of a motion-detection camera app. It starts and binds MotionDetectionService, then
 * lets the user start or stop detection, open a preview or open settings. On start, stored
 * preferences become a DetectionConfig through loadSettings, a four-step on-screen countdown runs,
 * and the config goes to the service's startCamera. The flags detecting, serviceBound and
 * viewsReady are shared between click handlers, lifecycle callbacks and the binding callback, so
 * the "detecting" screen can be rebuilt whichever of onCreate or the connection comes last. It
 * also asks for runtime and overlay permissions and loads a banner ad after a consent check.
 */
package fi.beltavio.motiondetector;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Null until the first onServiceConnected; code that dereferences it (stop, countdown end)
     * relies on the binding having arrived by then.
     */
    MotionDetectionService motionService;
    boolean serviceBound = false;
    /** Defines callbacks for service binding, passed to bindService() */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to the service; get its instance from the binder
            serviceBound = true;
            // The cast only holds for an in-process binding where the service returns its
            // LocalBinder from onBind.
            MotionDetectionService.LocalBinder binder = (MotionDetectionService.LocalBinder) service;
            motionService = binder.getService();
            // Views exist only once onCreate has set viewsReady, so the UI is restored here only
            // after that point.
            if (viewsReady) {
                // A camera already open means detection kept running while this activity was gone,
                // so the Stop state and the counter are restored.
                if (motionService.isCameraOpen()) {
                    detecting = true;
                    capturePreviewButton.setVisibility(View.INVISIBLE);
                    settingsButton.setVisibility(View.INVISIBLE);
                    String statusMsg = getResources().getString(R.string.pictures_captured) + ": " + motionService.pictureCount;
                    statusText.setText(statusMsg);
                    statusText.setVisibility(View.VISIBLE);
                    captureStartButton.setText(getResources().getString(R.string.stop));
                    handler.postDelayed(counterUpdate, 100);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    TextView statusText;
    /**
     * Filled from preferences on each Start press and read when the countdown reaches zero.
     */
    DetectionConfig captureSettings;
    /** Set once onCreate has finished setting up the views.
     */
    boolean viewsReady = false;
    Intent serviceIntent;
    TextView counterText;
    Handler handler;
    Runnable counterUpdate;
    AlphaAnimation fadeAnimation;
    ConsentForm consentForm;
    boolean personalizedAds = false;
    /** Reference to the start/stop capture button. */
    Button captureStartButton;

    /** Reference to the preview capture button. */
    Button capturePreviewButton;

    /** Reference to the settings button. */
    Button settingsButton;

    /** Whether or not we are detecting motion currently. */
    boolean detecting = false;

    /** Loads the ad consent form for the given activity. */
    static void showConsentForm(MainActivity activity) {
        // The URL constructor throws for a malformed literal; in that case no consent form is
        // built and the method just returns.
        URL privacyUrl;
        try {
            privacyUrl = new URL("http://privacy.example/policy/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        // Both ad options are offered, and the callback gets the activity so it can act on the
        // user's choice.
        activity.consentForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormCallback(activity))
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // load() only starts loading the form; it is not shown here.
        activity.consentForm.load();
    }

    /** Loads the banner ad; requests non-personalized ads unless personalized is set. */
    static void loadAd(MainActivity activity, boolean personalized) {
        AdRequest.Builder builder;
        // With personalized ads nothing extra is added, so the request uses the SDK defaults.
        if (personalized) {
            builder = new AdRequest.Builder();
        } else {
            Bundle extras = new Bundle();
            // The AdMob "npa" extra set to "1" asks for non-personalized ads only.
            extras.putString("npa", "1");
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest request = builder.build();
        ((AdView) activity.findViewById(R.id.adView)).loadAd(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The SDK is initialized before any ad is loaded through loadAd.
        MobileAds.initialize(this, AdConfig.APP_ID);

        // The overlay permission exists as a settings screen only from API 23; request code 200
        // makes onActivityResult reopen that screen until it is granted.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 200);
            }
        }
        if (hasMissingPermissions()) {
            requestPermissions();
        }

        serviceIntent = new Intent(this, MotionDetectionService.class);
        statusText = this.findViewById(R.id.textViewStatus);
        counterText = this.findViewById(R.id.textViewCounter);

        TextView dirText = this.findViewById(R.id.textViewDir);
        File dir = null;

        Uri contentUri = null;
        try {
            dir = this.getExternalFilesDir(null);
            // The authority string must match a provider declared in the manifest for the external
            // files folder, or getUriForFile throws.
            contentUri = FileProvider.getUriForFile(getApplicationContext(), "fi.beltavio.motiondetector.provider", dir);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The shown path is the FileProvider content URI path, not the file system path. With no
        // external storage there is no path, and none is shown.
        if (contentUri != null) {
            dirText.setText("Pictures will be stored in: " + contentUri.getPath());
        }

        settingsButton = this.findViewById(R.id.buttonSettings);
        settingsButton.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
            }

        });

        capturePreviewButton = this.findViewById(R.id.buttonPreview);
        capturePreviewButton.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                MainActivity.this.startActivity(intent);
            }

        });
        /**
         * Updates the screen with how many pictures we have captured.
         */
        handler = new Handler();
        // Only posted when detection is running or restored, and removed again on Stop.
        counterUpdate = new CaptureCounterUpdater(this);

        captureStartButton = this.findViewById(R.id.buttonStart);

        captureStartButton.setOnClickListener((View view) -> {
            // Both checks only launch requests; the code below runs at once without waiting for
            // their answers.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 200);
                }
            }
            // Request permissions from the user
            if (hasMissingPermissions()) {
                requestPermissions();
            }

            if (detecting) {
                // Built with today's date, so a run that crosses midnight reports the folder of
                // the stop day.
                File picturesDir = getExternalFilesDir(mediaDir());
                Toast.makeText(getApplicationContext(), "" + motionService.pictureCount + " " +
                        getResources().getString(R.string.pictures_captured) + ": " + picturesDir,
                        Toast.LENGTH_LONG).show();
                // Pending counter updates are dropped before the state flips, so the runnable is
                // not posted again after Stop.
                handler.removeCallbacks(counterUpdate);
                // Stopping runs on its own thread rather than the UI thread; the UI switches back
                // to the idle layout right away.
                new Thread(new StopRecordingRunnable(MainActivity.this)).start();
                detecting = false;
                capturePreviewButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.INVISIBLE);
                captureStartButton.setText(getResources().getString(R.string.start));
            } else {
                // Settings are reread on each Start so changes made in SettingsActivity apply to
                // the next run.
                this.captureSettings = loadSettings(getSharedPreferences("properties", MODE_PRIVATE));

                // All buttons are hidden during the countdown; startCountdown shows them again at
                // its end, whether or not the camera opened.
                captureStartButton.setVisibility(View.INVISIBLE);
                capturePreviewButton.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                // Starting from 4 shows 4, 3, 2, 1, each fading over one second, and then starts
                // the camera, about four seconds in all.
                startCountdown(counterText, 4);
            }
        });

        // Either this block or onServiceConnected runs last; whichever does sees both viewsReady and
        // serviceBound set and restores the "detecting" screen.
        viewsReady = true;
        if (serviceBound) {
            if (motionService.isCameraOpen()) {
                detecting = true;
                capturePreviewButton.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                String statusMsg = getResources().getString(R.string.pictures_captured) + ": " + motionService.pictureCount;
                statusText.setText(statusMsg);
                statusText.setVisibility(View.VISIBLE);
                captureStartButton.setText(getResources().getString(R.string.stop));
                handler.postDelayed(counterUpdate, 100);
            }
        }

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The update result arrives later in the listener, which also holds the activity.
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentUpdateListener(this));
    }

    /** Today's picture folder under the external files folder. */
    static String mediaDir() {
        // Calendar.MONTH counts from zero, hence the +1; no field is zero-padded, so the ninth day
        // gives "9" and not "09".
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return "/" + year + "/" + month + "/" + day + "/";
    }

    /**
     * Indexed by the stored "picturedelay" value, in milliseconds; valid indexes are 0 to 10.
     */
    static final int[] pictureDelays = {100, 200, 500, 1000, 2000, 3000, 5000, 10000, 20000, 30000, 60000};
    /**
     * Indexed by the stored "threshold" value, with valid indexes 0 to 5; higher indexes need
     * fewer changed pixels.
     */
    static final int[] pixelCountThresholds = {20000, 15000, 10000, 5000, 2000, 1000};

    /** Reads the stored settings as detection starts them. */
    static DetectionConfig loadSettings(SharedPreferences props) {
        DetectionConfig captureSettings = new DetectionConfig();
        captureSettings.cameraId = props.getInt("camera", 0);
        // An index outside the table throws ArrayIndexOutOfBoundsException; the default 5 gives
        // 3000 ms between pictures.
        int picturedelay = props.getInt("picturedelay", 5);
        captureSettings.intervalMs = pictureDelays[picturedelay];

        // The default 2 gives a threshold of 10000 pixels.
        int threshold = props.getInt("threshold", 2);
        captureSettings.pixelCountThreshold = pixelCountThresholds[threshold];
        // The stored value is offset by 10, so the default 40 becomes 50.
        captureSettings.pixelDiffThreshold = props.getInt("pixelthreshold", 40) + 10;
        captureSettings.previewSizeIndex = props.getInt("resolutionselection", 2);
        // Quality is offset by 50, so the default 25 gives JPEG quality 75.
        captureSettings.jpegQuality = 50 + props.getInt("imagequality", 25);
        return captureSettings;
    }

    private void startCountdown(final TextView counter, final int i) {
        // The zero step opens the camera through the service, so the binding must exist by the
        // time the countdown ends.
        if (i == 0) {
            if (motionService.startCamera(captureSettings)) {
                detecting = true;
                String statusMsg = getResources().getString(R.string.pictures_captured) + ": 0";
                statusText.setText(statusMsg);
                counter.setText("");
                statusText.setVisibility(View.VISIBLE);
                captureStartButton.setText(getResources().getString(R.string.stop));
                captureStartButton.setVisibility(View.VISIBLE);
                // The first counter update comes after one second, and the on-screen count starts
                // at 0.
                handler.postDelayed(counterUpdate, 1000);
            } else {
                captureStartButton.setVisibility(View.VISIBLE);
                capturePreviewButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(),getResources().getString( R.string.nocamera),Toast.LENGTH_LONG).show();
            }
        } else {
            counter.setText(String.valueOf(i));

            // Each step builds a new animation and overwrites the field, so it always holds the
            // current step's fade.
            fadeAnimation = new AlphaAnimation(1, 0);
            fadeAnimation.setDuration(1000);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Recursion happens through the animation callback on the UI thread, not on
                    // the stack, so every step waits for the previous fade to end.
                    startCountdown(counter, i - 1);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            counter.startAnimation(fadeAnimation);

        }
    }

    /** Returns true if any of the required permissions has not been granted.
     */
    public boolean hasMissingPermissions() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };
        boolean missingPermission = false;
        for (String permission : permissions) {
            // From API 23 the overlay is granted in its own settings screen, and from API 33 storage
            // is never granted at run time, so the check reports them denied for good.
            if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW) && Build.VERSION.SDK_INT >= 23
                    || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= 33) {
                continue;
            }
            // Only DENIED counts as missing; a result of GRANTED leaves the flag unchanged.
            int hasPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), permission);
            if (hasPermission == PackageManager.PERMISSION_DENIED) {
                missingPermission = true;
            }
        }
        return missingPermission;
    }

    /**
     * It skips the same permissions as hasMissingPermissions on the same API levels, so the two
     * agree on what is asked.
     */
    public void requestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT < 23 && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Nothing is requested when the list is empty; the answer comes to
        // onRequestPermissionsResult under code 100.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),100);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 200 comes back from the overlay settings screen, and code 100 comes only from
        // onRequestPermissionsResult, which calls here directly with null data.
        switch (requestCode) {
            case 200: {
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    // Reopening the screen while the overlay is still denied keeps the user there
                    // until it is granted or they leave the app.
                    if (!Settings.canDrawOverlays(this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 200);
                    }
                }
                break;
            }
            case 100: {
                if (hasMissingPermissions()) {
                    requestPermissions();
                }
                break;
            }
            default:
                return;
        }
    }

    // The answer to request 100 comes here, not to onActivityResult. A denial is asked again only
    // while Android still asks the user: once it answers by itself (the user chose not to be asked
    // again), or sends an empty answer for a request cut short, asking again would loop.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first such denial matters, because one new request covers all missing
        // permissions.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                // Reusing onActivityResult sends code 100 to its permission branch, which checks
                // again and asks only for what is still missing.
                onActivityResult(requestCode, RESULT_OK, null);
                return;
            }
        }
    }

    public static final int NO_VALUE = 0x00000000;


    @Override
    public void onPause() {
        super.onPause();
        // Detection goes on in the started service after the activity leaves the screen, so the
        // user is reminded that it is still active.
        if (detecting) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_name)+" "+getResources().getString(R.string.isactive)+ "!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        serviceIntent = new Intent(this, MotionDetectionService.class);
        // Starting the service before binding keeps it running after onStop unbinds, so detection
        // can outlive this activity.
        startService(serviceIntent);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected fires later on the
        // main thread.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart always binds, so the binding is let go even when the connection has not come
        // yet or the service died. Android does not call onServiceDisconnected on an explicit
        // unbind, so serviceBound is cleared here by hand.
        unbindService(serviceConnection);
        serviceBound = false;
    }

}
