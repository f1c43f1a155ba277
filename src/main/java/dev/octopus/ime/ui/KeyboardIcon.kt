/*
 * Draws keyboard control icons as stroked line art, with the shape picked by a Kind value fixed at
 * construction. Each draw call maps the drawable's bounds onto a 24-by-24 unit grid, so every
 * coordinate below is in grid units and scales to any bounds. All shapes are drawn with one shared
 * paint, whose alpha and color filter callers can change through the Drawable methods.
 */
package dev.octopus.ime.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Drawn vector iconography for keyboard controls. */
class KeyboardIcon(
    private val kind: Kind,
    color: Int,
    private val size: Int,
    stroke: Float = 1.7f,
) : Drawable() {
    enum class Kind { SEARCH, OCTOPUS, SMILE, CLIPBOARD, MIC, KEYBOARD, NINE_KEY, DELETE, SHIFT, CAPS_LOCK, GLOBE, DOWN, UP, BACK, FORWARD, CLOSE, EXPAND, IMAGE, PERSON }

    /**
     * Stroke width is in grid units and scales with the bounds, so at 48-pixel bounds the default
     * 1.7 draws 3.4 pixels wide. Round caps and joins soften the line ends and corners.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // The translate and scale below must not leak into the caller's later drawing, so the
        // canvas state is saved here and restored after the shape is drawn.
        val saveCount = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Each axis is scaled on its own, so 48 by 36 bounds give factors of 2 and 1.5 and the
        // icon stretches to fit non-square bounds.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            Kind.SEARCH -> {
                canvas.drawCircle(10.5f, 10.5f, 7f, paint); canvas.drawLine(16f, 16f, 21f, 21f, paint)
            }
            Kind.OCTOPUS -> {
                canvas.path { moveTo(5f, 14f); lineTo(5f, 10f); cubicTo(5f, 1f, 19f, 1f, 19f, 10f); lineTo(19f, 14f) }
                // Eyes are circles with a radius far below the stroke width, so they render as
                // dots about one stroke wide.
                canvas.drawCircle(9f, 10f, 0.4f, paint); canvas.drawCircle(15f, 10f, 0.4f, paint)
                canvas.path { moveTo(5f, 13f); cubicTo(1f, 14f, 2f, 21f, 5f, 19f); cubicTo(8f, 16f, 6f, 14f, 8f, 15f); cubicTo(10f, 17f, 7f, 23f, 11f, 21f) }
                canvas.path { moveTo(19f, 13f); cubicTo(23f, 14f, 22f, 21f, 19f, 19f); cubicTo(16f, 16f, 18f, 14f, 16f, 15f); cubicTo(14f, 17f, 17f, 23f, 13f, 21f) }
            }
            Kind.SMILE -> {
                canvas.drawCircle(12f, 12f, 9f, paint); canvas.drawCircle(8.5f, 9.5f, 0.35f, paint); canvas.drawCircle(15.5f, 9.5f, 0.35f, paint)
                canvas.path { moveTo(8f, 14f); quadTo(12f, 18f, 16f, 14f) }
            }
            Kind.CLIPBOARD -> { canvas.drawRoundRect(RectF(5f, 5f, 19f, 22f), 2f, 2f, paint); canvas.drawRoundRect(RectF(8f, 2f, 16f, 6f), 1.5f, 1.5f, paint) }
            Kind.MIC -> {
                canvas.drawRoundRect(RectF(8f, 2f, 16f, 15f), 4f, 4f, paint)
                canvas.path { moveTo(5f, 11f); lineTo(5f, 12f); cubicTo(5f, 22f, 19f, 22f, 19f, 12f); lineTo(19f, 11f) }
                canvas.drawLine(12f, 19f, 12f, 22f, paint); canvas.drawLine(8f, 22f, 16f, 22f, paint)
            }
            Kind.KEYBOARD -> {
                canvas.drawRoundRect(RectF(2f, 5f, 22f, 20f), 2f, 2f, paint)
                // Each key is a line only 0.3 units long, which the round cap turns into a dot.
                // Two rows of four give eight dots above the space-bar line.
                listOf(9f, 12f).forEach { y -> listOf(6f, 10f, 14f, 18f).forEach { x -> canvas.drawLine(x, y, x + .3f, y, paint) } }
                canvas.drawLine(7f, 16f, 17f, 16f, paint)
            }
            // Switches the shared paint to fill for a 3-by-3 grid of 4-unit squares spaced 7 units
            // apart (column 2 spans x 17 to 21), then switches back to stroke, which all other
            // kinds rely on.
            Kind.NINE_KEY -> { paint.style = Paint.Style.FILL; for (r in 0..2) for (col in 0..2) canvas.drawRoundRect(RectF(3f + col * 7, 3f + r * 7, 7f + col * 7, 7f + r * 7), .8f, .8f, paint); paint.style = Paint.Style.STROKE }
            Kind.DELETE -> {
                canvas.path { moveTo(9f, 5f); lineTo(21f, 5f); lineTo(21f, 19f); lineTo(9f, 19f); lineTo(2f, 12f); close() }
                canvas.drawLine(11f, 9f, 17f, 15f, paint); canvas.drawLine(17f, 9f, 11f, 15f, paint)
            }
            // One closed outline forms the arrowhead and stem. Caps lock below reuses this shape
            // shifted up, with a bar underneath.
            Kind.SHIFT -> canvas.path { moveTo(4f, 12f); lineTo(12f, 4f); lineTo(20f, 12f); lineTo(15f, 12f); lineTo(15f, 21f); lineTo(9f, 21f); lineTo(9f, 12f); close() }
            Kind.CAPS_LOCK -> {
                canvas.path { moveTo(4f, 10f); lineTo(12f, 2f); lineTo(20f, 10f); lineTo(15f, 10f); lineTo(15f, 17f); lineTo(9f, 17f); lineTo(9f, 10f); close() }
                canvas.drawLine(7f, 22f, 17f, 22f, paint)
            }
            Kind.GLOBE -> { canvas.drawCircle(12f, 12f, 9f, paint); canvas.drawOval(RectF(8f, 3f, 16f, 21f), paint); canvas.drawLine(3f, 12f, 21f, 12f, paint) }
            Kind.DOWN -> canvas.path { moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f) }
            Kind.UP -> canvas.path { moveTo(6f, 15f); lineTo(12f, 9f); lineTo(18f, 15f) }
            Kind.BACK -> canvas.path { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
            Kind.FORWARD -> canvas.path { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
            Kind.CLOSE -> { canvas.drawLine(6f, 6f, 18f, 18f, paint); canvas.drawLine(18f, 6f, 6f, 18f, paint) }
            Kind.EXPAND -> {
                // Each corner is an L-shaped bracket plus a diagonal running from its corner
                // toward the center.
                canvas.path { moveTo(14f, 4f); lineTo(20f, 4f); lineTo(20f, 10f) }; canvas.drawLine(20f, 4f, 13f, 11f, paint)
                canvas.path { moveTo(10f, 20f); lineTo(4f, 20f); lineTo(4f, 14f) }; canvas.drawLine(4f, 20f, 11f, 13f, paint)
            }
            Kind.IMAGE -> { canvas.drawRoundRect(RectF(3f, 4f, 21f, 20f), 2f, 2f, paint); canvas.drawCircle(8.5f, 9.5f, 1.5f, paint); canvas.path { moveTo(21f, 16f); lineTo(16f, 11f); lineTo(5f, 20f) } }
            Kind.PERSON -> { canvas.drawCircle(12f, 8f, 4f, paint); canvas.path { moveTo(4f, 21f); cubicTo(5f, 16.5f, 8f, 14.5f, 12f, 14.5f); cubicTo(16f, 14.5f, 19f, 16.5f, 20f, 21f) } }
        }
        canvas.restoreToCount(saveCount)
    }

    /** Builds a path with [block] and strokes it with this icon's paint. */
    private fun Canvas.path(block: Path.() -> Unit) { drawPath(Path().apply(block), paint) }

    /**
     * Reports the constructor size for both dimensions whatever the kind. The drawn scale comes
     * from the bounds instead.
     */
    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size
    /**
     * Changes the shared paint and asks the host to redraw so the new alpha shows.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Reported as translucent because the strokes leave most pixels in the bounds transparent.
     */
    @Deprecated("Drawable compatibility") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
