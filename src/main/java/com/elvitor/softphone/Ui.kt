/*
 * Helpers for building Android views in code: dp-to-pixel conversion, gradient and pressed-state
 * drawables, color shading, a back button and window-inset padding. Every dp overload ends in the
 * Float extension, and pressable can wrap any two drawables, such as results of gradient or led.
 */
package com.elvitor.softphone

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.widget.Button
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Multiplies by screen density and rounds, so 10f at density 2.75 gives 27.5, which rounds to 28
 * px.
 */
fun Context.dp(v: Float) = (v * resources.displayMetrics.density).roundToInt()

fun Context.dp(v: Int) = dp(v.toFloat())

/**
 * Both overloads share the JVM name dpOf, which works because their parameter types differ.
 */
@JvmName("dpOf")
fun dp(ctx: Context, v: Int) = ctx.dp(v)

@JvmName("dpOf")
fun dp(ctx: Context, v: Float) = ctx.dp(v)

// Rounded/oval gradient with optional stroke
fun gradient(top: Int, bottom: Int, shape: Int = GradientDrawable.RECTANGLE,
             radius: Int = 0, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom)).apply {
        this.shape = shape
        // The radius only applies to rectangles, so it is ignored for ovals.
        if (shape == GradientDrawable.RECTANGLE) cornerRadius = radius.toFloat()
        // A stroke width of 0 leaves the drawable without a border.
        if (stroke > 0) setStroke(stroke, strokeColor)
    }

fun pressable(normal: Drawable, pressed: Drawable): StateListDrawable =
    StateListDrawable().apply {
        // States are matched in the order they were added, and an empty state set matches
        // everything, so the pressed state must be added first.
        addState(intArrayOf(android.R.attr.state_pressed), pressed)
        addState(intArrayOf(), normal)
    }

/**
 * Scales each channel and drops alpha, so (200,100,50) at 0.8 becomes an opaque (160,80,40).
 */
fun darker(c: Int, f: Float = 0.8f): Int = Color.rgb(
    (Color.red(c) * f).roundToInt(),
    (Color.green(c) * f).roundToInt(),
    (Color.blue(c) * f).roundToInt()
)

/**
 * Adds 90 to each channel, capped at 255, so (200,100,50) becomes (255,190,140).
 */
fun lighter(c: Int): Int = Color.rgb(
    min(255, Color.red(c) + 90),
    min(255, Color.green(c) + 90),
    min(255, Color.blue(c) + 90)
)

// Small glossy LED: oval gradient in the given color, brighter at the top-left when glowing
fun led(color: Int, glow: Boolean): GradientDrawable = GradientDrawable(
    GradientDrawable.Orientation.TL_BR,
    intArrayOf(if (glow) lighter(color) else color, darker(color, 0.7f))
).apply { shape = GradientDrawable.OVAL; setStroke(2, darker(color, 0.5f)) }

// "Phone" back button with a leading arrow icon. Returns a Button whose
// click handler runs [onClick].
fun backButton(ctx: Context, onClick: () -> Unit): Button = Button(ctx).apply {
    text = "Phone"
    isAllCaps = false
    val iconPx = ctx.dp(20)
    // mutate keeps the tint from leaking into shared drawable state, and explicit bounds are
    // needed because setCompoundDrawablesRelative uses bounds as given.
    val arrow = ctx.getDrawable(R.drawable.ic_arrow_back)?.mutate()?.also {
        it.setBounds(0, 0, iconPx, iconPx)
    }
    setCompoundDrawablesRelative(arrow, null, null, null)
    compoundDrawablePadding = ctx.dp(6)
    // The arrow uses the text's color list, so it follows each state of the text color.
    compoundDrawableTintList = textColors
    setOnClickListener { onClick() }
}

// Pad the view by the union of the system bar, display cutout and keyboard insets,
// on top of the caller's static `pad`.
fun applyInsets(v: View, pad: Int) {
    v.setOnApplyWindowInsetsListener { view, insets ->
        if (Build.VERSION.SDK_INT >= 30) {
            val b = insets.getInsets(
                android.view.WindowInsets.Type.systemBars() or
                android.view.WindowInsets.Type.displayCutout() or
                android.view.WindowInsets.Type.ime()
            )
            view.setPadding(b.left + pad, b.top + pad, b.right + pad, b.bottom + pad)
        } else {
            @Suppress("DEPRECATION")
            view.setPadding(
                pad + insets.systemWindowInsetLeft,
                pad + insets.systemWindowInsetTop,
                pad + insets.systemWindowInsetRight,
                pad + insets.systemWindowInsetBottom
            )
        }
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
}
