/*
 * A read-only row showing a key text and a value text from the view_title_single layout. When
 * built with key and value strings, it copies them into fields and straight into the two text
 * views.
 */
package com.mirorix.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.mirorix.R

/**
 * 该控件只显示文本,无法监听
 */
class RowTitleListener : FrameLayout {
    var keyText: String? = ""
    var valueText: String? = ""

    @SuppressLint("ResourceType")
    fun setValueColor(pColor: Int): RowTitleListener {
        tvValue.setTextColor(pColor)
        return this
    }

    lateinit var tvKey: TextView
    lateinit var tvValue: TextView

    constructor(context: Context) : this(context, null)
    constructor(context: Context, key: String?, valueText: String?, isShowDetial: Boolean = false) : super(context, null) {
        this.keyText = key
        this.valueText = valueText
        // Inflated unattached, then added as the only child of this frame.
        val view = LayoutInflater.from(context).inflate(R.layout.view_title_single, this, false)
        tvKey = view.findViewById(R.id.tv_key)
        tvValue = view.findViewById(R.id.tv_value)
        tvKey.text = this.keyText
        tvValue.text = this.valueText
        addView(view)
    }
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

}
