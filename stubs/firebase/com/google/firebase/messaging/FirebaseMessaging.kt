// Stand-in for Firebase Messaging: makes and keeps a registration token and topics on this device; no Google servers here.
package com.google.firebase.messaging

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    // The running application, as the real library finds it without being handed a context.
    private val prefs: SharedPreferences
        get() = (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
            .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)

    val token: Task<String>
        get() {
            var t = prefs.getString("token", null)
            if (t == null) {
                t = UUID.randomUUID().toString()
                prefs.edit().putString("token", t).apply()
            }
            return Tasks.forResult(t)
        }

    fun subscribeToTopic(topic: String): Task<Void> {
        val p = prefs
        p.edit().putStringSet("topics", p.getStringSet("topics", emptySet())!! + topic).apply()
        return Tasks.forResult<Void>(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
