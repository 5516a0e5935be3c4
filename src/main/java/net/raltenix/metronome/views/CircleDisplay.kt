/*
 * Draws a progress ring from three layers: a full dim disc, an opaque pie slice for the filled
 * share, and an inner disc that leaves only a band valueWidthPercent of the radius wide. showValue
 * turns a value and total into a percentage, rounds it to stepSize and clamps it to 0..100. It
 * then sets shownPercent at once or animates it over 200 ms. onDraw reads only stored fields, so
 * every setter that changes the look calls invalidate.
 */
package net.raltenix.metronome.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring whose arc covers value / maxValue of the circle, starting at the top and going clockwise.
 * The rest of the ring is drawn in the same colour at dimAlpha, and an inner disc hides the centre.
 */
class CircleDisplay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var color = Color.rgb(192, 255, 140)
    /**
     * Alpha, 0..255, for the unfilled part of the ring.
     */
    private var dimAlpha = 80
    private var innerCircleColor = Color.WHITE
    /**
     * Ring thickness as a percent of the radius: 50 leaves a hole of half the radius and 100
     * leaves none.
     */
    private var valueWidthPercent = 50f
    private var stepSize = 1f
    private var drawText = true

    /**
     * Drawn as text truncated to an int; stepping and clamping do not change it.
     */
    private var value = 0f
    // Share of the ring that is filled, in percent (0..100).
    private var shownPercent = 0f
    private var animator: ValueAnimator? = null

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val circleBox = RectF()

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun setDimAlpha(alpha: Int) {
        dimAlpha = alpha
        invalidate()
    }

    fun setInnerCircleColor(color: Int) {
        innerCircleColor = color
        invalidate()
    }

    fun setValueWidthPercent(percent: Float) {
        valueWidthPercent = percent
        invalidate()
    }

    fun setStepSize(stepSize: Float) {
        // No redraw here; the step only takes effect at the next showValue.
        this.stepSize = stepSize
    }

    fun setDrawText(enabled: Boolean) {
        drawText = enabled
        invalidate()
    }

    fun showValue(toShow: Float, total: Float, animated: Boolean) {
        value = toShow
        // Example: 3 of 4 gives 75, and with stepSize 10 that rounds to 80. A total of 0 or less
        // gives 0.
        var percent = if (total > 0f) toShow / total * 100f else 0f
        // The fill snaps to whole steps; an unusable step size (0, Infinity) leaves it as is.
        if (stepSize > 0f && stepSize.isFinite()) {
            percent = Math.round(percent / stepSize) * stepSize
        }
        percent = percent.coerceIn(0f, 100f)

        // A running animation is cancelled so it cannot overwrite the new target; the new one
        // starts from the current fill.
        animator?.cancel()
        if (animated) {
            animator = ValueAnimator.ofFloat(shownPercent, percent).apply {
                duration = 200
                addUpdateListener {
                    shownPercent = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            shownPercent = percent
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The ring fits the smaller side and is centred; a view of zero size draws nothing.
        val radius = minOf(width, height) / 2f
        if (radius <= 0f) return
        circleBox.set(cx - radius, cy - radius, cx + radius, cy + radius)

        arcPaint.color = color
        // Setting color also resets alpha to the colour's own, so dimAlpha has to be applied after
        // it.
        arcPaint.alpha = dimAlpha
        canvas.drawCircle(cx, cy, radius, arcPaint)

        // Reassigning color restores the colour's own alpha for the filled slice.
        arcPaint.color = color
        // 270 degrees is the top and each percent is 3.6 degrees, so 75% sweeps 270 degrees
        // clockwise. useCenter makes a pie slice, which the inner disc then cuts down to a band.
        canvas.drawArc(circleBox, 270f, shownPercent * 3.6f, true, arcPaint)

        innerPaint.color = innerCircleColor
        canvas.drawCircle(cx, cy, radius * (1f - valueWidthPercent / 100f), innerPaint)

        if (drawText) {
            textPaint.color = color
            textPaint.textSize = radius / 2f
            // Shifting by half of descent plus ascent centres the digits vertically on cy.
            canvas.drawText(value.toInt().toString(), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
        }
    }
}
