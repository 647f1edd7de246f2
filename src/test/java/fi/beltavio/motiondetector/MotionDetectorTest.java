/*
 * Checks MotionDetector with a difference threshold of 50 and a count of 2, after an all-zero 2x2
 * first frame.
 */
package fi.beltavio.motiondetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MotionDetectorTest {

    @Test
    public void motionNeedsMorePixelsThanTheCountChangedByAtLeastTheDifference() {
        DetectionConfig config = new DetectionConfig();
        config.pixelDiffThreshold = 50;
        config.pixelCountThreshold = 2;
        MotionDetector detector = new MotionDetector(config);
        detector.detectMotion(new int[] {0, 0, 0, 0}, 2, 2);

        // Two pixels reach 50 and are marked red, but two is not more than 2, so no motion.
        int[] frame = {50, 50, 49, 0};
        assertFalse(detector.detectMotion(frame, 2, 2));
        assertArrayEquals(new int[] {0xFFFF0000, 0xFFFF0000, 49, 0}, frame);
        // compared with the frame as it came, not as it was marked
        assertTrue(detector.detectMotion(new int[] {0, 0, 0, 100}, 2, 2));
        assertTrue(detector.detectMotion(new int[] {0, 0, 0, 100, 0, 0}, 3, 2));
    }
}
