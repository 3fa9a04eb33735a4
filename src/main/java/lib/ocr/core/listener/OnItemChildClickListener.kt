package lib.ocr.core.listener

import android.view.View

/** A tap on a view inside a list item (e.g. its delete icon). */
interface OnItemChildClickListener<T> {
    fun onItemChildClick(view: View, position: Int, data: T)
}
