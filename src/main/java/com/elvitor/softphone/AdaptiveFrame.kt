/*
 * A FrameLayout that, on each measure pass, works out the space left inside its padding. It calls
 * onSize only when both sides are positive and differ from the last reported pair, and then
 * measures its children normally.
 */
package com.elvitor.softphone

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Frame that reports its usable pixel size (without padding) whenever it changes.
 */
class AdaptiveFrame(ctx: Context, private val onSize: (w: Int, h: Int) -> Unit) :
    FrameLayout(ctx) {
    private var lastW = -1
    private var lastH = -1
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val h = View.MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        if (w > 0 && h > 0 && (w != lastW || h != lastH)) {
            lastW = w; lastH = h; onSize(w, h)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
