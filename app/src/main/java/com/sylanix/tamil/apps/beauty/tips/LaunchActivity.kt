/*
 * Runs the app's home screen: it wires the menu buttons, routes notification deep links from the
 * launch intent, and manages ad removal, interstitial ads and first-run setup. Tapping a tip menu
 * reads a JSON asset into the title and index lists. It then either shows a loaded interstitial or
 * opens the tips screen directly, and the ad callbacks later open the same screen from those
 * stored fields. Billing runs only while ads are not removed, and an owned or previously bought
 * ad-removal product sets the application flag and hides the banner and the exit-dialog ad. A
 * dismissed interstitial schedules a fresh load after 90 seconds on a main-thread handler that
 * onDestroy clears.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.tamil.apps.beauty.tips.articles.ArticlesHomeActivity
import com.sylanix.tamil.apps.beauty.tips.dialog.CustomDialog
import com.sylanix.tamil.apps.beauty.tips.dialog.ExitDialog
import com.sylanix.tamil.apps.beauty.tips.dialog.RateNowDialog
import com.sylanix.tamil.apps.beauty.tips.notif.NotificationReceiver

import java.io.InputStream

import org.json.JSONArray

class LaunchActivity : AppCompatActivity() {

    private lateinit var app: BeautyTipsApplication
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var billingClient: BillingClient

    /**
     * Holds the loaded interstitial. It is null before a load finishes, after a failed load and
     * once an ad has been shown, and loadJSON checks it to decide whether to show an ad.
     */
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * Main-looper handler used only to delay the next interstitial load; kickAdCounter posts to it
     * and onDestroy clears it.
     */
    private val adCounter = Handler(Looper.getMainLooper())
    /**
     * Stays null when ads were already removed at creation, which makes kickAdCounter and the
     * onDestroy cleanup do nothing.
     */
    private var adEvent: Runnable? = null

    /**
     * Created only when ads are not removed at creation; onBackPressed shows it only if it exists.
     */
    private var exitDialog: ExitDialog? = null

    /**
     * Set by loadJSON just before an ad may show, so the interstitial callbacks can open the tips
     * screen with the same data. Being lateinit, these fields would throw if read before the first
     * menu tap.
     */
    private lateinit var fileName: Pair<String, Int>
    private lateinit var dataList: MutableList<String>
    private lateinit var indicesList: MutableList<String>

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        app = application as BeautyTipsApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // All billing and ad setup is skipped once ads were removed, so billingClient stays
        // uninitialised in that case.
        if (!app.adsRemoved) {
            prepareBilling()
            prepareAdMobInterstitial()
            prepareNativeAds()
            adEvent = Runnable { prepareAdMobInterstitial() }
        }

        // First launch after install
        val sp = getSharedPreferences(AppPref, Context.MODE_PRIVATE)
        // The notification alarm is scheduled only while this preference key is absent, and
        // startNotificationReceiver also checks for an existing alarm before scheduling another.
        val installRecorded = sp.contains(PrefFirstTimeInstall)
        if (!installRecorded) {
            app.setAppOpened()
            startNotificationReceiver()
        }

        receiveDeviceFCMToken()

        // Mail
        val mail: ImageView = findViewById(R.id.launch_mail_img)
        mail.setOnClickListener {
            val i = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null))
            i.putExtra(Intent.EXTRA_SUBJECT, "Reg: Reg: Beauty Tips - Suggestions")
            i.putExtra(Intent.EXTRA_TEXT, "Hi Admin, \n")
            startActivity(Intent.createChooser(i, "Send email..."))
        }

        // Facebook
        val facebook: ImageView = findViewById(R.id.launch_facebook_img)
        facebook.setOnClickListener {
            startActivity(newFacebookIntent(packageManager, "https://www.facebook.com/examplepage"))
        }

        // More Apps
        val more: ImageView = findViewById(R.id.launch_more_apps_img)
        more.setOnClickListener {
            startActivity(Intent(this, PromotionalActivity::class.java))
        }

        // Rate
        val rate: ImageView = findViewById(R.id.launch_rate_us_img)
        rate.setOnClickListener {
            val customDialog = CustomDialog(this)
            customDialog.show()
            customDialog.setDialog("எங்களுக்கு உதவுங்கள்!",
                    "தமிழ் உலகிற்கு எங்கள் சேவை தொடர விரும்பினால், 5 நக்ஷத்திர மதிப்பீட்டை எங்களுக்கு அளித்து எங்களை ஊக்குவிக்கலாமே !",
                    Pair("ஆம்") {
                        customDialog.dismiss()
                        openPlayStore(packageName)
                    }, Pair("இல்லை") { customDialog.dismiss() })
        }

        // Search
        val search: ImageView = findViewById(R.id.launch_search_img)
        search.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        // Parts
        val parts: View = findViewById(R.id.launch_parts_view)
        parts.setOnClickListener {
            loadJSON(getFileName(Menus.Parts))
        }

        // Problems
        val problems: View = findViewById(R.id.launch_problems_view)
        problems.setOnClickListener {
            loadJSON(getFileName(Menus.Problems))
        }

        // Things
        val things: View = findViewById(R.id.launch_things_view)
        things.setOnClickListener {
            loadJSON(getFileName(Menus.Things))
        }

        // Articles
        val articles: View = findViewById(R.id.launch_articles_view)
        articles.setOnClickListener {
            loadJSON(getFileName(Menus.Articles))
        }

        // Generals Articles
        val generalsArticle: View = findViewById(R.id.launch_generals_articles_view)
        generalsArticle.setOnClickListener {
            startActivityForResult(Intent(this, ArticlesHomeActivity::class.java), 1001)
        }

        val articleNewLabel: TextView = findViewById(R.id.launch_articles_new_label)
        // The label shows until the application reports articles as seen; onActivityResult reruns
        // this check when the articles screen returns.
        articleNewLabel.visibility = if (app.isArticleSeen) View.INVISIBLE else View.VISIBLE

        // Only the first matching deep-link key is handled, in the order app_id, html_link,
        // is_youtube, tamil_articles. The rating prompt is considered only when none of them is
        // present.
        val extras = intent.extras
        // Deeplink to a promoted app
        if (extras != null && extras.containsKey("app_id")) {
            val appID = extras.getString("app_id")
            if (appID != null) {
                val title = extras.getString("app_title") ?: ""
                val description = extras.getString("app_description") ?: ""
                val imageUrl = extras.getString("app_image_url") ?: ""

                var isDialogShown = false
                // The promo dialog needs a non-empty id, a connection and all three texts. For
                // example, an app_id with an empty app_image_url falls back to the promotional
                // list screen.
                if (appID.isNotEmpty() && app.isDeviceOnline() &&
                        title.isNotEmpty() && description.isNotEmpty() && imageUrl.isNotEmpty()) {
                    showPromoDialog(title, description, imageUrl) { openPlayStore(appID.trim()) }
                    isDialogShown = true
                }

                if (!isDialogShown) startActivity(Intent(this, PromotionalActivity::class.java))
            }

        // Deeplink to a web page
        } else if (extras != null && extras.containsKey("html_link")) {
            val url = extras.getString("html_link")
            // A missing or empty link opens nothing.
            if (url?.isNotEmpty() == true) {
                val intent = Intent(this, HTMLActivity::class.java)
                intent.putExtra("notif_url", url)
                startActivity(intent)
            }

        // Deeplink to a YouTube video
        } else if (extras != null && extras.containsKey("is_youtube")) {
            val url = extras.getString("id")
            if (url != null) {
                showYoutube(url)
            }

        // Deeplink to Tamil articles
        } else if (extras != null && extras.containsKey("tamil_articles")) {
            val flag = extras.getString("tamil_articles")?.lowercase()
            if (flag == "true") {
                // A value is kept only when it parses as an Int, so "12" stays and "12a" becomes
                // empty. This means the later toInt calls cannot fail.
                val tagId = extras.getString("tag_id")?.takeIf { it.toIntOrNull() != null } ?: ""
                val categoryID = extras.getString("category_id")?.takeIf { it.toIntOrNull() != null } ?: ""
                val articleID = extras.getString("article_id")?.takeIf { it.toIntOrNull() != null } ?: ""
                val keyword = extras.getString("keyword") ?: ""

                // Precedence is tag, then category, then keyword, then article; only the first
                // non-empty one is used. A tag, category or article id that is not numeric counts
                // as absent.
                if (tagId.isNotEmpty()) {
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    intent.putExtra("CATEGORY_ID", tagId.toInt())
                    // Tag, category and keyword links each send a different ArticleType value,
                    // while the article-id link sends none.
                    intent.putExtra("TYPE", ArticleType.Type6.value)
                    intent.putExtra("IS_NOTIFICATION", true)
                    startActivity(intent)

                } else if (categoryID.isNotEmpty()) {
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    intent.putExtra("CATEGORY_ID", categoryID.toInt())
                    intent.putExtra("TYPE", ArticleType.Type7.value)
                    intent.putExtra("IS_NOTIFICATION", true)
                    startActivity(intent)

                } else if (keyword.isNotEmpty()) {
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    intent.putExtra("KEYWORD", keyword)
                    intent.putExtra("TYPE", ArticleType.Type8.value)
                    intent.putExtra("IS_NOTIFICATION", true)
                    startActivity(intent)

                } else if (articleID.isNotEmpty()) {
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    intent.putExtra("ARTICLE_ID", articleID.toInt())
                    intent.putExtra("IS_NOTIFICATION", true)
                    startActivity(intent)

                } else {
                    // A tamil_articles flag of "true" with no usable id or keyword opens the
                    // articles home screen plainly; any other flag value opens nothing.
                    startActivity(Intent(this, ArticlesHomeActivity::class.java))
                }
            }
        } else if (app.canRatingNowShown()) {
            val rateNowDialog = RateNowDialog(this)
            rateNowDialog.show()

            // The first callback opens the store listing and records the rating, the second resets
            // the open count, and the third records a refusal.
            rateNowDialog.setDialog(
                    {
                        openPlayStore(packageName)
                        app.setUserRated()
                    },
                    {
                        app.resetTotalTimesOpened()
                    },
                    {
                        app.setUserDenied()
                    })
        }

        //For Youtube promo
        val isNotifYoutubePromo = intent.getBooleanExtra("is_notif_youtube_promo", false)
        if (isNotifYoutubePromo) {
            val url = intent.getStringExtra("id")
            if (url != null) {
                showYoutube(url)
            }
        }
    }

    /**
     * Subscribes to the four topics and stores the token only when no token is stored yet. Later
     * runs with a stored token do nothing, even if the token has changed, and a failed task is
     * only logged.
     */
    private fun receiveDeviceFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->

            if (!task.isSuccessful) {
                Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result as String
            if (app.getFCMDeviceToken().isEmpty()) {
                val topic1 = "TamilUtilsV1"
                val topic2 = "TamilArticlesV1"
                val topic3 = "TamilUtilAppsV1"
                val topic4 = "TamilUtilTestV10000"

                Firebase.messaging.subscribeToTopic(topic1)
                Firebase.messaging.subscribeToTopic(topic2)
                Firebase.messaging.subscribeToTopic(topic3)
                Firebase.messaging.subscribeToTopic(topic4)
                app.setFCMDeviceToken(token)
            }
        })
    }

    /**
     * FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so the receiver
     * is enabled and the alarm set only when none is pending. The alarm fires first at the current
     * elapsed time and then about every hour, waking the device.
     */
    private fun startNotificationReceiver() {
        val intent = Intent(this, NotificationReceiver::class.java)
        val alarmUp = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE) != null

        if (!alarmUp) {
            val receiver = ComponentName(this, NotificationReceiver::class.java)
            packageManager.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)

            // Set the alarm to wake up the device
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR, pendingIntent)

        }
    }

    /**
     * Keeps the plain web URL unless the package com.facebook.katana is installed and enabled, in
     * which case the URL is wrapped in the fb scheme. A package that is not installed throws
     * NameNotFoundException, which leaves the web URL in place.
     */
    private fun newFacebookIntent(pm: PackageManager?, url: String): Intent {
        var uri = Uri.parse(url)
        try {
            val applicationInfo = pm?.getApplicationInfo("com.facebook.katana", 0)
            if (applicationInfo!!.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=$url")
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        return Intent(Intent.ACTION_VIEW, uri)
    }

    /**
     * Posting to the main looper runs the load after the click handler returns. Each array element
     * must have the string fields title and nos, whose values fill dataList and indicesList at the
     * same index. Both lists are rebuilt on every call, so a new tap replaces the data the ad
     * callbacks will use.
     */
    private fun loadJSON(contentFileName: Pair<String, Int>) {

        Handler(Looper.getMainLooper()).post {

            val inputStream: InputStream  = assets.open("data/${contentFileName.first}")
            val jsonObject = inputStream.bufferedReader().use { it.readText() }

            fileName = contentFileName
            dataList = mutableListOf()
            indicesList = mutableListOf()

            val jsonArr = JSONArray(jsonObject)
            for (i in 0 until jsonArr.length()) {
                dataList.add(jsonArr.getJSONObject(i).getString("title"))
                indicesList.add(jsonArr.getJSONObject(i).getString("nos"))
            }

            if (app.adsRemoved) {
                openActivity(fileName, dataList, indicesList)

            } else if (interstitialAdMob != null) {
                setCallBack()
                interstitialAdMob?.show(this@LaunchActivity)

            } else {
                openActivity(fileName, dataList, indicesList)
            }
        }
    }

    /**
     * Dismissal opens the tips screen and schedules the next load. A failed show opens the screen
     * without scheduling, and the ad reference stays set, so the next tap tries it again. Clearing
     * the ad once it is shown means later taps go straight to the tips screen until a reload
     * completes.
     */
    private fun setCallBack() {
        if (interstitialAdMob != null) {
            interstitialAdMob?.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    openActivity(fileName, dataList, indicesList)
                    // Reload a new interstitial ad after 90 sec/1.5min.
                    kickAdCounter()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    openActivity(fileName, dataList, indicesList)
                }
                override fun onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    interstitialAdMob = null
                }
            }
        }
    }

    /**
     * The second element picks the screen: 0 to 2 open TipsTableMenuActivity, and 3 or more open
     * TipsTitleActivity. The file name, the position and both lists go along as extras.
     */
    private fun openActivity(fileName: Pair<String, Int>, dataList: List<String>, indicesList: List<String>) {
        val intent = Intent(this,
                if (fileName.second < 3) TipsTableMenuActivity::class.java else TipsTitleActivity::class.java)
        intent.putExtra("FILE_NAME", fileName.first)
        intent.putExtra("MENU_POSITION", fileName.second)
        intent.putStringArrayListExtra("TITLE_LIST", dataList as ArrayList<String>)
        intent.putStringArrayListExtra("INDICES_LIST", indicesList as ArrayList<String>)
        startActivity(intent)
    }

    /**
     * The listener handles new purchases: each PURCHASED one removes ads regardless of product id
     * and is acknowledged if it is not yet acknowledged. After setup succeeds, two queries look
     * for the ad-removal product id from resources, first among current purchases and then in the
     * purchase history. A match in either one removes ads.
     */
    private fun prepareBilling() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    // Here its purchase complete
                    if ((billingResult.responseCode == BillingResponseCode.OK)
                            && purchases != null) {
                        for (purchase in purchases) {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                app.setAdsRemoved()
                                removeAdsBanner()

                                if (!purchase.isAcknowledged) {
                                    val acknowledgePurchaseParams = AcknowledgePurchaseParams
                                            .newBuilder()
                                            .setPurchaseToken(purchase.purchaseToken)
                                            .build()
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                                        Log.d(WHILOGS, "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")
                                    }
                                }
                            }
                        }
                    }
                }
                .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {

                    // Check if already purchased
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
                            for (p in purchases) {
                                val skus = p.skus
                                for (i in skus.indices) {
                                    if (skus[i] == resources.getString(R.string.iapp_id)) {
                                        app.setAdsRemoved()
                                        removeAdsBanner()
                                    }
                                }
                            }
                        }

                    // Second check, on the purchase history.
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
                            if ((billingResult.responseCode == BillingResponseCode.OK) && purchases != null) {
                                for (purchase in purchases) {
                                    val skus = purchase.skus
                                    for (i in skus.indices) {
                                        if (skus[i] == resources.getString(R.string.iapp_id)) {
                                            app.setAdsRemoved()
                                            removeAdsBanner()
                                        }
                                    }
                                }
                            }
                        }
                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }

    /**
     * Hides the banner and drops the exit dialog's native ad; exitDialog is null when ads were
     * removed before creation.
     */
    private fun removeAdsBanner() {
        val adBanner: LinearLayout = findViewById(R.id.launch_ad_banner)
        adBanner.visibility = View.GONE
        exitDialog?.removeNativeAd()
    }

    /**
     * While ads are still shown, back opens the exit dialog, whose confirm action performs the
     * normal back; otherwise back acts as usual.
     */
    override fun onBackPressed() {
        if (!app.adsRemoved && exitDialog != null) {
            exitDialog?.show()
            exitDialog?.setDialog {
                super.onBackPressed()
            }

        } else {
            super.onBackPressed()
        }
    }

    /**
     * Removing pending callbacks first keeps at most one reload queued, so repeated dismissals
     * restart the 90000 ms (90 s) wait instead of stacking loads.
     */
    private fun kickAdCounter() {
        log("COUNTER_CALLED")
        adEvent?.let {
            adCounter.removeCallbacks(it)
            adCounter.postDelayed(it, 90000) // 1.5min
        }
    }

    /**
     * A failed load clears the reference, so loadJSON opens screens without an ad until a later
     * load succeeds.
     */
    private fun prepareAdMobInterstitial() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, getAdIdInterstitial(), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
                interstitialAdMob = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("Ad was loaded.")
                interstitialAdMob = interstitialAd
            }
        })
    }

    private fun prepareNativeAds() {
        exitDialog = ExitDialog(this)
        exitDialog?.refreshNativeAd()
    }

    /**
     * Removes the queued reload so it does not run after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        adEvent?.let { adCounter.removeCallbacks(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1001 matches the one used when opening ArticlesHomeActivity from the
        // general articles view.
        if (requestCode == 1001) {
            val articleNewLabel: TextView = findViewById(R.id.launch_articles_new_label)
            articleNewLabel.visibility = if (app.isArticleSeen) View.INVISIBLE else View.VISIBLE
        }
    }
}
