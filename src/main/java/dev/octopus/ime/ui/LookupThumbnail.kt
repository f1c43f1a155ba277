/*
 * Shows one product thumbnail with a status label overlaid, loading the bitmap on attach and
 * clearing it on detach. The current callback gates each step, and while it returns false the
 * picture stays empty. request works as a generation counter: attach and detach both increment it,
 * and a loader callback whose captured id no longer matches is discarded. The cache is checked
 * before the loader, and successful loads are stored back into it.
 */
package dev.octopus.ime.ui

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import dev.octopus.ime.extension.api.ImageSource

internal class LookupThumbnail(
    context: Context,
    private val image: ImageSource?,
    private val cache: LookupThumbnailCache? = null,
    private val loader: LookupImageLoader = LookupImageLoader.None,
    imageScale: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER,
    private val failed: (() -> Unit)? = null,
    /** 为 false 时清空图片且不加载。 */
    private val current: () -> Boolean,
) : FrameLayout(context) {
    val picture = ImageView(context).apply { scaleType = imageScale }
    /**
     * The night-mode bits are read once at construction, so colours do not follow a later theme
     * change.
     */
    private val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    val status = TextView(context).apply { text = "暂无图片"; gravity = Gravity.CENTER; textSize = 11f; setTextColor(if (dark) 0xFFAAB3BB.toInt() else 0xFF515B65.toInt()) }
    private var cancel: (() -> Unit)? = null
    private var request = 0L

    init {
        addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setBackgroundColor(if (dark) 0xFF33383E.toInt() else 0xFFDEE2E5.toInt())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!current()) { picture.setImageDrawable(null); return }
        // thumbnailUrl is preferred, and originUrl is used only if the thumbnail is null or
        // rejected by LookupImagePolicy.accepts. A demo (mock) picture goes to the loader, which
        // draws it in demo mode. With neither, the label keeps "暂无图片".
        val url = listOfNotNull(image?.thumbnailUrl, image?.originUrl)
            .firstOrNull { LookupImagePolicy.accepts(it) || CommerceMockImages.isMock(it) } ?: return
        // Incrementing here invalidates any callback still pending from an earlier attach, even
        // when the cache then answers.
        val id = ++request
        // On a cache hit the loader is never called. If current turns false before display, the
        // hit is ignored.
        cache?.get(url)?.let { if (current()) { picture.setImageBitmap(it); status.visibility = View.GONE }; return }
        if (!current()) return
        status.visibility = View.VISIBLE; status.text = "加载中…"
        cancel = loader.load(url) { bitmap ->
            if (id != request || !isAttachedToWindow || !current()) { bitmap?.recycle(); return@load }
            // The failure text is also set on success, but the label is hidden then. failed fires
            // only for a null bitmap.
            bitmap?.let { cache?.put(url, it) }; picture.setImageBitmap(bitmap); status.visibility = if (bitmap == null) View.VISIBLE else View.GONE; status.text = "加载失败"
            if (bitmap == null) failed?.invoke()
        }
    }

    /**
     * request is bumped before cancel, so a callback arriving during or after cancellation sees a
     * mismatched id.
     */
    override fun onDetachedFromWindow() { request++; cancel?.invoke(); cancel = null; picture.setImageDrawable(null); super.onDetachedFromWindow() }
}
