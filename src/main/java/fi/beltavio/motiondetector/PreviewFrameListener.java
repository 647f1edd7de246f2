/*
 * Receives camera preview frames and starts a FrameProcessor for each one, passing it the raw
 * bytes and the current preview width and height.
 */
package fi.beltavio.motiondetector;

import android.hardware.Camera;

public final class PreviewFrameListener implements Camera.PreviewCallback
{
	public final MotionDetectionService service;

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera)
	{
		// Null frames and a missing preview size are skipped.
		if (data != null)
		{
			Camera.Size previewSize = camera.getParameters().getPreviewSize();
			if (previewSize != null)
			{
				service.new FrameProcessor(data, previewSize.width, previewSize.height).start();
			}
		}
	}

	public PreviewFrameListener(MotionDetectionService service) 
	{
		this.service = service;
	}
	
}
