package dev.octopus.ime.ui

import android.widget.Button
import dev.octopus.ime.engine.FixedSyllable
import kotlin.jvm.internal.Ref

/** Cancels the fixed syllable only while the key still belongs to the current render. */
internal class NineSideCancelSyllable(private val key: Ref.ObjectRef<Button>, private val keyboardView: KeyboardView, private val pin: FixedSyllable, private val generation: Long, private val revision: Long, private val epoch: Long) : () -> Unit {
    override fun invoke() {
        // A tap from a key of an older render (different epoch, generation or revision) does
        // nothing.
        if (renderNineSideLive(epoch, keyboardView, generation, revision, key.element)) keyboardView.listener.onCancelSyllable(pin.id, generation, revision)
    }
}
