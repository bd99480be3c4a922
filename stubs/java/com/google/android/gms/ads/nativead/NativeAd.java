// Stand-in for Google Mobile Ads' native ad: the ad stand-ins have no fill, so none is ever made.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
