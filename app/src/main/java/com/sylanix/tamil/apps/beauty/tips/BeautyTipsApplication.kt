/*
 * Application subclass that serves as the app-wide store of user settings: rating-prompt counters
 * tied to the installed version code, ad removal, favourites, liked and disliked lists, font size,
 * audio position and speed, and a device token. Almost every method opens the preferences file
 * afresh and reads or writes one key, so state is shared through that file plus two in-memory
 * fields. canRatingNowShown drives the rating flow by comparing the installed version code with
 * the saved one and resetting counters on upgrade, while setUserRated and setUserDenied stop
 * further prompts. Favourites are not loaded at startup, so callers load them before use and save
 * them after changes.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import androidx.multidex.MultiDex
import com.sylanix.tamil.apps.beauty.tips.notif.BootReceiver
import com.sylanix.tamil.apps.beauty.tips.notif.NotificationReceiver
import java.util.Date

/**
 * Favourites and the ad flag are held in memory; everything else is read from and written to the
 * "sylanix.reader.pref" preferences file on each call.
 */
class BeautyTipsApplication : Application() {
    /**
     * Starts empty: callers fill it with loadFavouriteArticles and persist edits with
     * saveFavoriteArticles, so unsaved changes are lost when the process ends.
     */
    var favoriteArticles: MutableSet<String> = mutableSetOf<String>()
    /**
     * Cached copy of the stored ad-removal flag, read once in onCreate and updated by
     * setAdsRemoved so readers need not touch preferences.
     */
    var adsRemoved: Boolean = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install must run here, before other app classes load, so that secondary dex
        // files are available on platforms without native multidex.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        adsRemoved = isAdsRemoved()
    }

    /**
     * Returns true when the rating prompt should appear and updates the open counter as a side
     * effect. A new version code resets the counters and returns false; otherwise it returns true
     * once the counter exceeds 1 and the user has neither rated nor declined. Example on one
     * version: the count goes 1, then 2, then true with a reset to 0, so the prompt comes on every
     * third call.
     */
    fun canRatingNowShown(): Boolean {
        val preferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val savedVersionNo = preferences.getInt(PrefAppCurrentVersionNo, 0)
        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        // On API 28 and later, the long version code is narrowed to Int, which drops its high 32
        // bits.
        val versionNo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode
        // On first run the saved number defaults to 0, so any real version code takes this branch.
        if (versionNo > savedVersionNo) {
            resetRateusParams()
            // resetRateusParams has already applied a count of 0; this later apply overwrites it,
            // so the stored count ends at 1.
            setTotalTimesOpened(1)
            resetNotificationPreferences()
        } else {
            val hasUserRated = preferences.getBoolean(PrefRateUsHasUserRated, false)
            val hasUserDenied = preferences.getBoolean(PrefRateUsHasUserDenied, false)
            val totalTimesOpened = preferences.getInt(PrefRateUsTotalTimesOpened, 0)
            if (!hasUserRated && !hasUserDenied && totalTimesOpened > 1) {
                resetTotalTimesOpened()
                return true
            } else {
                // Re-reads the counter, so it keeps growing even after the user has rated or
                // declined.
                setTotalTimesOpened(preferences.getInt(PrefRateUsTotalTimesOpened, 0) + 1)
            }
        }
        return false
    }

    /**
     * On a version change, sets both notification flags back to false.
     */
    private fun resetNotificationPreferences() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(PrefFirstTimeInstall, false)
        editor.apply()
        editor.putBoolean(PrefAllNotifPromoShown, false)
        editor.apply()
    }

    private fun setTotalTimesOpened(totalTimesOpened: Int) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(PrefRateUsTotalTimesOpened, totalTimesOpened)
        editor.apply()
    }

    fun resetTotalTimesOpened() {
        setTotalTimesOpened(0)
    }

    fun setUserRated() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(PrefRateUsHasUserRated, true)
        editor.apply()
    }

    fun setUserDenied() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(PrefRateUsHasUserDenied, true)
        editor.apply()
    }

    /**
     * Saves the current version code so later calls see no upgrade, and clears the rated, denied
     * and open-count values in one apply.
     */
    private fun resetRateusParams() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionNo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode
        editor.putInt(PrefAppCurrentVersionNo, versionNo)
        editor.putBoolean(PrefRateUsHasUserRated, false)
        editor.putBoolean(PrefRateUsHasUserDenied, false)
        editor.putInt(PrefRateUsTotalTimesOpened, 0)
        editor.apply()
    }

    fun setAppOpened() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        // Stores milliseconds since the epoch, which noOfDaysSinceLastOpened reads back.
        editor.putLong(AppLastOpenedDate, Date().time)
        editor.apply()
    }

    private fun isAdsRemoved(): Boolean {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        return preferences.getBoolean(PrefAdsRemoved, false)
    }

    fun setAdsRemoved() {
        // Sets the in-memory flag first, so it takes effect at once while the write to disk
        // finishes asynchronously.
        adsRemoved = true
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(PrefAdsRemoved, true)
        editor.apply()
    }

    /**
     * Reports online only when the active network uses Wi-Fi or cellular; Ethernet or any other
     * transport, or no connectivity service, gives false.
     */
    fun isDeviceOnline(): Boolean {

        val connectivityManager =
            applicationContext.getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager != null) {
            // Before API 23, getActiveNetwork is not available, so the older NetworkInfo type
            // check is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val networkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
                if (networkInfo != null) {
                    return networkInfo.isConnected && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
                }
            } else {
                val network: Network? = connectivityManager.getActiveNetwork()
                if (network != null) {
                    val nc = connectivityManager.getNetworkCapabilities(network)
                    return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ))
                }
            }
        }
        return false
    }

    val noOfDaysSinceLastOpened: Int get() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // When no date has been saved, the default is now, so the result is 0.
        val lastOpenDate = preferences.getLong(AppLastOpenedDate, Date().time)
        val currentDate = Date().time
        // Whole days, truncated: a gap of 36 hours gives 129,600,000 ms divided by 86,400,000,
        // which yields 1.
        return ((currentDate - lastOpenDate) / (1000 * 60 * 60 * 24)).toInt()
    }

    /**
     * Disables both receivers through PackageManager; the setting persists until re-enabled, and
     * DONT_KILL_APP keeps the running process alive.
     */
    fun disableReceivers(context: Context?) {
        // A null context throws here through the non-null assertion.
        var receiver = ComponentName(context!!, BootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        receiver = ComponentName(context, NotificationReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    fun getFCMDeviceToken(): String {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // Returns an empty string when no token has been stored.
        return preferences.getString(PrefFCMDeviceToken, "").toString()
    }

    fun setFCMDeviceToken(deviceToken: String) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(PrefFCMDeviceToken, deviceToken)
        // commit writes synchronously on the calling thread, unlike the apply calls elsewhere.
        editor.commit()
    }
    fun saveFavoriteArticles() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        // IDs are joined with "##", so an ID that contains "##" would come back split into pieces
        // on load.
        editor.putString(PrefFavoriteArticles, favoriteArticles.joinToString("##"))
        editor.commit()
    }

    fun loadFavouriteArticles() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        var savedFavs = preferences.getString(PrefFavoriteArticles, null)
        if(savedFavs != null)
            // addAll merges into the current set rather than replacing it. A set saved while empty
            // is stored as "", which split turns into one empty-string entry.
            favoriteArticles.addAll(savedFavs.split("##"))
    }

    fun saveArticleViewFontSize(previousSizeAdd : Float) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putFloat(PrefArticleFontSize, previousSizeAdd)
        editor.commit()
    }
    fun getArticleViewFontSize(): Float{
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // Returns 0f when nothing is saved.
        return preferences.getFloat(PrefArticleFontSize, 0f)
    }

    /**
     * Reads the same key as getActivityOpenCount, so both counters share one stored value.
     */
    fun getArticleActivityOpenCount(): Int {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        return preferences.getInt(PrefActivityOpenCount, 0)
    }

    fun setArticleActivityOpenCount(count: Int){
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(PrefActivityOpenCount, count)
        editor.apply()
    }

    /**
     * False until setArticleViewed(true) is called.
     */
    fun isArticleViewed() = getSharedPreferences(AppPref, MODE_PRIVATE).getBoolean(PrefArticleViewSeen, false)

    fun setArticleViewed(status: Boolean) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(PrefArticleViewSeen, status)
        editor.apply()
    }

    fun getLikedArticles(): String? {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // Returns the stored string unchanged, defaulting to ""; its format is set entirely by
        // whatever callers pass to setLikedArticles.
        return preferences.getString(PrefLikedArticles, "")
    }

    fun setLikedArticles(likedIds: String) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(PrefLikedArticles, likedIds)
        editor.apply()
    }

    fun getDisLikedArticles(): String? {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // Same as the liked list but under its own key, so the two lists are stored independently.
        return preferences.getString(PrefDisLikedArticles, "")
    }

    fun setDisLikedArticles(likedIds: String) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(PrefDisLikedArticles, likedIds)
        editor.apply()
    }

    /**
     * No method in this class sets this flag back to false once setArticleSeen has run.
     */
    val isArticleSeen get() = getSharedPreferences(AppPref, MODE_PRIVATE).getBoolean(PrefArticleFirstTime, false)

    fun setArticleSeen() {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(PrefArticleFirstTime, true)
        editor.apply()
    }

    fun getActivityOpenCount(): Int {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        return preferences.getInt(PrefActivityOpenCount, 0)
    }

    /**
     * Writes the same key as setArticleActivityOpenCount.
     */
    fun setActivityOpenCount(count: Int){
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(PrefActivityOpenCount, count)
        editor.apply()
    }
    fun getCurrentMediaPlayerId(): Int {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // Returns 0 when no player ID is saved.
        return preferences.getInt(PrefCurrentMediaPlayerId, 0)
    }

    fun setCurrentMediaPlayerId(mediaPlayerId: Int) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(PrefCurrentMediaPlayerId, mediaPlayerId)
        editor.commit()
    }

    fun getLastPlayedTiming(audioId: Int): Int {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // One key per audio item, for example audioId 12 reads "VoiceOver12"; it returns 0 when
        // nothing has been saved.
        return preferences.getInt("VoiceOver" + audioId, 0)
    }

    fun setLastPlayedTiming(audioId: Int, duration: Int) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt("VoiceOver" + audioId, duration)
        editor.commit()
    }

    fun getMediaPlayerPlayBackSpeed(): Float {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // Defaults to 1.0f, which is normal speed, until a speed is saved.
        return preferences.getFloat(PrefCurrenPlaybackSpeed, 1.0f)
    }

    fun setMediaPlayerPlayBackSpeed(speed: Float) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putFloat(PrefCurrenPlaybackSpeed, speed)
        editor.commit()
    }

    fun getLaunchNewItems(): String? {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        // Returns "" when nothing is saved; callers parse whatever saveLaunchNewItems stored.
        return preferences.getString(PrefLaunchNewItems, "")
    }

    fun saveLaunchNewItems(enumValue: String) {
        val preferences: SharedPreferences = getSharedPreferences(AppPref, MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(PrefLaunchNewItems, enumValue)
        editor.apply()
    }
}
