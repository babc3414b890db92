package com.sylanix.tamil.apps.beauty.tips.articles

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sylanix.tamil.apps.beauty.tips.BeautyTipsApplication
import com.sylanix.tamil.apps.beauty.tips.InterstitalFrequency
import com.sylanix.tamil.apps.beauty.tips.R
import com.sylanix.tamil.apps.beauty.tips.articles.fragments.ArticlesAuthorsFragment
import com.sylanix.tamil.apps.beauty.tips.getAdIdInterstitial
import com.sylanix.tamil.apps.beauty.tips.log
import com.sylanix.tamil.apps.beauty.tips.showBanner

/**
 * Home of the articles section: the authors list. Opening it marks the section seen. A deep link
 * with ARTICLE_ID opens that article; one with TYPE opens the matching article list.
 */
class ArticlesHomeActivity : AppCompatActivity() {
    private val app by lazy { application as BeautyTipsApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_articles_home)
        app.setArticleSeen()
        if (!app.adsRemoved) {
            showBanner(this, findViewById<LinearLayout>(R.id.articles_home_ad_banner))
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.articles_home_fragment_container, ArticlesAuthorsFragment.newInstance())
                .commit()
            if (intent.hasExtra("ARTICLE_ID")) {
                startActivity(Intent(this, ArticleViewActivity::class.java).putExtras(intent))
            } else if (intent.hasExtra("TYPE")) {
                startActivity(Intent(this, ArticlesListActivity::class.java).putExtras(intent))
            }
        }
    }

    /**
     * Called when a list opened from the authors returns. Each return with an article viewed
     * (result 1001) counts on the shared open counter, and every InterstitalFrequency-th one
     * shows the article interstitial once it loads.
     */
    fun showArticleAd(result: ActivityResult) {
        if (app.adsRemoved || result.resultCode != 1001) return
        val count = app.getArticleActivityOpenCount() + 1
        app.setArticleActivityOpenCount(count)
        if (count % InterstitalFrequency != 0) return
        InterstitialAd.load(this, getAdIdInterstitial(), AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAd.show(this@ArticlesHomeActivity)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
            }
        })
    }
}
