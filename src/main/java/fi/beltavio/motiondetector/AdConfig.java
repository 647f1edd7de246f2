package fi.beltavio.motiondetector;

/** The ads SDK's application id, handed to MobileAds.initialize. */
class AdConfig {
    static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
}
