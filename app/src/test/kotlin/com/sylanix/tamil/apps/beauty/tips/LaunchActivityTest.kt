/*
 * Starts the launch screen once and checks that every menu tile is shown and clickable, and that
 * the first tile has its string. It also checks that the application reports the push token saved
 * in the messaging preferences, and that the subscribed topics form the expected set.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun startsWithItsMenuAndSubscribesThePushTokenOnce() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Draining the looper lets the token and topic work posted during startup finish before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()

        for (id in listOf(R.id.launch_parts_view, R.id.launch_problems_view, R.id.launch_things_view,
                R.id.launch_articles_view, R.id.launch_generals_articles_view)) {
            val tile = activity.findViewById<View>(id)
            assertTrue(tile.isShown && tile.hasOnClickListeners())
        }
        assertEquals(activity.getString(R.string.parts), activity.findViewById<TextView>(R.id.launch_parts_view).text)

        val app = activity.application as BeautyTipsApplication
        val messaging = activity.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
        assertEquals(messaging.getString("token", null), app.getFCMDeviceToken())
        // The set must match exactly, so an extra or a missing topic fails.
        assertEquals(setOf("TamilUtilsV1", "TamilArticlesV1", "TamilUtilAppsV1", "TamilUtilTestV10000"),
            messaging.getStringSet("topics", null))
    }
}
