package dev.octopus.ime.ui

/** An extension entry with its measured toolbar width; the overflow panel keeps the list it was built from. */
class ExtensionInput(val entry: KeyboardView.ExtensionEntry, val width: Int)
