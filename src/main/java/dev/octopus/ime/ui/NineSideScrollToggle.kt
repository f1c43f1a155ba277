package dev.octopus.ime.ui

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

/** Tapping the header scrolls the item column back to the top, or to its end when it is
 *  already at the top, while the header still belongs to the current render. */
internal class NineSideScrollToggle(private val header: Ref.ObjectRef<Button>, private val viewport: ScrollView, private val items: LinearLayout, private val epoch: Long, private val keyboardView: KeyboardView, private val generation: Long, private val revision: Long) : () -> Unit {
    override fun invoke() {
        if (!renderNineSideLive(epoch, keyboardView, generation, revision, header.element)) return
        // Any offset above zero returns to the top. At the top, smoothScrollTo clamps items.height
        // to the last reachable offset.
        viewport.smoothScrollTo(0, if (viewport.scrollY > 0) 0 else items.height)
    }
}
