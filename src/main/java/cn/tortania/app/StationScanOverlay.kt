/*
 * Draws the scanner's frame over the barcode view. On each draw it reads the framing rectangle
 * from the scanner, dims everything outside it, marks its four corners in the accent color and
 * moves a horizontal line down the inside. A repeating 2.6 s animator feeds progress to onDraw,
 * and the attach, visibility and detach callbacks start or stop it so it runs only while the view
 * is shown.
 */
package cn.tortania.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class StationScanOverlay(
    context: Context, private val scanner: DecoratedBarcodeView,
    private val accent: Int, private val dark: Boolean
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val frameRect = RectF()
    private var progress = 0f
    private val density = resources.displayMetrics.density
    private val sweep = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2_600
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { progress = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        sweep.cancel()
        super.onDetachedFromWindow()
    }

    private fun updateAnimation() {
        // When the view is detached, hidden or animators are disabled system-wide, the sweep stops
        // and the line is parked mid-frame instead of freezing where it was; the isStarted check
        // keeps a running sweep from restarting.
        if (!isAttachedToWindow || windowVisibility != VISIBLE || !ValueAnimator.areAnimatorsEnabled()) {
            sweep.cancel()
            progress = 0.5f
            invalidate()
        } else if (!sweep.isStarted) sweep.start()
    }

    override fun onDraw(canvas: Canvas) {
        // While the scanner has no framing rectangle, nothing is drawn.
        val frame = scanner.barcodeView.framingRect ?: return
        frameRect.set(frame)
        paint.style = Paint.Style.FILL
        paint.color = if (dark) 0xA6181B24.toInt() else 0x70E9EDF5
        // Four bands above, below, left and right of the frame dim the surroundings while leaving
        // the frame itself clear.
        canvas.drawRect(0f, 0f, width.toFloat(), frameRect.top, paint)
        canvas.drawRect(0f, frameRect.bottom, width.toFloat(), height.toFloat(), paint)
        canvas.drawRect(0f, frameRect.top, frameRect.left, frameRect.bottom, paint)
        canvas.drawRect(frameRect.right, frameRect.top, width.toFloat(), frameRect.bottom, paint)

        paint.color = accent
        paint.strokeWidth = 3f * density
        paint.strokeCap = Paint.Cap.ROUND
        val corner = 22f * density
        drawCorner(canvas, frameRect.left, frameRect.top, corner, corner)
        // The sign of dx and dy points each corner's two arms inward from its vertex.
        drawCorner(canvas, frameRect.right, frameRect.top, -corner, corner)
        drawCorner(canvas, frameRect.left, frameRect.bottom, corner, -corner)
        drawCorner(canvas, frameRect.right, frameRect.bottom, -corner, -corner)

        val inset = 10f * density
        // The line travels between one inset below the top and one inset above the bottom. With a
        // 500 px frame and density 2, the inset is 20 px, and progress 0.5 puts the line at top +
        // 20 + 460 × 0.5 = top + 250.
        val lineY = frameRect.top + inset + (frameRect.height() - inset * 2) * progress
        paint.strokeWidth = 2f * density
        canvas.drawLine(frameRect.left + inset, lineY, frameRect.right - inset, lineY, paint)
    }

    private fun drawCorner(canvas: Canvas, x: Float, y: Float, dx: Float, dy: Float) {
        canvas.drawLine(x, y, x + dx, y, paint)
        canvas.drawLine(x, y, x, y + dy, paint)
    }
}
