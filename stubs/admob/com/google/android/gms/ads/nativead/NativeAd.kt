// Stand-in for AdMob native ads: AdLoader never gives one here.
package com.google.android.gms.ads.nativead

abstract class NativeAd {
    abstract val headline: String?

    abstract fun destroy()

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
