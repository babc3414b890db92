package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window

/**
 * Base of the app's dialogs. The layout is set when the dialog is created, which show() does, so
 * callers show a dialog before wiring its views in setDialog.
 */
open class AppDialog(val activity: Activity, private val layoutRes: Int) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layoutRes)
    }
}
