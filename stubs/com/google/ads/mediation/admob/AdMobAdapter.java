// Stand-in for the AdMob mediation adapter: only the key of its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
