package lib.ocr.core.listener

/** A tap on a list item. */
interface OnItemClickListener<T> {
    fun onItemClick(position: Int, item: T)
}
