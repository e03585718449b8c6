/*
 * Draws a round image button whose background is an oval gradient with a thin border, built with a
 * darker second gradient for pressing and swapped for a gray look when inactive. The constructor
 * and setSize use the same padding rule. Every color change ends in applyColors, which rebuilds
 * the background from the current top, bottom and active values.
 */
package com.elvitor.softphone

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import kotlin.math.roundToInt

/** Button with a drawn border and a gradient fill, plus a disabled state. */
class RoundButton(
    ctx: Context, icon: Int, private var top: Int, private var bottom: Int,
    private val border: Int, private val iconColor: Int, sizePx: Int,
    private val iconFraction: Float = 0.5f,
) : ImageButton(ctx) {
    private var active = true
    init {
        setImageResource(icon)
        setImageTintList(ColorStateList.valueOf(iconColor))
        scaleType = ImageView.ScaleType.FIT_CENTER
        // Padding on each side is sizePx * (1 - iconFraction) / 2; with sizePx 120 and the default
        // 0.5 it is 30, which leaves 60 px for the icon.
        val pad = (sizePx * (1 - iconFraction) / 2).roundToInt(); setPadding(pad, pad, pad, pad)
        minimumWidth = sizePx; minimumHeight = sizePx
        applyColors()
        tooltipText = contentDescription
    }

    fun setSize(sizePx: Int, margin: Int, vMargin: Int = margin) {
        val pad = (sizePx * (1 - iconFraction) / 2).roundToInt(); setPadding(pad, pad, pad, pad)
        minimumWidth = sizePx; minimumHeight = sizePx
        (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            width = sizePx; height = sizePx; setMargins(margin, vMargin, margin, vMargin)
        }
    }

    /** Off state: gray, disabled. */
    fun setActive(on: Boolean) {
        if (on == active) return; active = on; isEnabled = on
        // Reactivating restores the constructor's iconColor, not a color set later with
        // setIconColor.
        setImageTintList(ColorStateList.valueOf(if (on) iconColor else Color.rgb(150, 150, 150)))
        applyColors()
    }

    /** Change the gradient colors. */
    fun setColors(top: Int, bottom: Int) { this.top = top; this.bottom = bottom; applyColors() }
    fun setIconColor(c: Int) { setImageTintList(ColorStateList.valueOf(c)) }

    private fun applyColors() {
        val thin = dp(context, 1.5f)
        // While inactive, colors set with setColors are stored but not shown until the button is
        // active again.
        background = if (!active)
            gradient(Color.rgb(232, 232, 232), Color.rgb(196, 196, 196), GradientDrawable.OVAL, stroke = thin, strokeColor = Color.rgb(160, 160, 160))
        else pressable(
            gradient(top, bottom, GradientDrawable.OVAL, stroke = thin, strokeColor = border),
            gradient(darker(bottom), darker(top), GradientDrawable.OVAL, stroke = thin, strokeColor = border))
    }
}
