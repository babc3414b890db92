/*
 * After the device boots, uses the number of days since the app was last opened to decide whether
 * to restore the hourly alarm that drives NotificationReceiver or to disable the receivers. The
 * alarm is scheduled only when none exists yet. The NotificationReceiver component is enabled
 * before scheduling so that the alarm's broadcasts can reach it even if it was disabled earlier.
 */
package com.sylanix.tamil.apps.beauty.tips.notif

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import com.sylanix.tamil.apps.beauty.tips.BeautyTipsApplication
import com.sylanix.tamil.apps.beauty.tips.WHILOGS

class BootReceiver : BroadcastReceiver() {

    private var context: Context? = null
    private var app: BeautyTipsApplication? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent!!.action == Intent.ACTION_BOOT_COMPLETED) {
            this.context = context
            this.app = this.context?.applicationContext as? BeautyTipsApplication
            // If the application object is missing or of another type, the value is Int.MAX_VALUE,
            // which always leads to the disable branch. For example, 2 days re-arms the alarm and
            // 3 days disables the receivers.
            val totalDays = app?.noOfDaysSinceLastOpened ?: Int.MAX_VALUE
            Log.d(WHILOGS, "RECEIVER RUNNING with $totalDays")
            // Alarms are re-armed only if the app was opened within the last two days. Otherwise
            // both receivers are disabled instead.
            if (totalDays <= 2) {
                startNotificationReceiver(context!!)
            } else {
                app?.disableReceivers(context)
            }
        }
    }

    private fun startNotificationReceiver(context: Context) {
        val alarmIntent = Intent(context, NotificationReceiver::class.java)
        // only schedule the alarm if it is not already scheduled
        val pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE)
        // FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so null
        // here means no alarm has been set yet.
        if (pendingIntent == null) {
            val receiver = ComponentName(context, NotificationReceiver::class.java)
            context.packageManager.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0)
            // The first delivery is due immediately on the elapsed-time clock, waking the device,
            // and later ones come roughly hourly; the inexact timing lets the system batch them.
            alarmMgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR,
                alarmPendingIntent
            )
        }
    }
}
