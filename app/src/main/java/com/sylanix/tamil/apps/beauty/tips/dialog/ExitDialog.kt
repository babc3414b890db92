package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.sylanix.tamil.apps.beauty.tips.R
import com.sylanix.tamil.apps.beauty.tips.getAdIdNative
import com.sylanix.tamil.apps.beauty.tips.log

/**
 * Asks before leaving the launch screen, showing a native ad while one is loaded.
 */
class ExitDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_exit) {
    private var nativeAd: NativeAd? = null

    /**
     * Loads a new native ad; it replaces the one held and shows the next time the dialog does.
     */
    fun refreshNativeAd() {
        AdLoader.Builder(activity, getAdIdNative())
            .forNativeAd { ad ->
                nativeAd?.destroy()
                nativeAd = ad
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) { log(adError.message) }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    fun removeNativeAd() {
        nativeAd?.destroy()
        nativeAd = null
    }

    /**
     * The exit button dismisses the dialog and runs onExit; the other button only dismisses.
     */
    fun setDialog(onExit: () -> Unit) {
        val adContainer = findViewById<LinearLayout>(R.id.exitNativeAdContainer)
        adContainer.removeAllViews()
        nativeAd?.let { ad -> adContainer.addView(TextView(context).apply { text = ad.headline }) }
        adContainer.visibility = if (nativeAd == null) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {
            dismiss()
            onExit()
        }
        findViewById<Button>(R.id.cancelDialogBtn).setOnClickListener { dismiss() }
    }
}
