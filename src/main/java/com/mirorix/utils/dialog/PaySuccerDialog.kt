/*
 * Shows a centered popup with a fixed success layout; no buttons or listeners are wired here.
 */
package com.mirorix.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import com.mirorix.R
import razerdp.basepopup.BasePopupWindow

class PaySuccerDialog(context: Context):BasePopupWindow(context) {
    init {
        setContentView(onCreateContentView())
    }

    private fun onCreateContentView(): View {
        setPopupGravity(Gravity.CENTER)
        val view: View = getContext().getLayoutInflater().inflate(R.layout.dialog_pay_success, null)
        // The view has just been inflated and not yet measured, so this reads its initial measured
        // width.
        setWidth(view.getMeasuredWidth())
        return view
    }
}
