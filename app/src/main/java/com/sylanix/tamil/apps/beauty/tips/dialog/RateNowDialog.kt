/*
 * Wires the three rating buttons, each dismissing the dialog before running its own handler.
 */
package com.sylanix.tamil.apps.beauty.tips.dialog

import android.app.Activity
import android.widget.Button
import com.sylanix.tamil.apps.beauty.tips.R

class RateNowDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_rate_now) {

    /**
     * Each of the three buttons dismisses the dialog, then runs its own handler.
     */
    fun setDialog(rateHandler: () -> Unit, laterHandler: () -> Unit, neverHandler: () -> Unit) {
        // Pairs each distinct button id with its handler, so one loop sets all three listeners.
        mapOf(R.id.rateNowBtn to rateHandler, R.id.rateLaterBtn to laterHandler, R.id.rateNeverBtn to neverHandler)
            .forEach { (id, handler) ->
                findViewById<Button>(id).setOnClickListener {
                    dismiss()
                    handler()
                }
            }
    }
}
