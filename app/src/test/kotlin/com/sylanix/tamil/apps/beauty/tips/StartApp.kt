/*
 * Starts StubServer first, then asks the package manager for this package's launch intent and
 * loads the activity class it names by reflection, so the screen opened is whichever one the
 * manifest marks for the launcher. Robolectric's setup drives that activity to resumed, and the
 * main looper is drained so posted work settles. printTexts then walks the decor view depth first
 * and prints each shown, non-blank TextView on a single line.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sylanix.tamil.apps.beauty.tips.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not a test: opens the app as the launcher does, with the
 * replacement server up, and prints the texts the launch screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        StubServer.start()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.title} (${screen.simpleName}) ==")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view ends the walk for its whole subtree, and isShown is false for every
        // descendant of a hidden parent anyway.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
