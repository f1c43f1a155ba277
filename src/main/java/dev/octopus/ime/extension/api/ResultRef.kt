/*
 * Marker type for results that declares no members.
 */
package dev.octopus.ime.extension.api

interface ResultRef
