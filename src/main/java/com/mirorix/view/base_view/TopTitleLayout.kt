/*
 * Inflates view_top_title into itself, keeps six of its child views, and offers setters that pass
 * titles, images, a colour and click listeners on to them. Only setRightImg changes visibility;
 * every other view keeps whatever visibility the layout gives it.
 */
package com.mirorix.view.base_view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mirorix.R

/**
 * Title bar of the screens: a left click area (back icon), a middle title and a right click area
 * (text or icon).
 */
class TopTitleLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val leftLayout: View
    private val leftImage: ImageView
    private val middleText: TextView
    private val rightLayout: View
    private val rightText: TextView
    private val rightImage: ImageView

    init {
        // With attachToRoot true the inflated views become children of this FrameLayout, so the
        // findViewById calls below find them; they must run after the inflate.
        LayoutInflater.from(context).inflate(R.layout.view_top_title, this, true)
        leftLayout = findViewById(R.id.left_layout)
        leftImage = findViewById(R.id.left_image)
        middleText = findViewById(R.id.middle_text)
        rightLayout = findViewById(R.id.right_layout)
        rightText = findViewById(R.id.right_text)
        rightImage = findViewById(R.id.right_image)
    }

    /**
     * Listeners go on the whole left and right areas rather than on the icons, so a tap anywhere
     * in an area counts.
     */
    fun setLeftFraClickListener(listener: OnClickListener?) = leftLayout.setOnClickListener(listener)

    fun setRightFraClickListener(listener: OnClickListener?) = rightLayout.setOnClickListener(listener)

    fun setMidTitleClickListener(listener: OnClickListener?) = middleText.setOnClickListener(listener)

    /**
     * A null title shows as empty text.
     */
    fun setMidTitle(title: String?) {
        middleText.text = title
    }

    /** Takes a colour resource id. */
    fun setMidTitleColor(colorRes: Int) = middleText.setTextColor(ContextCompat.getColor(context, colorRes))

    fun setLeftImg(resId: Int) = leftImage.setImageResource(resId)

    fun setRightTitle(title: String?) {
        rightText.text = title
    }

    /**
     * Setting the image also makes it visible, and nothing here hides it again, so a right title
     * and a right icon can show together.
     */
    fun setRightImg(resId: Int) {
        rightImage.setImageResource(resId)
        rightImage.visibility = View.VISIBLE
    }
}
