// Stand-in for FirebaseApp: holds the application context that FirebaseInitProvider hands over.
package com.google.firebase

import android.content.Context

object FirebaseApp {
    var context: Context? = null
        private set

    @JvmStatic
    fun initializeApp(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
