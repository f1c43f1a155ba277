package dev.octopus.ime.service

import android.inputmethodservice.InputMethodService
import android.os.IBinder
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import dev.octopus.ime.engine.ConfigurationRebindPermit
import dev.octopus.ime.engine.ConfigurationRetry
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.extension.ExtensionRuntime
import dev.octopus.ime.ui.KeyboardView

class OctopusInputMethodService :
    InputMethodService(),
    KeyboardView.Listener {
    /**
     * Editor state captured for a configuration resume: the permit, the editor
     * and connection it targets, and the generations and bindings involved.
     */
    private data class ConfigurationResume(
        val permit: ConfigurationRebindPermit,
        var info: EditorInfo,
        var connection: InputConnection,
        val oldGeneration: Long,
        val clientToken: IBinder?,
        val clientUid: Int,
        val clientPid: Int,
        val value: EngineSnapshot,
        val position: EditorWriteSession.RebindState,
        val language: Boolean,
        val layout: String,
        var newGeneration: Long = 0L,
        var fallbackNativeGeneration: Long? = null,
        var adoptedBindingSerial: Long = 0L,
        var applying: Boolean = false,
        var readinessRetry: ConfigurationRetry? = null,
        val kind: String = "configuration",
        val startedUptime: Long = SystemClock.uptimeMillis(),
    )

    /** Editor target captured for an extension, with its selection range. */
    private class ExtensionTarget(
        val id: String,
        val permissionEpoch: Long,
        val info: EditorInfo,
        val connection: InputConnection,
        val serial: Long,
        val start: Int,
        val end: Int,
        val language: Boolean,
        val policy: ConfigurationRebindPermit.EditorPolicy?,
        val accountEpoch: String? = null,
    ) {
        var runtime: ExtensionRuntime? = null
    }

    /**
     * Pads its content away from the parts of navigation bars, caption bars and
     * display cutouts that overlap the frame on screen.
     */
    private inner class SafeInputFrame(
        input: View,
    ) : FrameLayout(this@OctopusInputMethodService) {
        private var lastInsets: WindowInsets? = null

        init {
            addView(input, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        private fun applySafeArea() {
            // Screen position and size are meaningless until the frame is attached and laid out.
            if (!isAttachedToWindow || width <= 0 || height <= 0) return
            // rootWindowInsets is null while detached or before the first dispatch, so fall back
            // to the insets last delivered to onApplyWindowInsets.
            val insets = rootWindowInsets ?: lastInsets ?: return
            val safe =
                insets.getInsets(
                    WindowInsets.Type.navigationBars() or WindowInsets.Type.captionBar() or WindowInsets.Type.displayCutout(),
                )
            val bounds = getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
            val origin = IntArray(2).also(::getLocationOnScreen)
            // Pad only by how far each inset actually reaches into this frame.
            val left = (bounds.left + safe.left - origin[0]).coerceIn(0, safe.left)
            val right =
                (origin[0] + width - bounds.right + safe.right).coerceIn(0, safe.right)
            // For example, with a 63px navigation bar, a frame ending at the screen's bottom edge
            // gets 63px, and one ending 40px above it gets 23px.
            val bottom =
                (origin[1] + height - bounds.bottom + safe.bottom).coerceIn(0, safe.bottom)
            // setPadding requests a layout, and onLayout calls back here, so only repeat it when a
            // value actually changed.
            if (paddingLeft != left || paddingRight != right || paddingBottom != bottom) {
                setPadding(left, 0, right, bottom)
            }
        }

        override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
            lastInsets = insets
            // Deferred so the size and screen position read in applySafeArea reflect the layout
            // that follows these insets.
            post(::applySafeArea)
            return super.onApplyWindowInsets(insets)
        }

        override fun onLayout(
            changed: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
        ) {
            super.onLayout(changed, left, top, right, bottom)
            applySafeArea()
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Ask for a fresh inset dispatch, since lastInsets may come from an earlier window.
            requestApplyInsets()
            post(::applySafeArea)
        }
    }

    private var snapshot: EngineSnapshot? = null

    override fun onHide() {
        discardConfigurationResume()
        rememberHiddenLanguage()
        if (!pauseHiddenComposition()) finishEditor()
        requestHideSelf(0)
    }

    /**
     * The input view is never shown in fullscreen mode, even where the platform would choose it.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false
}
