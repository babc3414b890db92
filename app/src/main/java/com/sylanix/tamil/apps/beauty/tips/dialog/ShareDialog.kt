/*
 * Offers two share choices; tapping either one closes the dialog first and then runs the matching
 * handler given to setDialog.
 */
package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.widget.TextView
import com.sylanix.tamil.apps.beauty.tips.R

class ShareDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_share) {

    fun setDialog(textShareHandler: () -> Unit, imageShareHandler: () -> Unit) {
        findViewById<TextView>(R.id.shareText).setOnClickListener {
            this.dismiss()
            textShareHandler()
        }
        findViewById<TextView>(R.id.imageShareText).setOnClickListener {
            this.dismiss()
            imageShareHandler()
        }
    }
}
