/*
 * Extends ImageSource with a product id and the image's index.
 */
package dev.octopus.ime.extension.api

interface ImageRef : ImageSource {
  val productId: String

  val imageIndex: Int
}
