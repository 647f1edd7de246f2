package fi.beltavio.motiondetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Writes one frame as a JPEG named by the epoch milliseconds, with the local date and time drawn
 * in red.
 */
public final class PhotoSaver implements Runnable
{
	public final MotionDetectionService.FrameProcessor detectionThread;
	public final CaptureData frame;
	
	@Override
	public final void run()
	{
		String timestamp = String.valueOf(System.currentTimeMillis());
		Bitmap source = frame.bitmap;
		int quality = frame.quality;
		File directory = frame.directory;
		// With no external storage there is no directory; if there is none, or it is missing and
		// cannot be created, the frame is dropped silently.
		if (directory != null && (directory.exists() || directory.mkdirs()))
		{
			File file = new File(directory, timestamp + ".jpg");
			// A file with the same millisecond name is replaced, and nothing is written if it
			// cannot be deleted.
			if (!file.exists() || file.delete())
			{
				try (FileOutputStream stream = new FileOutputStream(file.getPath()))
				{
					String dateText = DateFormat.getDateTimeInstance().format(new Date());
					// Stamp the capture time onto a copy of the frame
					Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(source, 0.0F, 0.0F, null);
					Paint paint = new Paint();
					paint.setTextSize(16.0F);
					paint.setColor(Color.RED);
					paint.setAntiAlias(true);
					// With 16px text, baseline 21 leaves about a 5px top margin, which matches x =
					// 5.
					canvas.drawText(dateText, 5.0F, 21.0F, paint);
					if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream))
					{
						throw new IOException("JPEG compression failed");
					}
				}
				catch (IOException e)
				{
					// A picture that was not written whole is not kept.
					e.printStackTrace();
					file.delete();
				}
			}
		}
	}

	public PhotoSaver(MotionDetectionService.FrameProcessor detectionThread, CaptureData frame)
	{
		this.detectionThread = detectionThread;
		this.frame = frame;
	}
}
