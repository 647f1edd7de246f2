/*
 * Settings for detection thresholds, timing, preview size, JPEG quality and camera.
 */
package fi.beltavio.motiondetector;

public class DetectionConfig
{
	int pixelCountThreshold;
	int pixelDiffThreshold;
	int intervalMs;
	int previewSizeIndex;
	int jpegQuality;
	int cameraId;
}
