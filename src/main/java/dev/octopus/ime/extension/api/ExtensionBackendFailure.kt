/*
 * Carries a failure status string, which is also the exception message.
 */
package dev.octopus.ime.extension.api

class ExtensionBackendFailure(val status: String) : Exception(status)
