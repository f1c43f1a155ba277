package dev.octopus.ime.extension.api

/**
 * Every property may be null; ImageRef adds product identity on top.
 */
interface ImageSource {
  val docId: String?

  val thumbnailUrl: String?

  val originUrl: String?
}
