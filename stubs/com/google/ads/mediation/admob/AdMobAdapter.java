package com.google.ads.mediation.admob;

/** Stand-in for the ads SDK, which no registry here serves: names the network of an extras bundle. */
public class AdMobAdapter {
}
