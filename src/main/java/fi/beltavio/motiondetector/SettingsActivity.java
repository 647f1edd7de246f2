/*
 * Edits the detection settings with seek bars. Each bar stores its position as an int under its
 * key, and its label shows the entry of a string table at that position, so what is stored is an
 * index, not seconds, counts or sizes.
 */
package fi.beltavio.motiondetector;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Edits the settings that MainActivity reads from the SharedPreferences "properties". */
public class SettingsActivity extends Activity {

    SharedPreferences props;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        props = getSharedPreferences("properties", MODE_PRIVATE);
        // With no camera, Math.max still leaves one entry, "0", so the bar's maximum is never
        // negative.
        bind(R.id.seekCamera, R.id.textCamera, R.string.camera, "camera", 0,
                numbers(Math.max(0, Camera.getNumberOfCameras() - 1)));
        bindResolutions();
        // MainActivity's tables, shown as seconds and pixel counts
        String[] delays = new String[MainActivity.pictureDelays.length];
        for (int i = 0; i < delays.length; i++) {
            int ms = MainActivity.pictureDelays[i];
            // Whole seconds print without a fraction: 10000 ms gives "10 s"; a value such as 1500
            // would give "1.5 s".
            delays[i] = (ms % 1000 == 0 ? String.valueOf(ms / 1000) : String.valueOf(ms / 1000f)) + " s";
        }
        bind(R.id.seekPictureDelay, R.id.textPictureDelay, R.string.picturedelay, "picturedelay", 5, delays);
        String[] thresholds = new String[MainActivity.pixelCountThresholds.length];
        for (int i = 0; i < thresholds.length; i++) {
            thresholds[i] = String.valueOf(MainActivity.pixelCountThresholds[i]);
        }
        bind(R.id.seekThreshold, R.id.textThreshold, R.string.threshold, "threshold", 2, thresholds);
        bind(R.id.seekPixelThreshold, R.id.textPixelThreshold, R.string.pixelthreshold, "pixelthreshold", 40,
                numbers(245));
        bind(R.id.seekImageQuality, R.id.textImageQuality, R.string.imagequality, "imagequality", 25,
                numbers(50));
    }

    /** Lists the preview sizes of the chosen camera. */
    private void bindResolutions() {
        List<String> sizes = new ArrayList<String>();
        try {
            // Opening a missing or busy camera throws a RuntimeException, and the list then holds
            // only "-".
            Camera camera = Camera.open(props.getInt("camera", 0));
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                sizes.add(size.width + "x" + size.height);
            }
            camera.release();
        } catch (RuntimeException e) {
            sizes.add("-");
        }
        // Default index 2; a stored index past a shorter list is clamped by the bar to its last
        // entry.
        bind(R.id.seekResolution, R.id.textResolution, R.string.resolution, "resolutionselection", 2,
                sizes.toArray(new String[0]));
    }

    /**
     * Gives "0" up to max, max + 1 entries, so a bar position equals the number it shows.
     */
    private static String[] numbers(int max) {
        String[] numbers = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            numbers[i] = String.valueOf(i);
        }
        return numbers;
    }

    /** Shows the stored value, or the default, on a seek bar and stores each change under key. */
    private void bind(final int seekId, int textId, final int nameId, final String key, int defaultValue,
            final String[] values) {
        final TextView text = findViewById(textId);
        SeekBar seek = findViewById(seekId);
        // Detached first because the resolution bar is bound again on each camera change:
        // otherwise setMax and setProgress would run the old listener and could store a clamped
        // index over the saved one.
        seek.setOnSeekBarChangeListener(null);
        seek.setMax(values.length - 1);
        seek.setProgress(props.getInt(key, defaultValue));
        text.setText(getString(nameId) + ": " + values[seek.getProgress()]);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for changes made from code, since fromUser is not checked; apply
                // writes in the background.
                props.edit().putInt(key, progress).apply();
                text.setText(getString(nameId) + ": " + values[progress]);
                // Another camera may have other preview sizes, so that bar is rebuilt; its stored
                // index is kept.
                if (seekId == R.id.seekCamera) {
                    bindResolutions();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
