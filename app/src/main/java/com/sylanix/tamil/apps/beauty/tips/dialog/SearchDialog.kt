/*
 * Shows a search prompt that passes the typed text to the handler given to setDialog, which must
 * be called to wire the buttons; cancel only closes the dialog.
 */
package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.tamil.apps.beauty.tips.R

class SearchDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_search) {

    fun setDialog(handler: (String) -> Unit) {
        findViewById<Button>(R.id.cancelDialogBtn).setOnClickListener { this.dismiss() }
        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {
            val searchTxt = findViewById<EditText>(R.id.searchEditText).text.toString()
            // Input under four characters keeps the dialog open and turns the title and
            // description into an error message. For example, "abc" is rejected, while "abcd"
            // closes the dialog and is passed to the handler.
            if (searchTxt.length < 4) {
                findViewById<TextView>(R.id.titleDialogTxt).text = context.resources.getString(R.string.search_not_good)
                findViewById<TextView>(R.id.descDialogTxt).text = context.resources.getString(R.string.enter_atleast_four)
                findViewById<TextView>(R.id.descDialogTxt).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            } else {
                this.dismiss()
                handler(searchTxt)
            }
        }
    }
}
