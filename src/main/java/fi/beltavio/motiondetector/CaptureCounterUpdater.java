/*
 * Shows the service's picture count in the status text, then reposts itself on the activity
 * handler so it repeats every second.
 */
package fi.beltavio.motiondetector;

class CaptureCounterUpdater implements Runnable
{
	final MainActivity activity;
	
	CaptureCounterUpdater(MainActivity activity) 
	{
		this.activity = activity;
	}
	@Override
	public void run()
	{
		activity.statusText.setText(activity.getResources().getString(R.string.pictures_captured) + ": " + activity.motionService.pictureCount);
		activity.handler.postDelayed(this, 1000);
	}		
}
