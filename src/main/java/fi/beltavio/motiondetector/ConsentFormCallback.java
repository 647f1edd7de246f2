/*
 * Reacts to the consent form's events. Once the form loads, it is shown. When the form closes, the
 * choice between personalized and non-personalized ads is recorded and an ad is loaded to match
 * it. A form error loads a non-personalized ad.
 */
package fi.beltavio.motiondetector;

import android.view.WindowManager;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

class ConsentFormCallback extends ConsentFormListener {
	final MainActivity activity;
	
	ConsentFormCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConsentFormLoaded() {
		// Consent form loaded successfully.
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			// Showing a window for an activity that is going away can throw BadTokenException, and
			// the form is then just not shown.
			try {
				activity.consentForm.show();
			} catch (WindowManager.BadTokenException badTokenException) {
				// Ignored silently.
			}
		}
	}

	@Override
	public void onConsentFormOpened() {
		// Consent form was displayed.
	}

	@Override
	public void onConsentFormClosed(
		ConsentStatus consentStatus, Boolean userPrefersAdFree) {
		// Consent form was closed.
		activity.personalizedAds =
			consentStatus.equals(ConsentStatus.PERSONALIZED);
		MainActivity.loadAd(activity, activity.personalizedAds);
	}

	@Override
	public void onConsentFormError(String errorDescription) {
		MainActivity.loadAd(activity, false);
	}
}
