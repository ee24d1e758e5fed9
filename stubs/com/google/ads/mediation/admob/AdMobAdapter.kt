// Stands in for Google Mobile Ads' AdMob adapter class, the key of the AdMob extras bundle of a request.
package com.google.ads.mediation.admob

class AdMobAdapter
