/*
 * A vertical panel that shows lookup images one at a time and fetches each only when asked,
 * through a LookupImageLoader. The previous and next buttons move index and call load. load
 * cancels any pending request, bumps epoch, clears the picture, picks a URL and registers a
 * callback. That callback is applied only while its epoch still matches and live() holds;
 * otherwise its bitmap is recycled. close() also runs on detach; it bumps epoch, cancels the
 * request and disables the controls, and after it live() stays false.
 */
package dev.octopus.ime.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * current is called again on every live() check, so once it returns false, taps are ignored and
 * late results are dropped.
 */
class LookupImageGallery(
    context: Context,
    private val images: List<LookupPanel.Image>,
    private val complete: Boolean,
    private val loader: LookupImageLoader = LookupImageLoader.None,
    private val current: () -> Boolean,
) : LinearLayout(context) {
    private val status = TextView(context)
    internal val picture = ImageView(context).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }
    internal val loadButton = Button(context)
    private val previous = Button(context)
    private val next = Button(context)
    private var index = 0
    private var closed = false
    /**
     * Request counter: each load and each close increments it, so any callback that captured an
     * older value is discarded.
     */
    internal var epoch = 0L
    /**
     * Canceller returned by the loader for the pending request; it is invoked before the next load
     * and on close.
     */
    private var cancel: (() -> Unit)? = null
    /**
     * Bitmap currently shown, or null after clearing or after a failed load.
     */
    internal var displayed: Bitmap? = null

    init {
        orientation = VERTICAL
        addView(TextView(context).apply {
            text = "款式图片（仅查看）"
            textSize = 15f
        })
        addView(status)
        addView(
            picture,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                (160f * resources.displayMetrics.density).toInt(),
            ),
        )
        loadButton.text = "查看图片"
        loadButton.minimumHeight = (48f * loadButton.resources.displayMetrics.density).toInt()
        loadButton.setOnClickListener { load() }
        addView(loadButton)
        addView(LinearLayout(context).apply {
            gravity = android.view.Gravity.CENTER
            previous.text = "上一张"
            next.text = "下一张"
            previous.setOnClickListener {
                // Because of the guards, index stays within 0..images.size - 1.
                if (index > 0 && live()) {
                    index--
                    load()
                }
            }
            next.setOnClickListener {
                if (index + 1 < images.size && live()) {
                    index++
                    load()
                }
            }
            addView(previous, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(next, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        })
        refresh("点击查看图片，不会发到聊天")
    }

    /**
     * current() is evaluated last, so it only runs when the gallery is open, attached and shown.
     */
    internal fun live() = !closed && isAttachedToWindow && isShown && current()

    internal fun refresh(message: String) {
        // With no images the caller's message is not shown; otherwise the counter is one-based, so
        // index 0 of 3 reads 1/3.
        status.text = if (images.isEmpty()) {
            if (complete) "暂无图片" else "暂无可查看图片，图片信息未完整返回"
        } else {
            val completion = if (complete) "已返回完整图集" else "部分图片，图集未完整返回"
            "${index + 1}/${images.size} · $completion\n$message"
        }
        loadButton.visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
        val many = images.size >= 2
        previous.visibility = if (many) View.VISIBLE else View.GONE
        next.visibility = previous.visibility
        // refresh can re-enable loadButton, which is why load disables it again afterwards while a
        // request is pending.
        loadButton.isEnabled = images.isNotEmpty() && !closed
        previous.isEnabled = index > 0 && !closed
        next.isEnabled = index + 1 < images.size && !closed
        picture.contentDescription = "款式图片 ${index + 1}/${images.size}"
    }

    private fun clearImage() {
        picture.setImageDrawable(null)
        picture.visibility = View.GONE
        displayed = null
    }

    private fun load() {
        if (!live() || images.isEmpty()) return
        cancel?.invoke()
        cancel = null
        // Pre-increment, so the captured value equals epoch; for example, epoch 4 becomes request
        // 5, and a later load or close makes it 6, so result 5 is dropped.
        val requestEpoch = ++epoch
        // Cleared before the request so the previous picture never shows under the new index.
        clearImage()
        val image = images[index]
        val urls = listOfNotNull(image.thumbnailUrl, image.originUrl)
        // Prefers the thumbnail, then the origin URL, if one passes the policy. Otherwise only a
        // demo (mock) picture, which the loader draws in demo mode, is taken.
        val url = urls.firstOrNull(LookupImagePolicy::accepts) ?: urls.firstOrNull(CommerceMockImages::isMock)
        // No usable URL: no request is made, and the button offers a retry.
        if (url == null) {
            loadButton.text = "重试图片"
            refresh("图片地址暂不可用，库存和款号仍可查看")
            return
        }
        refresh("图片加载中…")
        // Must follow refresh, which would otherwise re-enable the button during the request.
        loadButton.isEnabled = false
        // LookupImageLoader.None invokes the callback before load returns, so the callback can run
        // inside this call, before cancel is assigned.
        cancel = loader.load(url) { bitmap ->
            // Results from superseded requests or a gone gallery are dropped and freed
            if (requestEpoch == epoch && live()) {
                displayed = bitmap
                picture.setImageBitmap(bitmap)
                picture.visibility = if (bitmap == null) View.GONE else View.VISIBLE
                loadButton.text = if (bitmap == null) "重试图片" else "重新加载图片"
                refresh(if (bitmap == null) "图片加载失败，库存和款号仍可查看" else "仅查看，不会发到聊天")
            } else {
                bitmap?.recycle()
            }
        }
    }

    fun close() {
        if (closed) return
        closed = true
        // Bumping epoch invalidates an in-flight callback even when the loader cannot actually
        // cancel it.
        epoch++
        cancel?.invoke()
        cancel = null
        clearImage()
        status.text = ""
        loadButton.isEnabled = false
        previous.isEnabled = false
        next.isEnabled = false
    }

    override fun onDetachedFromWindow() {
        // close runs before super, so a callback arriving afterwards already sees closed.
        close()
        super.onDetachedFromWindow()
    }
}
