package com.cysadex.call.frontend

import android.graphics.Camera
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Turns a view about its vertical axis, through the given centre, from one angle to another (in
 * degrees), with perspective.
 */
class Flip3dAnimation(private val fromDegrees: Float,
                      private val toDegrees: Float,
                      private val centerX: Float,
                      private val centerY: Float) : Animation() {
    private var camera: Camera? = null

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        camera = Camera()
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val camera = camera ?: return
        val degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime
        val matrix = t.matrix

        camera.save()
        camera.rotateY(degrees)
        camera.getMatrix(matrix)
        camera.restore()

        // Rotate about the centre rather than the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY)
        matrix.postTranslate(centerX, centerY)
    }
}
