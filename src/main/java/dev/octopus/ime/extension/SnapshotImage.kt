package dev.octopus.ime.extension

/** Image fields of a snapshot item. */
internal class SnapshotImage(val docId: String?, val thumbnailUrl: String?, val originUrl: String?)
