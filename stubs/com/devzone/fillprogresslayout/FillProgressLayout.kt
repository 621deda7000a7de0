// Stand-in for FillProgressLayout (package com.devzone.fillprogresslayout), which no registry
// here serves: a LinearLayout whose background fills from the left with the progress set on it.
package com.devzone.fillprogresslayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

class FillProgressLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private var fillPercent = 0
    private val backgroundPaint = Paint().apply { color = Color.rgb(224, 224, 224) }
    private val progressPaint = Paint().apply { color = Color.rgb(129, 199, 132) }

    init {
        setWillNotDraw(false)
    }

    /**
     * [progress] is a percentage, 0 to 100. The fill is drawn at its new width at once; [animated]
     * is accepted but no animation is played.
     */
    fun setProgress(progress: Int, animated: Boolean = true) {
        fillPercent = progress.coerceIn(0, 100)
        invalidate()
    }

    /** [colorRes] is a colour resource id. */
    fun setProgressBackgroundColor(colorRes: Int) {
        backgroundPaint.color = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    /** [colorRes] is a colour resource id. */
    fun setProgressColor(colorRes: Int) {
        progressPaint.color = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Drawn beneath the children, which dispatchDraw paints afterwards.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        canvas.drawRect(0f, 0f, width * fillPercent / 100f, height.toFloat(), progressPaint)
        super.onDraw(canvas)
    }
}
