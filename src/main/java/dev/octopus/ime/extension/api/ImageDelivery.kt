/*
 * Lists the four ways shareImages can deliver images.
 */
package dev.octopus.ime.extension.api

enum class ImageDelivery {
  DIRECT,
  COPY,
  PASTE,
  SHARE,
}
