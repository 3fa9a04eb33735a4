package com.mirorix.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import com.mirorix.R
import razerdp.basepopup.BasePopupWindow

class PaySuccerDialog(context: Context):BasePopupWindow(context) {
    override fun j(): View {
        m(Gravity.CENTER)
        val view: View = b().getLayoutInflater().inflate(R.layout.dialog_pay_success, null)
        // A freshly inflated view has not been measured, so getMeasuredWidth() is 0 here.
        n(view.getMeasuredWidth())
        return view
    }
}
