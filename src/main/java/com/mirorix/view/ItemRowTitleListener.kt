/*
 * A FrameLayout row that shows a key label and a value label from an inflated item layout. Only
 * the key/value constructor inflates the layout and fills both TextViews. Instances built through
 * the other constructors, for example from XML, leave tvKey and tvValue unassigned.
 */
package com.mirorix.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.mirorix.R

class ItemRowTitleListener : FrameLayout {

    lateinit var tvKey: TextView
    lateinit var tvValue: TextView
    /**
     * Copied into the views once at construction; later assignments do not update the displayed
     * text.
     */
    var keyText: String? = ""
    var valueText: String? = ""

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, keyText: String?, valueText: String?) : super(context, null) {
        this.keyText = keyText
        this.valueText = valueText
        // Inflated without attaching, then added explicitly below, so the parent still supplies
        // layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_text_item, this, false)
        tvKey = view.findViewById(R.id.tv_key_item)
        tvValue = view.findViewById(R.id.tv_value_item)
        tvKey.text = this.keyText
        tvValue.text = this.valueText
        addView(view)
    }

}
