/*
 * Bundles a frame bitmap with the JPEG quality and the directory it is written to.
 */
package fi.beltavio.motiondetector;

import android.graphics.Bitmap;

import java.io.File;

public class CaptureData 
{
	Bitmap bitmap;
	int quality;
	File directory;
	
	public CaptureData(Bitmap bitmap, int quality, File directory)
	{
		this.bitmap = bitmap;
		this.quality = quality;
		this.directory = directory;
	}
}
