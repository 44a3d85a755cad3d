/*
 * Shows a bitmap under a square crop frame. One finger drags the image under the frame and two
 * fingers pinch-zoom it. The zoom factor is 1.0 when the whole bitmap is fitted inside the frame,
 * and getCropRect gives the part under the frame in the bitmap's own pixel coordinates.
 */
package com.dalritor.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.min

class CropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private var onZoomChanged: ((Float) -> Unit)? = null
    private var zoom = 1f
    /** Where the bitmap's top-left corner sits, in view pixels. */
    private var offsetX = 0f
    private var offsetY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private val frame = RectF()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomAround(zoom * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        fitToView()
    }

    fun setOnZoomChanged(listener: (Float) -> Unit) {
        onZoomChanged = listener
    }

    /** Zooms around the frame's centre, so what is under the frame stays there. */
    fun setZoomFactor(factor: Float) {
        zoomAround(factor, frame.centerX(), frame.centerY())
    }

    /** Back to zoom 1.0 with the whole bitmap centred in the frame. */
    fun fitToView() {
        val bmp = bitmap ?: return
        zoom = 1f
        val scale = fitScale()
        offsetX = frame.centerX() - bmp.width * scale / 2
        offsetY = frame.centerY() - bmp.height * scale / 2
        onZoomChanged?.invoke(zoom)
        invalidate()
    }

    /** The part of the bitmap under the frame; the whole bitmap while the view has no size. */
    fun getCropRect(): RectF {
        val bmp = bitmap ?: return RectF()
        val bounds = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        if (frame.isEmpty) return bounds
        val scale = fitScale() * zoom
        val rect = RectF(
            (frame.left - offsetX) / scale,
            (frame.top - offsetY) / scale,
            (frame.right - offsetX) / scale,
            (frame.bottom - offsetY) / scale
        )
        return if (rect.intersect(bounds)) rect else bounds
    }

    private fun fitScale(): Float {
        val bmp = bitmap ?: return 1f
        if (frame.isEmpty) return 1f
        return min(frame.width() / bmp.width, frame.height() / bmp.height)
    }

    private fun zoomAround(factor: Float, focusX: Float, focusY: Float) {
        val newZoom = factor.coerceIn(MIN_ZOOM, MAX_ZOOM)
        val ratio = newZoom / zoom
        offsetX = focusX - (focusX - offsetX) * ratio
        offsetY = focusY - (focusY - offsetY) * ratio
        zoom = newZoom
        onZoomChanged?.invoke(zoom)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val side = min(w, h) * FRAME_SHARE
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
        fitToView()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        var index = 0
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !scaler.isInProgress) {
                offsetX += event.x - lastX
                offsetY += event.y - lastY
                invalidate()
            }
            // Follow a finger that stays down, so the image does not jump when the other lifts.
            MotionEvent.ACTION_POINTER_UP -> if (event.actionIndex == 0) index = 1
        }
        lastX = event.getX(index)
        lastY = event.getY(index)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        val scale = fitScale() * zoom
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)
        canvas.drawBitmap(bmp, 0f, 0f, bitmapPaint)
        canvas.restore()
        // Shade what falls outside the frame, then outline the frame.
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, frame.top, shadePaint)
        canvas.drawRect(0f, frame.bottom, w, h, shadePaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, shadePaint)
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, shadePaint)
        canvas.drawRect(frame, framePaint)
    }

    companion object {
        const val MIN_ZOOM = 0.5f
        const val MAX_ZOOM = 4f
        /** Share of the view's shorter side that the frame takes. */
        private const val FRAME_SHARE = 0.8f
    }
}
