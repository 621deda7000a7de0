// Stand-in for SpeedView's PointerSpeedometer (package com.github.anastr.speedviewlib), which no
// registry here serves: draws the last speed given to it as an arc and as text in MB/s.
package com.github.anastr.speedviewlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import java.util.Locale

class PointerSpeedometer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private var speed = 0f
    private val maxSpeed = 100f
    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8 * density
        color = Color.rgb(224, 224, 224)
    }
    private val speedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8 * density
        color = Color.rgb(33, 150, 243)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(33, 33, 33)
        textSize = 16 * density
        textAlign = Paint.Align.CENTER
    }
    private val arcBounds = RectF()

    /**
     * Shows [speed] (MB/s). The gauge moves to it at once; [moveDuration] (ms) is accepted but no
     * animation is played.
     */
    fun speedTo(speed: Float, moveDuration: Long) {
        this.speed = speed
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = trackPaint.strokeWidth
        val size = minOf(width, height) - 2 * inset
        val left = (width - size) / 2
        val top = (height - size) / 2
        arcBounds.set(left, top, left + size, top + size)
        // A 270 degree gauge open at the bottom; the arc covers speed / maxSpeed of it.
        canvas.drawArc(arcBounds, 135f, 270f, false, trackPaint)
        canvas.drawArc(arcBounds, 135f, 270f * speed.coerceIn(0f, maxSpeed) / maxSpeed, false, speedPaint)
        val text = String.format(Locale.US, "%.1f MB/s", speed)
        canvas.drawText(text, width / 2f, height / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
    }
}
