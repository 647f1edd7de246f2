/*
 * Chooses how ads are served after a consent status lookup. Inside the EEA, or where the location
 * is unknown, the status picks personalized ads, non-personalized ads or the consent form.
 * Elsewhere, ads are always personalized. A failed lookup falls back to non-personalized ads.
 */
package fi.beltavio.motiondetector;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

class ConsentUpdateListener implements ConsentInfoUpdateListener {
	final MainActivity activity;

	ConsentUpdateListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		// User's consent status successfully updated.
		if (ConsentInformation
			.getInstance(activity.getBaseContext())
			.isRequestLocationInEeaOrUnknown())
		{
			switch (consentStatus) {
				case PERSONALIZED:
					activity.personalizedAds = true;
					MainActivity.loadAd(activity, true);
					break;
				// No ad is loaded here, so the user must answer the consent form first.
				case UNKNOWN:
					MainActivity.showConsentForm(activity);
					break;
				case NON_PERSONALIZED:
					activity.personalizedAds = false;
					MainActivity.loadAd(activity, false);
					break;
			}
		} else {
			activity.personalizedAds = true;
			MainActivity.loadAd(activity, true);
		}

	}

	@Override
	public void onFailedToUpdateConsentInfo(String errorDescription) {
		// User's consent status failed to update.
		activity.personalizedAds = false;
		MainActivity.loadAd(activity, false);
	}
}
