/*
 * Reads the account state from this app's account provider through ContentResolver.call and keeps
 * the last epoch in a process-wide cache. load, epoch, scheme and capture store what they read,
 * and invalidate() clears it. Each reader snapshots a generation counter before its provider call.
 * It stores its result only if no invalidate() ran since, so a slow read cannot bring back an
 * epoch that was already dropped.
 */
package dev.octopus.ime.account

import android.content.Context
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

object AccountAccess {

    /**
     * Wrapper so that a cached null epoch, meaning no active account, differs from an empty cache.
     */
    private class Epoch(val value: String?)

    @Volatile private var cache: Epoch? = null
    @Volatile private var generation = 0L

    private fun readEpoch(context: Context): Epoch {
        val response = call(context, "epoch")
        return Epoch(if (response.getBoolean("active")) response.getString("epoch") else null)
    }

    private fun load(context: Context): Epoch? {
        val before = generation
        // Failures yield null and leave the cache as it is.
        return runCatching { readEpoch(context) }.getOrNull()?.also { publish(before, it) }
    }

    // Served from the cache until invalidate() drops it.
    fun epochCached(context: Context): String? = (cache ?: load(context))?.value

    fun refresh(context: Context): String? = load(context)?.value

    @Synchronized fun invalidate() {
        generation += 1
        cache = null
    }

    @Synchronized private fun publish(before: Long, value: Epoch) {
        // Example: load snapshots generation 3, invalidate() raises it to 4, and this check then
        // drops the older result.
        if (generation == before) cache = value
    }

    /**
     * Also raises the generation, so a load() from the same snapshot that finishes later cannot
     * overwrite this value.
     */
    @Synchronized private fun prime(before: Long, value: Epoch) {
        if (generation != before) return
        // No invalidation since `before`: publish the value and start a new generation.
        generation += 1
        cache = value
    }

    fun currentCached(context: Context, epoch: String): Boolean = epochCached(context) == epoch

    fun uri(context: Context): Uri =
        Uri.parse("content://${context.packageName}.octopus.account")

    /**
     * The expectedEpoch extra is what the provider's complete method checks; a null reply becomes
     * an exception that the runCatching callers turn into null.
     */
    fun call(
        context: Context,
        method: String,
        arg: String? = null,
        expectedEpoch: String? = null,
    ): Bundle = context.contentResolver.call(
        uri(context),
        method,
        arg,
        expectedEpoch?.let { Bundle().apply { putString("expectedEpoch", it) } },
    ) ?: throw IllegalArgumentException("ACCOUNT_UNAVAILABLE")

    fun epoch(context: Context): String? = runCatching {
        val before = generation
        val response = call(context, "epoch")
        val value = if (response.getBoolean("active")) response.getString("epoch") else null
        prime(before, Epoch(value))
        value
    }.getOrNull()

    fun scheme(context: Context): String? = runCatching {
        val before = generation
        val response = call(context, "epoch")
        val value = if (response.getBoolean("active")) response.getString("epoch") else null
        prime(before, Epoch(value))
        if (response.getBoolean("active")) response.getString("scheme") else null
    }.getOrNull()

    fun current(context: Context, epoch: String): Boolean = epoch(context) == epoch

    /**
     * A missing required field makes requireNotNull throw, so capture returns null and leaves the
     * cache alone.
     */
    fun capture(context: Context): AccountLease? = runCatching {
        val before = generation
        val response = call(context, "read")
        if (!response.getBoolean("active")) {
            prime(before, Epoch(null))
            return@runCatching null
        }
        val epoch = requireNotNull(response.getString("epoch"))
        val scope = JSONObject(response.getString("scope") ?: "{}")
        val credential = AccountCredential(
            session = requireNotNull(response.getString("sessionId")),
            phone = requireNotNull(response.getString("phoneSn")),
            server = requireNotNull(response.getString("serverUrl")),
            staff = requireNotNull(response.getString("staffId")),
            scheme = response.getString("scheme") ?: "workphone",
            scope = scope
                .keys()
                .asSequence()
                .associateWith(scope::getString),
        )
        AccountLease(epoch, credential).also {
            prime(before, Epoch(it.epoch))
        }
    }.getOrNull()
}
