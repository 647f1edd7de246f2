/*
 * Stops the camera of MainActivity's bound service when run.
 */
package fi.beltavio.motiondetector;

class StopRecordingRunnable implements Runnable
{
	final MainActivity activity;

	StopRecordingRunnable(MainActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void run()
	{
		activity.motionService.stopCamera();
	}
}
