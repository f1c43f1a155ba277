package dev.octopus.ime.ui

import android.widget.Button
import kotlin.jvm.internal.Ref

/** Picks the option at [index] and closes the panel, but only while the key still belongs to the current picker render. */
internal class SyllableOptionTap(private val key: Ref.ObjectRef<Button>, private val keyboardView: KeyboardView, private val index: Int, private val generation: Long, private val revision: Long, private val epoch: Long, private val available: Int) : () -> Unit { override fun invoke() { if (drawSyllablePickerLive(keyboardView, epoch, generation, revision, available, key.element)) { keyboardView.dismissPanel(); keyboardView.listener.onSyllable(index, generation, revision) } } }
