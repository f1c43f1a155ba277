package dev.octopus.ime.extension

/** Action name for preparing the images declared by a result snapshot. */
internal const val PREPARE_IMAGES_ACTION = "prepareImages"
