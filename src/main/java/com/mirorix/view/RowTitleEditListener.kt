/*
 * An input row holding a bean and an EditText, where getKey comes from the bean and getValue from
 * the current field text.
 */
package com.mirorix.view

import android.content.Context
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.bigkoo.pickerview.view.TimePickerView

import com.mirorix.bean.InvoiceDetialsAddBean

class RowTitleEditListener : FrameLayout {
    lateinit var tvKey: TextView
    lateinit var tvValue: EditText
    lateinit var invoiceDetialsAddBean: InvoiceDetialsAddBean
    var pvTime: TimePickerView? = null

    /**
     * The only constructor assigns none of the lateinit fields, so callers must set them first or
     * these getters throw.
     */
    fun getData(): InvoiceDetialsAddBean {
        return invoiceDetialsAddBean
    }

    fun getKey(): String {
        return invoiceDetialsAddBean.key
    }

    fun getValue(): String {
        return tvValue.text.toString()
    }

    constructor(context: Context) : super(context)

}
