/*
 * Pairs a credential with the epoch it was read under and hides both in toString.
 */
package dev.octopus.ime.account

class AccountLease(val epoch: String, val credential: AccountCredential) {

    override fun toString(): String = "AccountLease(REDACTED)"
}
