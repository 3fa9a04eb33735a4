/*
 * Binds a caller-owned list of receipt beans to one tile per item, holding the list by reference,
 * so the caller changes it and then notifies. Each bind sets the picture, the selected state and
 * the delete icon, and wires two clicks: the tile goes to the item listener and the delete icon to
 * the child listener.
 */
package com.garvorix.max_library.adapter

import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.garvorix.max_library.R
import com.garvorix.max_library.bank_receipt.BankOcrReciptBean
import lib.ocr.core.listener.OnItemChildClickListener
import lib.ocr.core.listener.OnItemClickListener

/**
 * Receipt tiles: a thumbnail of each receipt's image with a delete icon, framed when selected; the
 * item whose imgPath is "add" is the add tile.
 */
class BankOcrItemAdapter(private val data: ArrayList<BankOcrReciptBean>) : RecyclerView.Adapter<BankOcrItemAdapter.Holder>() {

    /**
     * Both listeners are optional; a click before one is set does nothing.
     */
    private var itemListener: OnItemClickListener<BankOcrReciptBean>? = null
    private var childListener: OnItemChildClickListener<BankOcrReciptBean>? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.iv_image)
        val delete: ImageView = view.findViewById(R.id.iv_delete)
    }

    fun setOnClickItemListener(listener: OnItemClickListener<BankOcrReciptBean>) {
        itemListener = listener
    }

    fun setOnClickItemChildListener(listener: OnItemChildClickListener<BankOcrReciptBean>) {
        childListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_bank_ocr, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        // TextUtils.equals tolerates null, so an item whose imgPath is null is treated as an image
        // tile, not the add tile.
        val isAdd = TextUtils.equals("add", item.imgPath)
        if (isAdd) {
            holder.image.setImageResource(R.drawable.garvorix_bank_add)
        } else {
            // A small sample of the image is enough for the tile.
            holder.image.setImageBitmap(java.io.File(item.imgPath).takeIf { it.isFile }?.inputStream()?.use {
                // inSampleSize 4 decodes a quarter of the width and height, e.g. 4000x3000 becomes
                // 1000x750, a sixteenth of the pixels. A missing file yields null, which clears
                // the recycled tile's old image.
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 })
            })
        }
        // Rebound on every bind, because a recycled holder would otherwise keep a previous item's
        // selected frame.
        holder.itemView.isSelected = item.isSelect
        holder.delete.visibility = if (isAdd) View.GONE else View.VISIBLE
        // adapterPosition is read at click time, so it follows later moves, and it is -1 if the
        // item has been removed; the item passed is the one captured at bind time.
        holder.itemView.setOnClickListener { itemListener?.onItemClick(holder.adapterPosition, item) }
        holder.delete.setOnClickListener { childListener?.onItemChildClick(it, holder.adapterPosition, item) }
    }
}
