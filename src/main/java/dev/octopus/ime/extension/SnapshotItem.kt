/*
 * Holds one snapshot item's id, optional text, images and URLs.
 */
package dev.octopus.ime.extension

internal class SnapshotItem(val id: String, val text: String?, val images: List<SnapshotImage>,
    val urls: Set<String> = emptySet())
