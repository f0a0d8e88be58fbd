/*
 * A FrameLayout that lets an outside listener draw onto its canvas at two points. onBaseDraw runs
 * after the layout's own content and below its children, and onChildrenDraw runs after the
 * children, so it draws on top of them.
 */
package com.syneno.ui.view.camera

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

class EffectContainerLayout @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

	interface AssistDrawListener {
		fun onBaseDraw(canvas: Canvas, width: Int, height: Int, layout: Any)
		fun onChildrenDraw(canvas: Canvas, width: Int, height: Int, layout: Any)
	}

	var onAssistDrawListener: AssistDrawListener? = null

	/**
	 * The framework calls onDraw for a ViewGroup only when it is not marked willNotDraw, so
	 * onBaseDraw depends on that flag being cleared.
	 */
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		onAssistDrawListener?.onBaseDraw(canvas, width, height, this)
	}

	override fun dispatchDraw(canvas: Canvas) {
		super.dispatchDraw(canvas)
		// Runs after super has drawn every child, so whatever is drawn here covers the children.
		onAssistDrawListener?.onChildrenDraw(canvas, width, height, this)
	}
}
