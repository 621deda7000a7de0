package com.ralnotor.gallery.view

import android.graphics.Canvas
import android.graphics.Point
import android.view.View

class DragShadowBuilder(val shadowView: ShadowView) : View.DragShadowBuilder() {

    /**
     * Uses shadowView's laid-out size, which is zero before layout, so the shadow would have no
     * size.
     */
    override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
        val width = shadowView.width
        val height = shadowView.height

        // Set the shadow size
        outShadowSize?.set(width, height)

        // Set the touch point to the center of the shadow
        outShadowTouchPoint?.set(width / 2, height / 2)
    }

    override fun onDrawShadow(canvas: Canvas) {
        // Draw the shadow view onto the canvas
        shadowView.draw(canvas)
    }
}
