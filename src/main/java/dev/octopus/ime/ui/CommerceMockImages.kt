/*
 * Builds and recognises placeholder image URLs under a fixed prefix and turns them into in-memory
 * garment drawables. A URL carries a product code and shot number, or is a single failure marker.
 * drawable parses it back, looks up the product's fill and returns a Garment. The Garment paints a
 * background, then a shirt outline filled with a solid colour or stripes.
 */
package dev.octopus.ime.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** 纯内存占位图。 */
object CommerceMockImages {
    private const val PREFIX = "mock://garment/"
    private const val FAILED = "${PREFIX}failed"

    fun isMock(url: String?): Boolean = url?.startsWith(PREFIX) == true

    fun url(code: String, shot: Int, failed: Boolean): String =
        if (failed) FAILED else "$PREFIX$code/$shot"

    fun drawable(url: String): Drawable? {
        // Non-mock URLs and the failure marker yield null instead of a drawable.
        if (!isMock(url) || url == FAILED) return null
        val parts = url.removePrefix(PREFIX).split('/')
        // A missing or non-numeric shot becomes 0, so "abc/2" gives shot 2 and "abc" gives 0.
        return Garment(CommerceMockData.product(parts[0]).fill, parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    private class Garment(private val fill: Int, private val shot: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /** The alpha set on the drawable; each opaque colour below is drawn with it. */
        private var fade = 255
        /**
         * Vertices as x,y pairs in percent of the shirt box, joined in order and then closed.
         */
        private val outline = floatArrayOf(
            36f, 8f, 44f, 11f, 50f, 30f, 56f, 11f, 64f, 8f,
            84f, 18f, 96f, 60f, 83f, 65f, 74f, 38f, 74f, 92f,
            26f, 92f, 26f, 38f, 17f, 65f, 4f, 60f, 16f, 18f,
        )

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            paint.color = if (shot % 3 == 2) 0xFFD8D5CE.toInt() else 0xFFEDEAE4.toInt()
            paint.alpha = fade
            canvas.drawRect(bounds, paint)

            // 按 shot 切换衣服轮廓的缩放。
            val scale = when (shot % 3) { 1 -> 1.50f; 2 -> 0.86f; else -> 0.86f }
            val width = bounds.width() * scale
            // Height is four thirds of the width, and the box is centred in the bounds.
            val height = width * 4f / 3f
            val left = bounds.left + (bounds.width() - width) / 2f
            val top = bounds.exactCenterY() - height / 2f
            val shirt = Path()
            var index = 0
            while (index < outline.size) {
                val x = left + outline[index] * width / 100f
                val y = top + outline[index + 1] * height / 100f
                if (index == 0) shirt.moveTo(x, y) else shirt.lineTo(x, y)
                index += 2
            }
            shirt.close()
            val checkpoint = canvas.save()
            // Clipping to both the bounds and the outline keeps fill and stripes inside the shirt;
            // restoreToCount later removes the clip.
            canvas.clipRect(bounds); canvas.clipPath(shirt)
            if (fill == CommerceMockData.STRIPE) {
                paint.color = 0xFFF1EEE6.toInt(); paint.alpha = fade
                canvas.drawRect(left, top, left + width, top + height, paint)
                // 浅底上画深色横条纹。
                paint.color = 0xFF2B2F36.toInt(); paint.alpha = fade
                var stripe = top
                while (stripe < top + height) {
                    canvas.drawRect(left, stripe, left + width, stripe + height * 0.03f, paint)
                    // Each 8% step draws a 3%-high bar.
                    stripe += height * 0.08f
                }
            } else {
                paint.color = fill; paint.alpha = fade; canvas.drawPath(shirt, paint)
            }
            canvas.restoreToCount(checkpoint)
        }
        /**
         * Stored apart from the paint because every paint.color assignment in draw also overwrites
         * the paint's alpha.
         */
        override fun setAlpha(alpha: Int) { fade = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Deprecated("Drawable compatibility")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }
}
