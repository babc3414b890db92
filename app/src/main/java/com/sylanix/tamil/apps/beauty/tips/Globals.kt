/*
 * Top-level helpers shared across the app. They cover logging under the WHILOGS tag, reading and
 * building JSON values, and intents that open the store, web pages, video and the share sheet.
 * They also provide dialog and banner shortcuts, asset image decoding with downsampling, click
 * animations that run their action only after the animation ends, date arithmetic, and a routine
 * that packs tags into rows. Apart from a few top-level mutable vars and constants, each function
 * works only on the Activity, view or JSON value passed in. The two HTTP helpers run
 * asynchronously and report through one four-argument callback that carries the success flag, the
 * status code and whichever JSON shape arrived.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.tamil.apps.beauty.tips.dialog.CustomDialog
import com.sylanix.tamil.apps.beauty.tips.dialog.MessageDialog
import com.sylanix.tamil.apps.beauty.tips.dialog.PromoAppDialog
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

var IsAdmobPriority = false

/**
 * Debug-level log under the shared WHILOGS tag, so all app output can be filtered by one tag.
 */
fun log(message:String){ Log.d(WHILOGS,message) }

/**
 * Error-level log under WHILOGS; a null throwable logs only the message.
 */
fun logE(e:Throwable?,message:String){ Log.e(WHILOGS,message,e) }

/**
 * Maps the menu's numeric value to an asset file name and returns the value alongside it. For
 * example, value 1 gives ("problems.json", 1). Any value other than 0, 1 or 2 falls to
 * articles.json, so a new menu value needs its own branch here.
 */
fun getFileName(menu:Menus): Pair<String,Int> {
    val fileName = when (menu.value) {
        0 -> "parts.json"
        1 -> "problems.json"
        2 -> "things.json"
        else -> "articles.json"

    }
    return Pair(fileName, menu.value)
}

/**
 * Key strings for stored settings. Lookups compare the string values, not the constant names, and
 * several values differ from their names (PrefFCMDeviceToken is "PrefFCMDeviceTokenV3"). Changing
 * a value therefore changes which stored entry is read.
 */
const val AppPref = "sylanix.reader.pref"
const val PrefFirstOpen = "IS_FIRST_OPEN"
const val PrefActivityOpenCount = "ACTIVITY_OPEN_COUNT"
const val PrefAppCurrentVersionNo = "PrefAppCurrentVersionNo"
const val PrefCoreDataVersion = "CoreDataVersion"
const val PrefCurrentMediaPlayerId = "PrefCurrentMediaPlayerId"
const val PrefCurrenPlaybackSpeed = "PrefCurrenPlaybackSpeed"
const val PrefFavoriteArticles = "PrefFavoriteArticles"
const val PrefLikedArticles = "PrefLikedArticles"
const val PrefDisLikedArticles = "PrefDisLikedArticles"
const val PrefFCMDeviceToken = "PrefFCMDeviceTokenV3"
const val PrefFirstTimeInstall = "PrefFirstTimeInstall"
const val PrefArticleFirstTime = "IS_ARTICLE_OPENED"
const val PrefUserShownGesturesHelp = "PrefUserShownGesturesHelp"
const val PrefAllNotifPromoShown = "IS_NOTIf_PROMO_SHOWN"
const val PrefAdsRemoved = "ADS_REMOVED"
const val PrefAdsRemovedBannerClosed = "ADS_REMOVED_BANNER_CLOSED"
const val PrefMainScreenVersion = "MainScreenVersion"
const val PrefArticleFontSize = "PrefArticleFontSize"
const val PrefArticleViewSeen = "ArticleViewSeen"
const val PrefRateUsTotalTimesOpened = "PrefRateUsTotalTimesOpened"
const val PrefRateUsHasUserRated = "PrefRateUsHasUserRated"
const val PrefRateUsHasUserDenied = "PrefRateUsHasUserDenied"
const val PrefLaunchNewItems = "PrefLaunchNewItems"
const val AppLastOpenedDate = "AppLastOpenedDate"

const val WHILOGS = "WHILOGS"

/**
 * Reads a JSON array of strings into a Kotlin array. A missing key gives an empty array rather
 * than an error, but a key that is present and not an array makes getJSONArray throw.
 */
fun JSONObject.getStringArray(argument: String): Array<String> {
    val list = mutableListOf<String>()
    if(has(argument)){
        val array = getJSONArray(argument)
        for(i in 0 until array.length()){
            list.add(array.getString(i))
        }
    }
    return list.toTypedArray()
}

/**
 * Same as getStringArray but for ints: a missing key yields an empty array, and an element that
 * cannot be read as an int makes getInt throw.
 */
fun JSONObject.getIntArray(argument: String): Array<Int> {
    val list = mutableListOf<Int>()
    if(has(argument)){
        val array = getJSONArray(argument)
        for(i in 0 until array.length()){
            list.add(array.getInt(i))
        }
    }
    return list.toTypedArray()
}

/**
 * Converts every element of this array to an Int, in order; an empty array gives an empty result.
 */
fun JSONArray.intArray(): Array<Int> {
    val list = mutableListOf<Int>()
    for(i in 0 until length()){
        list.add(getInt(i))
    }
    return list.toTypedArray()
}

/**
 * Puts every map entry into this object and returns the same object, so it can be chained after
 * the constructor.
 */
fun JSONObject.arguments(values: Map<String, Any?>): JSONObject {
    for ((k,v) in values) put(k,v)
    return this
}

/**
 * isNull is true both when the key is absent and when it holds JSON null, so either case returns
 * the default.
 */
fun JSONObject.defaultIfNotFound(argumentName: String, default: Any): Any {
    return if (!isNull(argumentName)) {
        get(argumentName)
    } else default
}

/**
 * Tries the store app's market: link first and falls back to the store web page. If no activity
 * resolves either intent, nothing happens. The work is posted to the UI thread, so this can be
 * called from a network callback.
 */
fun Activity.openPlayStore(appId:String) = runOnUiThread{
    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
    if (marketIntent.resolveActivity(packageManager) != null) {
        startActivity(marketIntent)
    } else{
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appId"))
        if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent)
        }
    }
}

/**
 * Unlike the other openers, this starts the intent without checking resolveActivity first.
 */
fun Activity.showYoutube(string_id: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + string_id)))
}


/**
 * Opens a publisher search in the store app, or the developer web page if no store app handles
 * market: links. Both intents carry FLAG_ACTIVITY_NEW_TASK.
 */
fun Activity.openPlayStoreChannel() = runOnUiThread{
    val marketIntent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://search?q=pub:Example+Publisher"))
    marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    if (marketIntent.resolveActivity(packageManager) != null) {
        startActivity(marketIntent)
    } else{
        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/developer?id=Example+Publisher"))
        webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent)
        }
    }
}

/**
 * Opens any URL in whatever activity handles ACTION_VIEW; does nothing silently if none resolves.
 */
fun Activity.openHttpPage(url:String) = runOnUiThread {
    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (webIntent.resolveActivity(packageManager) != null) {
        startActivity(webIntent)
    }
}

/**
 * Converts dp to pixels using this activity's display density and truncates toward zero. For
 * example, 10 dp at density 2.625 gives 26.25, which becomes 26.
 */
fun Activity.dpToPixel(dp: Float): Int {
    val r = resources
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp,
            r.displayMetrics).toInt()
}

/**
 * Shows the dialog before calling setDialog, the same order every dialog helper in this file uses.
 * The optional handler runs when the dialog's OK callback fires.
 */
fun Activity.showMessageDialog(title:String, message:String, okHandler: (() -> Unit)? = null) {
    val alert  = MessageDialog(this)
    alert.show()
    alert.setDialog(title,message){ okHandler?.invoke() }
}

/**
 * Decodes an asset image downsampled for a small view. If the asset cannot be opened, it draws a
 * generated first-letter image from roundedText instead. A null imageView is accepted and just
 * skips the final assignment.
 */
fun setImage(activity: Activity, imagePath: String, imageView: ImageView?, roundedText:String) = with(activity) {
    var bitmap: Bitmap?
    try {
        val opts = BitmapFactory.Options()
        // First pass reads only the image's width and height into opts, without allocating pixels.
        opts.inJustDecodeBounds = true
        assets.open(imagePath).use { BitmapFactory.decodeStream(it, null, opts) }
        // The second pass needs the stream opened again, because the first decode consumed it.
        opts.inSampleSize = calculateInSampleSize(opts)
        opts.inJustDecodeBounds = false
        val ims = assets.open(imagePath)
        bitmap = ims.use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (ex: IOException) {
       // Fallback image built from the given text when the asset path is missing or unreadable.
       bitmap = RountTextView(this).getFirstLetterImage(roundedText)
    }
    imageView?.setImageBitmap(bitmap)
}

/**
 * Picks the largest power-of-two downsample factor that keeps both halved dimensions above 100 px.
 * For example, for 800x600: halves are 400 and 300; at 1 and 2 both exceed 100, at 4 they are 100
 * and 75, so the loop stops at 4 and decodes about 200x150. Images of 100x100 or smaller keep
 * factor 1.
 */
fun calculateInSampleSize(options: BitmapFactory.Options): Int {
    val (height: Int, width: Int) = options.outHeight to options.outWidth
    var inSampleSize = 1
    val reqHeight = 100
    val reqWidth = 100

    if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Both dimensions must stay above target, so the factor is limited by the smaller side.
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}

/**
 * Logs a SELECT_CONTENT analytics event whose CONTENT_TYPE parameter carries the given value.
 */
fun sendFirebaseEvent(analytics: FirebaseAnalytics, value: String) {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value)
    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
}



/**
 * Replaces any existing click listener. A click only starts the animation, and the handler runs
 * from onAnimationEnd, so the action is delayed by the animation's duration. The single Animation
 * object is reused for every click on this view.
 */
fun ImageView.buttonPress(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.on_click)
    animation.setAnimationListener(object: Animation.AnimationListener{
        override fun onAnimationStart(p0: Animation?) {}
        override fun onAnimationEnd(p0: Animation?) {handler()}
        override fun onAnimationRepeat(p0: Animation?) {}
    })
    this.setOnClickListener { this.startAnimation(animation) }
}

/**
 * Same deferred-click behaviour as buttonPress, using the lighter on_click_lite animation.
 */
fun ImageView.buttonLitePress(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.on_click_lite)
    animation.setAnimationListener(object: Animation.AnimationListener{
        override fun onAnimationStart(p0: Animation?) {}
        override fun onAnimationEnd(p0: Animation?) {handler()}
        override fun onAnimationRepeat(p0: Animation?) {}
    })
    this.setOnClickListener { this.startAnimation(animation) }
}

/**
 * Generic View version of the deferred click: the handler runs when the on_click animation ends.
 */
fun View.clickAnimation(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.on_click)
    animation.setAnimationListener(object: Animation.AnimationListener{
        override fun onAnimationStart(p0: Animation?) {}
        override fun onAnimationEnd(p0: Animation?) { handler() }
        override fun onAnimationRepeat(p0: Animation?) {}
    })
    this.setOnClickListener { this.startAnimation(animation) }
}

/**
 * Generic View version using on_click_lite; the handler waits for the animation to finish.
 */
fun View.liteClickAnimation(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.on_click_lite)
    animation.setAnimationListener(object: Animation.AnimationListener{
        override fun onAnimationStart(p0: Animation?) {}
        override fun onAnimationEnd(p0: Animation?) { handler() }
        override fun onAnimationRepeat(p0: Animation?) {}
    })
    this.setOnClickListener { this.startAnimation(animation) }
}

/**
 * Button version uses the button_click animation and likewise calls the handler only at animation
 * end.
 */
fun Button.buttonPress(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.button_click)
    animation.setAnimationListener(object: Animation.AnimationListener{
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            handler()
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    })
    this.setOnClickListener { this.startAnimation(animation) }
}

/**
 * Returns null when the key is absent, unlike getStringArray, which returns an empty array, so
 * callers can tell "missing" from "empty".
 */
fun JSONObject.stringsOf(attrName:String) = if(has(attrName)) getStringArray(attrName) else null
/**
 * Splits a delimited string field. An absent key gives null, while an empty string still yields a
 * one-element array holding "".
 */
fun JSONObject.splitValues(attrName:String,splitter:String) : Array<String>? = if(has(attrName)) getString(attrName)
    .split(splitter).toTypedArray() else null

/**
 * Splits a delimited string field and keeps only the parts that parse as ints. For example,
 * "3,x,5" with "," gives [3, 5]. An absent key returns null.
 */
fun JSONObject.splitIntValues(attrName:String,splitter:String) : Array<Int>? {
    if (has(attrName)) {

        val list = mutableListOf<Int>()
        getString(attrName).split(splitter).forEach {
            // Non-numeric pieces, including empty ones from doubled separators, are skipped rather
            // than failing.
            val intVal = it.toIntOrNull() ?: return@forEach
            list.add(intVal)
        }
        return list.toTypedArray()

    } else return null
}

/**
 * Plain-string version of splitIntValues: a null input gives an empty array instead of null, and
 * unparseable parts are dropped.
 */
fun splitIntValues(attrName:String?,splitter:String) : Array<Int> {

    val list = mutableListOf<Int>()

    attrName?.split(splitter)?.forEach {
        val intVal = it.toIntOrNull() ?: return@forEach
        list.add(intVal)
    }

    return list.toTypedArray()

}

/**
 * Initializes the shared image loader with a default configuration on each call, then loads the
 * URL into the view asynchronously. Results are cached in memory and on disk, and the no_image
 * drawable is shown on failure. The loader instance is returned to the caller.
 */
fun showImage(activity: Activity, url:String, imageView: ImageView): ImageLoader = with(activity) {
    val universalImageLoader = ImageLoader.getInstance()
    val universalImageLoaderConfig =
        ImageLoaderConfiguration.Builder(this).build()
    universalImageLoader.init(universalImageLoaderConfig)

    val opts = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .showImageOnFail(R.drawable.no_image)
        .build()

    universalImageLoader.displayImage(url, imageView, opts)

    return universalImageLoader
}

/**
 * Builds the promo dialog with its text and image URL, shows it, then wires the OK handler.
 */
fun Activity.showPromoDialog(appTitle: String, appDescription: String, appImgUrl: String, okBtnHandler: () -> Unit) {

    val alert  = PromoAppDialog(this, appTitle, appDescription, appImgUrl)
    alert.show()
    alert.setDialog(okBtnHandler)

}

/**
 * The optional action pairs a label with its callback and is passed straight to
 * CustomDialog.setDialog.
 */
fun Activity.informUser(title:String, message:String, action: Pair<String,() -> Unit>? = null) {
    val alert  = CustomDialog(this)
    alert.show()
    alert.setDialog(title,message,action)
}

/**
 * Posts jsonData as a UTF-8 application/json body and answers through responder(success, status,
 * object, array). A JSON object reply fills the third argument and an array reply fills the
 * fourth. A non-JSON success body leaves both null, and every failure reports false with both null
 * after logging the status, body and throwable.
 */
fun httpPostJSON(activity: Activity, url:String, jsonData:JSONObject, responder: (Boolean,Int,JSONObject?,JSONArray?) -> Unit) = with(activity) {
    val client = AsyncHttpClient()
    client.setMaxRetriesAndTimeout(2,0)

    client.post(this, url,
        StringEntity(jsonData.toString(), "UTF-8"),"application/json",object : JsonHttpResponseHandler(){
            override fun onSuccess(
                statusCode: Int,
                headers: Array<out Header>?,
                response: JSONArray?
            ) { responder(true,statusCode,null,response) }
            override fun onSuccess(
                statusCode: Int,
                headers: Array<out Header>?,
                response: JSONObject?
            ) { responder(true,statusCode,response,null) }
            // Success with a body that is not JSON still reports true, so callers must not assume
            // a JSON argument is non-null.
            override fun onSuccess(
                statusCode: Int,
                headers: Array<out Header>?,
                responseString: String?
            ) { responder(true,statusCode,null,null) }
            // Failure with a plain-text body: the text is logged but not passed to the responder.
            override fun onFailure(
                statusCode: Int,
                headers: Array<out Header>?,
                responseString: String?,
                throwable: Throwable?
            ) {
                Log.d(WHILOGS,"HTTP Error: Code: $statusCode, Response: $responseString")
                Log.e(WHILOGS,"HTTP Error",throwable)
                responder(false,statusCode,null,null)
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<out Header>?,
                throwable: Throwable?,
                errorResponse: JSONArray?
            ) {
                Log.d(WHILOGS,"HTTP Error: Code: $statusCode, Response: $errorResponse")
                Log.e(WHILOGS,"HTTP Error",throwable)
                responder(false,statusCode,null,null)
            }
            override fun onFailure(
                statusCode: Int,
                headers: Array<out Header>?,
                throwable: Throwable?,
                errorResponse: JSONObject?
            ) {
                Log.d(WHILOGS,"HTTP Error: Code: $statusCode, Response: $errorResponse")
                Log.e(WHILOGS,"HTTP Error",throwable)
                responder(false,statusCode,null,null)
            }

        })

}

/**
 * GET counterpart of httpPostJSON with the same responder contract: true plus whichever JSON shape
 * arrived on success, false with both JSON arguments null on any failure.
 */
fun httpGetJSON(activity: Activity, url:String, responder: (Boolean,Int,JSONObject?,JSONArray?) -> Unit) = with(activity) {
    val client = AsyncHttpClient()
    client.setMaxRetriesAndTimeout(2,0)
    client.get(this, url,object : JsonHttpResponseHandler(){
        override fun onSuccess(
            statusCode: Int,
            headers: Array<out Header>?,
            response: JSONArray?
        ) { responder(true,statusCode,null,response) }
        override fun onSuccess(
            statusCode: Int,
            headers: Array<out Header>?,
            response: JSONObject?
        ) { responder(true,statusCode,response,null) }
        // Non-JSON success body: reported as success with no parsed data.
        override fun onSuccess(
            statusCode: Int,
            headers: Array<out Header>?,
            responseString: String?
        ) { responder(true,statusCode,null,null) }
        override fun onFailure(
            statusCode: Int,
            headers: Array<out Header>?,
            responseString: String?,
            throwable: Throwable?
        ) {
            Log.d(WHILOGS,"HTTP Error: Code: $statusCode, Response: $responseString")
            Log.e(WHILOGS,"HTTP Error",throwable)
            responder(false,statusCode,null,null)
        }

        override fun onFailure(
            statusCode: Int,
            headers: Array<out Header>?,
            throwable: Throwable?,
            errorResponse: JSONArray?
        ) {
            Log.d(WHILOGS,"HTTP Error: Code: $statusCode, Response: $errorResponse")
            Log.e(WHILOGS,"HTTP Error",throwable)
            responder(false,statusCode,null,null)
        }
        override fun onFailure(
            statusCode: Int,
            headers: Array<out Header>?,
            throwable: Throwable?,
            errorResponse: JSONObject?
        ) {
            Log.d(WHILOGS,"HTTP Error: Code: $statusCode, Response: $errorResponse")
            Log.e(WHILOGS,"HTTP Error",throwable)
            responder(false,statusCode,null,null)
        }

    })
}

/**
 * Overload that also sets whether the dialog can be dismissed by back or outside touch;
 * setCancelable is applied after show().
 */
fun showMessage(activity: Activity, title:String, message:String,isCancelable:Boolean = true, action: () -> Unit) = with(activity) {
    MessageDialog(this).apply {
        show()
        setCancelable(isCancelable)
        setDialog(title,message, action)
    }
}

/**
 * Same as the overload above but leaves the dialog's default cancelable setting unchanged.
 */
fun showMessage(activity: Activity, title:String, message:String, action: () -> Unit) = with(activity) {
    MessageDialog(this).apply {
        show()
        setDialog(title,message, action)
    }
}

/**
 * Creates an anchored adaptive banner sized to the layout's width in dp, loads an ad request and
 * appends the view to the layout.
 */
fun showBanner(activity: Activity, layout: ViewGroup) = with(activity) {
    val outMetrics = DisplayMetrics()

    // Android R and later read real metrics from the activity's display; older versions use the
    // window manager's default display.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { display?.getRealMetrics(outMetrics) }
    else { windowManager.defaultDisplay.getMetrics(outMetrics) }

    val density = outMetrics.density

    var adWidthPixels = layout.width.toFloat()
    // A layout that has not been measured yet reports width 0, so the full screen width is used
    // instead.
    if (adWidthPixels == 0F) { adWidthPixels = outMetrics.widthPixels.toFloat() }

    // The ad size API takes dp. For example, a 1080 px wide layout at density 3.0 gives 360.
    val adWidth: Int = (adWidthPixels / density).toInt()

    val adaptiveAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

    AdView(this)
        .apply{
            setAdSize(adaptiveAdSize)
            adUnitId= getAdIdBanner()
            loadAd(AdRequest.Builder().build())
            layout.addView(this)
        }
}

/**
 * Creates a new formatter on each call with the default locale and time zone, producing
 * day/month/year separated by slashes.
 */
val Date.displayStringWithSlash : String
    get() {
        val simpleDate = SimpleDateFormat("dd/MM/yyyy")
        return simpleDate.format(this)
    }


val Date.displayStringWithHyphen : String
    get() {
        val simpleDate = SimpleDateFormat("dd-MM-yyyy")
        return simpleDate.format(this)
    }

val Date.displayStringNoSeparator : String
    get() {
        val simpleDate = SimpleDateFormat("ddMMyyyy")
        return simpleDate.format(this)
    }

val Date.displayString : String
    get() {
        val simpleDate = SimpleDateFormat("dd.MM.yyyy")
        return simpleDate.format(this)
    }

/**
 * Adds one calendar day in the default time zone and keeps the time of day; month and year roll
 * over as needed.
 */
val Date.nextDay : Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.DAY_OF_MONTH,1)
        return calendar.time
    }

val Date.prevDay : Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.DAY_OF_MONTH,-1)
        return calendar.time
    }

/**
 * Moves one month forward, then pins the day to 1, so the result is always the first of the next
 * month. This also avoids end-of-month clamping, such as the 31st going to a 30-day month. Time of
 * day is kept.
 */
val Date.nextMonth : Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.MONTH,1)
        calendar.set(Calendar.DAY_OF_MONTH,1)
        return calendar.time
    }

/**
 * Mirror of nextMonth: first day of the previous month, same time of day.
 */
val Date.prevMonth : Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.MONTH,-1)
        calendar.set(Calendar.DAY_OF_MONTH,1)
        return calendar.time
    }

/**
 * Calendar.MONTH is zero-based, so January returns 0 and December returns 11.
 */
val Date.currentMonth : Int
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        return calendar.get(Calendar.MONTH)
    }

val Date.currentYear : Int
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        return calendar.get(Calendar.YEAR)
    }


/**
 * Week number as defined by the default locale's calendar rules, which decide the first day of the
 * week and the minimal days in the first week.
 */
val Date.week : Int
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        return calendar.get(Calendar.WEEK_OF_YEAR)
    }

/**
 * Sets the day-of-week field within the current week. Which Sunday results depends on the default
 * locale's first day of week, so it can lie after this date where weeks begin on Monday.
 */
val Date.startOfWeek : Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY)
        return calendar.time
    }

/**
 * Sets Saturday within the same locale-defined week; time of day is kept from this date.
 */
val Date.endOfWeek : Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.set(Calendar.DAY_OF_WEEK,Calendar.SATURDAY)
        return calendar.time
    }

/**
 * Divides pixels by the font scale density. For example, 36 px at scaledDensity 3.0 gives 12 sp.
 */
fun pixelsToSp(context: Context, px: Float): Float { return px/context.resources.displayMetrics.scaledDensity }

/**
 * Integer division drops leftover milliseconds. For example, 125500 gives 125 s, which is 2 min 5
 * s and prints as "02:05". Minutes are not capped at 59, so 6000000 prints "100:00".
 */
fun milliSecondsToMinutesAndSeconds(duration: Int): String {
    val ms = duration/1000
    val minutes = ms/60
    val seconds = ms%60
    return "${String.format("%02d",minutes)}:${String.format("%02d",seconds)}"
}

/**
 * Returns the index of the first element object that contains the key, or null if none does.
 * getJSONObject throws if an element is not an object.
 */
fun getContentIndex(articleContentArray:JSONArray,key:String): Int? {
    for (i in 0 until articleContentArray.length()) {
        if(articleContentArray.getJSONObject(i).has(key)){
            return i
        }
    }
    return null
}

// Groups tags into rows of up to three that fit within the screen width
fun divideTags(activity: Activity, tags: Array<String>, tagIds: Array<Int>) = mutableListOf<Pair<Triple<String,String,String>,Triple<Int,Int,Int>>>().apply {

    // Screen metrics are read the same way as in showBanner, by API level.
    val outMetrics = DisplayMetrics()

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { activity.display?.getRealMetrics(outMetrics) }
    else { activity.windowManager.defaultDisplay.getMetrics(outMetrics) }

    // Dividing the pixel width by scaledDensity gives the screen width in sp-like units that is
    // compared with measured text widths.
    val density  = activity.resources.displayMetrics.scaledDensity;

    val width = (outMetrics.widthPixels) / density

    // A 24 dp gap converted to pixels, later divided by the same scaledDensity so it is subtracted
    // in the same units as width.
    val dividerWidth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        24F,
        activity.resources.displayMetrics
    )



    var i = 0

    // Budget for the combined width of the tags in one row. A row is accepted only when its
    // measured total is strictly smaller than this.
    val maxWidth = width - dividerWidth / density

    // Greedy packing: each pass tries three tags, then two, then one, and advances i by however
    // many were placed, so every tag lands in exactly one row in original order. tagIds must be at
    // least as long as tags, or indexing it throws.
    while (i < tags.size){

        // Widths are measured at a fixed 18 text size, independent of the views that later show
        // the tags.
        val paint = Paint().apply { textSize = 18F }

        // With three or more tags left, take as many of the next three as fit. For example, if the
        // first three exceed maxWidth but the first two fit, a two-tag row is added and i advances
        // by 2.
        if (tags.size - i >= 3) {

            if(paint.measureText(tags[i]) + paint.measureText(tags[i + 1])
                    + paint.measureText(tags[i + 2]) < maxWidth) {

                add(Pair(Triple(tags[i],tags[i + 1],tags[i + 2]),Triple(tagIds[i],tagIds[i + 1],tagIds[i + 2])))

                i += 3
            }

            else if(paint.measureText(tags[i]) + paint.measureText(tags[i + 1]) < maxWidth) {

                // Unused slots are filled with an empty string and id -1, so consumers must treat
                // -1 as "no tag".
                add(Pair(Triple(tags[i],tags[i + 1],""),Triple(tagIds[i],tagIds[i + 1],-1)))

                i += 2
            }

            else {

                // A single tag wider than the budget still gets its own row, so the loop always
                // advances.
                add(Pair(Triple(tags[i],"",""),Triple(tagIds[i],-1,-1)))

                i++

            }

        } else if(tags.size - i == 2) {

            // Two tags left: pair them only if both fit, otherwise emit the first alone and handle
            // the last on the next pass.
            if(paint.measureText(tags[i]) + paint.measureText(tags[i + 1])
                < maxWidth) {

                add(Pair(Triple(tags[i],tags[i + 1],""),Triple(tagIds[i],tagIds[i + 1],-1)))

                 i += 2

            }
            else{

                add(Pair(Triple(tags[i],"",""),Triple(tagIds[i],-1,-1)))

                i++

            }

        }
        else if(tags.size - i == 1){
            // The last remaining tag always takes a row of its own.
            add(Pair(Triple(tags[i],"",""),Triple(tagIds[i],-1,-1)))
            i++
        }


    }

}

/**
 * Sends plain text through the system chooser; the Tamil string is the chooser's title.
 */
fun Activity.shareText(shareText:String){
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
    shareIntent.type = "text/plain"
    startActivity(Intent.createChooser(shareIntent, "பகிருங்கள்"))
}

var IsAdsFallback = false
var InterstitalFrequency = 3
const val isTestAds = false

/**
 * Ad unit id used by showBanner; the interstitial and native getters below return their own fixed
 * ids.
 */
fun getAdIdBanner(): String {
    return "YOUR_BANNER_AD_UNIT_ID"
}
fun getAdIdInterstitial(): String {
    return "YOUR_INTERSTITIAL_AD_UNIT_ID"
}
fun getAdIdNative(): String {
    return "YOUR_NATIVE_AD_UNIT_ID"
}
