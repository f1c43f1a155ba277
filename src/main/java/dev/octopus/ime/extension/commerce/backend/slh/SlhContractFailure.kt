/*
 * A contract failure carrying a status code, which is also its exception message.
 */
package dev.octopus.ime.extension.commerce.backend.slh

class SlhContractFailure(val code: String) : Exception(code) {
    override fun toString(): String = "SlhContractFailure($code)"
}
