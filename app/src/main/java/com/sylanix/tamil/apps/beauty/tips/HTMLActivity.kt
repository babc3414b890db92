/*
 * Shows a page in the layout's WebView, preferring a bundled asset named by the "HTML_URL" extra
 * over a "notif_url" extra, which is loaded as given. With neither extra, informUser is called
 * with an OK action that finishes the activity. The banner is added first unless the application
 * reports ads removed.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class HTMLActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        if (!(application as BeautyTipsApplication).adsRemoved) {
            showBanner(this, findViewById<LinearLayout>(R.id.html_adBanner))
        }

        // check to see if notif_url passed from notification
        val notifURL = intent.getStringExtra("notif_url")

        // if already has HTML url, load from local asset
        if (intent.getStringExtra("HTML_URL") != null) {
            // The extra is a bare name, so "x" loads htm/x.html from the app's assets.
            findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/htm/${intent.getStringExtra("HTML_URL")}.html")
        } else if (notifURL != null) {
            // if has notifURL, load it directly
            findViewById<WebView>(R.id.webView).loadUrl(notifURL)
        } else {
            informUser(
                title = "மன்னிக்கவும்",
                message = "தங்கள் தேடிய தகவல் எங்களிடம் தற்போது இல்லை",
                action = Pair("OK", { runOnUiThread { finish() } }))
        }

    }
}
