package dev.octopus.ime.ui

class LookupPhotoSelection {
    data class Key(val productId: String, val imageIndex: Int)
    /**
     * A linked set keeps the selection order and rejects duplicates.
     */
    private val values = linkedSetOf<Key>()
    val items: List<Key> get() = values.toList()

    // Returns false when adding would exceed the limit of nine selected photos.
    fun toggle(key: Key): Boolean {
        /**
         * Removal always succeeds, even when nine photos are already selected.
         */
        if (values.remove(key)) return true
        if (values.size >= 9) return false
        values.add(key)
        return true
    }

    fun clear() = values.clear()
    fun retain(valid: Set<Key>) { values.retainAll(valid) }
}
