package dev.octopus.ime.ui

import android.widget.Button
import kotlin.jvm.internal.Ref

/** Selects the syllable at [index] only while the key still belongs to the current render. */
internal class NineSideSyllableTap(private val key: Ref.ObjectRef<Button>, private val keyboardView: KeyboardView, private val index: Int, private val generation: Long, private val revision: Long, private val epoch: Long) : () -> Unit {
    override fun invoke() {
        // Keys from an earlier render are ignored, so an index never selects from a newer syllable
        // list.
        if (renderNineSideLive(epoch, keyboardView, generation, revision, key.element)) keyboardView.listener.onSyllable(index, generation, revision)
    }
}
