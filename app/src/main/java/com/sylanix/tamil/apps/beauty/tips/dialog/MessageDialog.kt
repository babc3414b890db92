/*
 * Puts a title and message into the message layout; OK dismisses the dialog, then runs the
 * caller's handler.
 */
package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.sylanix.tamil.apps.beauty.tips.R

class MessageDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_message) {

    /**
     * The OK button dismisses the dialog, then runs the handler.
     */
    fun setDialog(title: String, message: String, handler: () -> Unit) {
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {
            // Dismissing first means a handler that finishes the activity leaves no dialog
            // showing.
            dismiss()
            handler()
        }
    }
}
