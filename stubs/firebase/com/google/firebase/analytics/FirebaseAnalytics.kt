// Stand-in for Firebase Analytics: keeps logged events in memory; no Google servers here.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    object Param { const val CONTENT_TYPE = "content_type" }
    object Event { const val SELECT_CONTENT = "select_content" }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
