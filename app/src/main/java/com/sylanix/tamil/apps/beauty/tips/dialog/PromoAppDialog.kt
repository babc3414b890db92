/*
 * Shows one promoted app's title, description and image, all fixed at construction; OK dismisses
 * the dialog and runs the handler.
 */
package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.sylanix.tamil.apps.beauty.tips.R
import com.sylanix.tamil.apps.beauty.tips.showImage

/**
 * Presents one promoted app with its image; OK runs the handler, cancel only dismisses.
 */
class PromoAppDialog(mContext: Activity, private val appTitle: String, private val appDescription: String, private val appImgUrl: String) :
    AppDialog(mContext, R.layout.dialog_promo_app) {

    /**
     * Must run after show(), because the views exist only once onCreate has set the layout.
     */
    fun setDialog(okHandler: () -> Unit) {
        findViewById<TextView>(R.id.titleDialogTxt).text = appTitle
        findViewById<TextView>(R.id.descDialogTxt).text = appDescription
        showImage(activity, appImgUrl, findViewById(R.id.promoAppImg))
        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {
            dismiss()
            okHandler()
        }
        // Cancel runs no handler.
        findViewById<Button>(R.id.cancelDialogBtn).setOnClickListener { dismiss() }
    }
}
