package dev.octopus.ime.extension.api

/**
 * Every property is non-null; ImageRef adds product identity on top.
 */
interface ImageSource {
  val docId: String

  val thumbnailUrl: String

  val originUrl: String
}
