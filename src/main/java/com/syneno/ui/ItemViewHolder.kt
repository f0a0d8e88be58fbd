/*
 * Wraps one item view and the optional child views it holds under fixed ids, such as the image,
 * the text and the progress views, so callers can update them without repeated lookups. Only the
 * Factory methods fill these fields: create takes an existing root, createFromLayout inflates one,
 * and createFromParent finds one inside a parent, and the last two both pass their result to
 * create. The holder stores itself in the root's tag, so it can be read back from the view. Every
 * lookup and setter is null-safe, so a missing root or id turns calls into no-ops.
 */
package com.syneno.ui

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.syneno.R
import com.syneno.ui.view.CircleFillProgressView

internal class ItemViewHolder {

    /**
     * Each view stays null when the root is null or has no child with that id.
     */
    internal var root: ViewGroup? = null
        private set
    internal var imageView: ImageView? = null
        private set
    internal var textView: TextView? = null
        private set
    internal var newFlagView: ImageView? = null
        private set
    internal var crownView: ImageView? = null
        private set
    internal var downloadView: ImageView? = null
        private set
    internal var progressBar: CircleFillProgressView? = null
        private set
    internal var progressContainer: ViewGroup? = null
        private set
    internal var progressText: TextView? = null
        private set
    internal var maskView: View? = null
        private set

    /**
     * A free slot for callers, separate from root.tag, which holds this holder.
     */
    internal var tag: Any? = null

    internal fun <T : View> findView(viewId: Int): T? {
        // NO_ID returns null without searching the tree.
        return if (viewId != View.NO_ID) root?.findViewById<T>(viewId) else null
    }

    internal fun setOnClickListener(listener: View.OnClickListener?) {
        root?.setOnClickListener(listener)
    }

    internal fun setRootVisibility(visibility: Int) {
        root?.visibility = visibility
    }

    internal fun setImageResource(resId: Int) {
        imageView?.setImageResource(resId)
    }

    internal fun setText(resId: Int) {
        textView?.setText(resId)
    }
    internal fun setVisible(visible: Boolean) {
        // Hidden means GONE, so the item gives up its space in the layout.
        if (visible) root?.visibility = View.VISIBLE else root?.visibility = View.GONE
    }
    internal companion object Factory {
        internal fun create(activity: Activity?,
                            root: ViewGroup?,
                            textResId: Int? = null,
                            icResId: Int? = null,
                            listener: View.OnClickListener? = null): ItemViewHolder {
            val v = ItemViewHolder()
            v.root = root
            v.root?.tag = v
            v.imageView = v.root?.findViewById(R.id.image_view)
            v.textView = v.root?.findViewById(R.id.text_view)
            v.newFlagView = root?.findViewById(R.id.newflag_view)
            v.crownView = root?.findViewById(R.id.iv_crown)
            v.downloadView = root?.findViewById(R.id.download_view)
            v.progressBar = root?.findViewById(R.id.circle_progress_bar)
            v.progressContainer = root?.findViewById(R.id.circle_progress_bar_container)
            v.progressText = root?.findViewById(R.id.tv_progress)
            v.maskView = root?.findViewById(R.id.mask)
            // Without a text resource the text view is hidden instead of showing its layout text.
            if (textResId != null) {
                v.textView?.visibility = View.VISIBLE
                v.setText(textResId)
            } else {
                v.textView?.visibility = View.GONE
            }
            if (icResId != null)
                v.setImageResource(icResId)
            if (listener != null)
                v.setOnClickListener(listener)
            return v
        }

        internal fun createFromLayout(context: Context,
                                      layoutId: Int,
                                      textResId: Int? = null,
                                      icResId: Int? = null,
                                      listener: View.OnClickListener? = null): ItemViewHolder {
            // Inflating with no parent ignores the layout root's layout_ attributes. A root that
            // is not a ViewGroup gives a holder whose views are all null.
            val viewGroup = LayoutInflater.from(context).inflate(layoutId, null) as? ViewGroup
            // A fresh id makes the inflated root findable by id once it is added to a parent.
            viewGroup?.id = View.generateViewId()
            return create(null, viewGroup, textResId, icResId, listener)
        }

        internal fun createFromParent(parent: ViewGroup,
                                      viewId: Int,
                                      textResId: Int? = null,
                                      icResId: Int? = null,
                                      listener: View.OnClickListener? = null): ItemViewHolder {
            // If viewId is missing or is not a ViewGroup, the holder gets a null root.
            return create(null, parent.findViewById<View>(viewId) as? ViewGroup, textResId, icResId, listener)
        }
    }
}
