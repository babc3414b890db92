package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.widget.TextView
import com.sylanix.tamil.apps.beauty.tips.R

class LoadingDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_loading) {

    /**
     * Shows the message beside a spinner until the caller dismisses the dialog.
     */
    fun setDialog(title: String, message: String) {
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
    }
}
