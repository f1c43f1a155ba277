package dev.octopus.ime.account

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * The one stored account, kept in a private file under noBackupFilesDir. Every write, a clear
 * included, takes a new random epoch, so holders of an older epoch see the change.
 */
class AccountVault(private val context: Context) {
    class State(val epoch: String, val account: AccountCredential?)

    private val file = File(context.noBackupFilesDir, "octopus/account/account.json")

    /** A missing file is initialised as an empty slot with a fresh epoch. */
    fun read(): State = if (file.exists()) decode(JSONObject(file.readText())) else write(null)

    /** Decodes the account JSON that setAccount or completeAccountAuthorization hand in, then stores it. */
    fun replaceEncoded(encoded: String, onChanged: () -> Unit): State = replace(credential(encoded), onChanged)

    fun replace(account: AccountCredential?, onChanged: () -> Unit): State = write(account).also { onChanged() }

    private fun write(account: AccountCredential?): State {
        val state = State(UUID.randomUUID().toString(), account)
        val json = JSONObject().put("epoch", state.epoch)
        account?.let {
            json.put("account", JSONObject().put("scheme", it.scheme).put("session", it.session).put("phone", it.phone)
                .put("server", it.server).put("staff", it.staff).put("scope", JSONObject(it.scope)))
        }
        file.parentFile?.mkdirs()
        // Written beside the file and renamed over it, so a reader never sees half a record.
        val temp = File(file.path + ".tmp")
        temp.writeText(json.toString())
        check(temp.renameTo(file)) { "ACCOUNT_SAVE_FAILED" }
        return state
    }

    private fun decode(json: JSONObject) = State(json.getString("epoch"), json.optJSONObject("account")?.let {
        val scope = it.getJSONObject("scope")
        AccountCredential(it.getString("session"), it.getString("phone"), it.getString("server"), it.getString("staff"),
            it.getString("scheme"), scope.keys().asSequence().associateWith(scope::getString))
    })

    private fun credential(encoded: String): AccountCredential {
        val raw = try { JSONObject(encoded) } catch (_: JSONException) { throw IllegalArgumentException("ACCOUNT_INVALID") }
        return when (raw.opt("scheme") ?: AccountSchemes.WORKPHONE) {
            AccountSchemes.SLH -> AccountSchemes.slh(raw, issuers())
            AccountSchemes.WORKPHONE -> {
                // The same four fields AccountAccess reads back; nothing else may come along.
                require(WORKPHONE_KEYS.containsAll(raw.keys().asSequence().toList())) { "ACCOUNT_INVALID" }
                AccountCredential(text(raw, "sessionId"), text(raw, "phoneSn"), text(raw, "serverUrl"), text(raw, "staffId"))
            }
            else -> throw IllegalArgumentException("ACCOUNT_SCHEME_UNSUPPORTED")
        }
    }

    private fun text(raw: JSONObject, key: String): String = (raw.opt(key) as? String)
        ?.takeIf { it.isNotBlank() && it.length <= 8192 && it.none(Char::isISOControl) }
        ?: throw IllegalArgumentException("ACCOUNT_INVALID")

    /** SLH issuers the app trusts: meta-data dev.octopus.ime.SLH_ISSUER.<issuer> holds its server URL. */
    private fun issuers(): Map<String, String> {
        val data = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            ?: return emptyMap()
        return data.keySet().filter { it.startsWith(ISSUER) }.associate { it.removePrefix(ISSUER) to data.getString(it).orEmpty() }
    }

    private companion object {
        const val ISSUER = "dev.octopus.ime.SLH_ISSUER."
        val WORKPHONE_KEYS = setOf("scheme", "sessionId", "phoneSn", "serverUrl", "staffId")
    }
}
