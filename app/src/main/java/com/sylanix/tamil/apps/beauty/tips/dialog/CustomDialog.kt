package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sylanix.tamil.apps.beauty.tips.R

class CustomDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_custom) {

    /**
     * Each button is labelled by its pair and dismisses the dialog before running its action.
     * Without a first pair the OK button only dismisses; without a second the cancel button is
     * hidden.
     */
    fun setDialog(title: String, message: String, okAction: Pair<String, () -> Unit>?, cancelAction: Pair<String, () -> Unit>? = null) {
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
        with(findViewById<Button>(R.id.okDialogBtn)) {
            text = okAction?.first ?: "OK"
            setOnClickListener {
                dismiss()
                okAction?.second?.invoke()
            }
        }
        with(findViewById<Button>(R.id.cancelDialogBtn)) {
            visibility = if (cancelAction == null) View.GONE else View.VISIBLE
            text = cancelAction?.first
            setOnClickListener {
                dismiss()
                cancelAction?.second?.invoke()
            }
        }
    }
}
