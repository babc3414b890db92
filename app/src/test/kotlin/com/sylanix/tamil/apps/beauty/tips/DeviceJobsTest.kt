/*
 * Robolectric tests for the device-side jobs: the hourly promo alarm and its two receivers, boot
 * handling, first-launch recording, ad banners on each screen, the launch screen's exit dialog,
 * and the article interstitial counter. Time is faked in two ways: the last-opened time is written
 * into preferences, and the default time zone is moved so that the local hour is a chosen one. The
 * zone is restored after each test. An alarm tick is a broadcast to NotificationReceiver followed
 * by draining the main looper.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import com.google.android.gms.ads.AdView
import com.sylanix.tamil.apps.beauty.tips.articles.ArticlesHomeActivity
import com.sylanix.tamil.apps.beauty.tips.articles.ArticlesListActivity
import com.sylanix.tamil.apps.beauty.tips.dialog.ExitDialog
import com.sylanix.tamil.apps.beauty.tips.notif.BootReceiver
import com.sylanix.tamil.apps.beauty.tips.notif.NotificationReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val app = RuntimeEnvironment.getApplication() as BeautyTipsApplication
    private val zone = TimeZone.getDefault()
    /**
     * These getters re-read the shadows on each access, so every assertion sees the current alarms
     * and notifications.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stores the last-opened time as now minus the given hours; commit writes synchronously, so
     * the next tick reads it. Example: 30 hours is 108,000,000 ms back.
     */
    private fun openedHoursAgo(hours: Int) = app.getSharedPreferences(AppPref, Context.MODE_PRIVATE).edit()
        .putLong(AppLastOpenedDate, System.currentTimeMillis() - hours * 3_600_000L).commit()

    /** Moves the default time zone so that the local hour is now [hour]. */
    private fun localHour(hour: Int) {
        // Reads the current UTC hour, which is the base for the offset.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The zone is offset from UTC by the difference, and %+03d gives a signed two-digit hour.
        // Example: UTC hour 10 with a target of 18 gives GMT+08:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + String.format("%+03d:00", hour - utc)))
    }

    /**
     * A receiver counts as enabled in any state other than explicitly disabled, including the
     * default state.
     */
    private fun enabled(receiver: Class<*>) = app.packageManager.getComponentEnabledSetting(ComponentName(app, receiver)) !=
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED

    private fun alarmTick() {
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java))
        idle()
    }

    @Test
    fun promoNotificationOnDayOneAndTwoAtSixPm() {
        // At 18:00 local time with the last open 30 hours back, one tick posts exactly one
        // notification. It has a title, a big text naming the app, a large icon and a store link
        // ending in the promoted package.
        localHour(18)
        openedHoursAgo(30)
        alarmTick()
        val day1 = notifications.single()
        assertEquals("Ludo Classic", day1.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(day1.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.contains("Ludo Classic"))
        assertTrue(day1.extras.containsKey(Notification.EXTRA_LARGE_ICON))
        assertTrue(shadowOf(day1.contentIntent).savedIntent.dataString!!.endsWith("id=com.sylanix.apps.ludoorg"))

        // At 50 hours a second tick adds a notification for a different app, giving two in all.
        openedHoursAgo(50)
        alarmTick()
        assertEquals(2, notifications.size)
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Tamil Calendar" })
    }

    @Test
    fun noPromoOutsideTheHourOrOnDayZeroAndReceiversStopAfterDayTwo() {
        // Neither the wrong hour (17) nor a recent open (2 hours) posts anything, and both
        // receivers stay enabled.
        localHour(17)
        openedHoursAgo(30)
        alarmTick()
        localHour(18)
        openedHoursAgo(2)
        alarmTick()
        assertTrue(notifications.isEmpty())
        assertTrue(enabled(NotificationReceiver::class.java) && enabled(BootReceiver::class.java))

        // Past day two (75 hours), nothing posts and both receivers are disabled.
        openedHoursAgo(75)
        alarmTick()
        assertTrue(notifications.isEmpty())
        assertFalse(enabled(NotificationReceiver::class.java) || enabled(BootReceiver::class.java))
    }

    @Test
    fun bootRearmsTheAlarmWithinTwoDaysElseStopsTheReceivers() {
        openedHoursAgo(40)
        // A time-change intent passed straight to onReceive schedules nothing; only boot
        // completion re-arms.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertTrue(alarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // At 40 hours the boot schedules exactly one alarm, repeating hourly.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.single().interval)

        // At 72 hours the boot adds no alarm, so the count stays at one, and it disables both
        // receivers.
        openedHoursAgo(72)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(1, alarms.size)
        assertFalse(enabled(NotificationReceiver::class.java) || enabled(BootReceiver::class.java))
    }

    @Test
    fun firstLaunchRecordsTheOpenAndArmsTheAlarmOnce() {
        // Builds a launch screen through resume, drains the looper and returns how many alarms are
        // then scheduled.
        fun launchAlarms(): Int {
            val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            idle()
            return shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.size
        }
        // The first launch schedules the alarm and records the open, so zero days have passed; the
        // second launch's check finds no alarm scheduled.
        assertEquals(1, launchAlarms())
        assertEquals(0, app.noOfDaysSinceLastOpened)
        assertTrue(app.getSharedPreferences(AppPref, Context.MODE_PRIVATE).contains(AppLastOpenedDate))
        assertEquals(0, launchAlarms())
    }

    @Test
    fun everyScreenWithABannerGetsItsAdViewWhileAdsAreOn() {
        // Pairs each screen with its banner container. The extras satisfy screens that read an
        // HTML url or title and index lists.
        val screens = mapOf(
            TipsTableMenuActivity::class.java to R.id.tips_table_menu_ad_banner,
            TipsTitleActivity::class.java to R.id.tips_ad_banner,
            TipsDetailActivity::class.java to R.id.tip_detail_ad_banner,
            HTMLActivity::class.java to R.id.html_adBanner,
            PromotionalActivity::class.java to R.id.promo_ad_banner,
            ArticlesHomeActivity::class.java to R.id.articles_home_ad_banner,
            ArticlesListActivity::class.java to R.id.articles_list_ad_banner)
        fun banners() = screens.map { (screen, banner) ->
            val intent = Intent(app, screen).putExtra("HTML_URL", "article1")
                .putStringArrayListExtra("TITLE_LIST", arrayListOf()).putStringArrayListExtra("INDICES_LIST", arrayListOf())
            val layout = Robolectric.buildActivity(screen, intent).setup().get().findViewById<LinearLayout>(banner)
            // A screen passes when its container holds exactly one child and that child is an
            // AdView.
            layout.childCount == 1 && layout.getChildAt(0) is AdView
        }
        assertTrue(banners().all { it })
        // Once ads are removed, no screen may pass, so every container must stay empty.
        app.setAdsRemoved()
        assertTrue(banners().none { it })
    }

    @Test
    fun withAdsOnTheListOpensAtOnceAndBackAsksBeforeExiting() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idle()
        assertFalse(app.adsRemoved)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launch_ad_banner).visibility)
        activity.findViewById<View>(R.id.launch_parts_view).performClick()
        idle()
        assertEquals(TipsTableMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // With ads on, back shows the exit dialog. No native ad has loaded, so its container is
        // hidden. Cancel only closes the dialog; the exit button finishes the activity.
        activity.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as ExitDialog
        assertTrue(exit.isShowing)
        assertEquals(View.GONE, exit.findViewById<View>(R.id.exitNativeAdContainer).visibility)
        exit.findViewById<Button>(R.id.cancelDialogBtn).performClick()
        assertFalse(exit.isShowing || activity.isFinishing)
        activity.onBackPressed()
        exit.findViewById<Button>(R.id.okDialogBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withAdsRemovedBackClosesAtOnce() {
        // With ads removed, back finishes the activity at once and creates no dialog.
        app.setAdsRemoved()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        activity.onBackPressed()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun articleAdCountsReturnsWithAnArticleViewed() {
        val home = Robolectric.buildActivity(ArticlesHomeActivity::class.java).setup().get()
        // A result other than 1001 leaves the counter at zero. InterstitalFrequency results of
        // 1001 then raise it to exactly that count, the point at which an interstitial load
        // starts.
        home.showArticleAd(ActivityResult(Activity.RESULT_CANCELED, null))
        assertEquals(0, app.getArticleActivityOpenCount())
        repeat(InterstitalFrequency) { home.showArticleAd(ActivityResult(1001, null)) }
        idle()
        assertEquals(InterstitalFrequency, app.getArticleActivityOpenCount())
    }
}
