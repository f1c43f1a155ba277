/*
 * Serves the account slot kept in AccountVault only to callers under this app's UID, and only
 * through call(); the other provider entry points return null or throw. Each method reads or
 * replaces the vault state and reduces it to epoch, active flag and scheme. It returns these in a
 * Bundle and adds credential fields only for read. A cached copy of the reduced state answers
 * epoch requests, and every vault write passes notifyChange(), which drops this cache and the
 * AccountAccess one.
 */
package dev.octopus.ime.account

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import org.json.JSONObject

class AccountProvider : ContentProvider() {

    private class Visible(val epoch: String, val active: Boolean, val scheme: String?)

    private class Reply(
        val epoch: String,
        val active: Boolean,
        val scheme: String?,
        val account: AccountCredential?,
    )

    private lateinit var vault: AccountVault
    /**
     * Last reduced state; current() fills it only when an account is present, while the write
     * methods store whatever state they produced.
     */
    private var cached: Visible? = null

    override fun onCreate(): Boolean {
        vault = AccountVault(requireNotNull(context))
        return true
    }

    private fun visible(state: AccountVault.State): Visible = Visible(
        state.epoch,
        state.account != null,
        state.account?.scheme,
    )

    private fun reply(value: Visible, account: AccountCredential? = null): Reply =
        Reply(value.epoch, value.active, value.scheme, account)

    /**
     * With no cache and no account, each epoch request reads the vault again.
     */
    private fun current(): Visible = cached ?: vault.read().let {
        visible(it).also { value ->
            // Cache the identity only when an account is present.
            if (it.account != null) cached = value
        }
    }

    /**
     * Synchronized so the read-compare-replace steps in complete and invalidate cannot interleave
     * with other calls on this provider.
     */
    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        if (Binder.getCallingUid() != Process.myUid()) throw IllegalStateException("ACCOUNT_ACCESS_DENIED")
        var accepted = true
        val result = when (method) {
            "read" -> {
                val state = vault.read()
                reply(visible(state), state.account)
                    .also { value -> if (state.account != null) cached = visible(state) }
            }
            "set" -> {
                val value = visible(vault.replaceEncoded(arg.orEmpty()) { notifyChange() })
                cached = value
                reply(value)
            }
            "complete" -> {
                val expected = extras?.getString("expectedEpoch")
                // The expected epoch must be exactly 36 characters of lowercase hex digits or
                // hyphens; missing extras also fail here, before the vault is read.
                val validExpected = expected?.matches(Regex("[a-f0-9-]{36}")) == true
                if (!validExpected) throw IllegalArgumentException("ACCOUNT_SOURCE_INVALID")
                val state = vault.read()
                if (state.epoch == expected) {
                    val value = visible(vault.replaceEncoded(arg.orEmpty()) { notifyChange() })
                    cached = value
                    reply(value)
                } else {
                    // The expected epoch is stale: leave the slot untouched and
                    // report the current identity as not accepted.
                    accepted = false
                    val value = visible(state).also { cached = it }
                    reply(value)
                }
            }
            "clear" -> {
                val value = visible(vault.replace(null) { notifyChange() })
                cached = value
                reply(value)
            }
            "invalidate" -> {
                val current = vault.read()
                // Clears the slot only when arg names the current epoch, so an invalidation aimed
                // at an older epoch leaves a newer account in place.
                val value = if (current.epoch == arg) {
                    visible(vault.replace(null) { notifyChange() })
                } else visible(current)
                cached = value
                reply(value)
            }
            "epoch" -> reply(current())
            else -> throw IllegalArgumentException("ACCOUNT_METHOD_INVALID")
        }
        // accepted stays true for every method except a stale complete.
        return Bundle().apply {
            putBoolean("accepted", accepted)
            putString("epoch", result.epoch)
            putBoolean("active", result.active)
            // The scheme travels under its own key for every method, and AccountAccess.capture
            // reads the credential scheme from that key.
            result.scheme?.let { putString("scheme", it) }
            if (method == "read") result.account?.let { credential ->
                putString("sessionId", credential.session)
                putString("phoneSn", credential.phone)
                putString("serverUrl", credential.server)
                putString("staffId", credential.staff)
                // Scope is sent as a JSON object string, which capture parses back into a map.
                putString("scope", JSONObject(credential.scope).toString())
            }
        }
    }

    /**
     * Clears this provider's cache and the AccountAccess cache before notifying observers, so
     * neither cache keeps serving the replaced epoch.
     */
    private fun notifyChange() {
        cached = null
        AccountAccess.invalidate()
        try { requireNotNull(context).contentResolver.notifyChange(AccountAccess.uri(requireNotNull(context)), null) }
        catch (_: RuntimeException) { /* notification failures are ignored */ }
    }

    // Account data is readable only through call().
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()
}
