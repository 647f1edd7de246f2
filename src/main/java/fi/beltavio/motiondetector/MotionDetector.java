/*
 * Detects motion by comparing the low byte of each pixel with the previous frame and painting
 * changed pixels red. Motion is reported when more pixels changed than the count threshold. The
 * first frame seen never reports motion.
 */
package fi.beltavio.motiondetector;

import android.graphics.Color;

public class MotionDetector implements DetectionStrategy
{
	private static int previousWidth;
	private static int previousHeight;
	private static int[] previousPixels;
	DetectionConfig config; 
	
	// Compares the frame with the previous one; changed pixels are marked red in rgb.
	public boolean detectMotion(int[] rgb, int width, int height)
	{
		// The frame is cloned before any pixel is painted red, so the next comparison uses the
		// unmarked frame.
		int[] currentPixels = rgb.clone();
		boolean detected = false;

		if (previousPixels != null)
		{						
			if (rgb.length == previousPixels.length
					&& previousWidth == width
					&& previousHeight == height)
			{
				int count = 0;
				int i = 0;
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{					
						// Only the lowest (blue) byte is compared: with a threshold of 20, values
						// 100 and 80 count as changed.
						if (Math.abs((rgb[i] & 0x000000FF) - (previousPixels[i] & 0x000000FF)) >= config.pixelDiffThreshold)
						{
							count++;
							rgb[i] = Color.RED;
						}
						i++;
					}
				}
				if (count <= 0)
				{
					count = 1;
				}
				if (count > config.pixelCountThreshold)
				{
					detected = true;
				}
			}
			else
			{
				// A frame whose size differs from the previous one counts as motion.
				detected = true;
			}

		}
		previousPixels = currentPixels;
		previousWidth = width;
		previousHeight = height;
		return detected;			
	}
	
	public MotionDetector(DetectionConfig config)
	{
		this.config = config;		
	}
}
