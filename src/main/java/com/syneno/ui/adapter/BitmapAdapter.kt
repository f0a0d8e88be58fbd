/*
 * Shows BitmapBean images in a RecyclerView, with each row inflated from the layout id given to
 * the constructor. Binding loads the item's uri, as a string, through ImageLoader into iv_image.
 * Tapping iv_delete removes that row's item and redraws the whole list.
 */
package com.syneno.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.syneno.R
import com.syneno.bean.BitmapBean
import com.syneno.glide.ImageLoader

class BitmapAdapter(
    private val context: Context,
    private val layoutId: Int
) : BaseListAdapter<BitmapBean>() {

    override fun createHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return BaseViewHolder.inflate(context, parent, layoutId)
    }

    override fun bindHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as BaseViewHolder
        val item = items[position]
        ImageLoader.load(item?.uri?.toString(), viewHolder.findView<ImageView>(R.id.iv_image))
        viewHolder.findView<ImageView>(R.id.iv_delete).setOnClickListener {
            items.removeAt(position)
            notifyDataSetChanged()
        }
    }

    override fun getStableItemId(position: Int): Long = position.toLong()
}
