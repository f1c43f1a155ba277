/*
 * Installs resource packs from bundled assets into a base directory and tracks which installed
 * pack to serve. Each pack lives in a directory named by the SHA-256 of its manifest. It is built
 * in a staging directory and checked against per-file hashes. A small state.json records the
 * prepared, healthy, previous, failed and rejected packs. prepare installs or reuses the bundled
 * pack, markHealthy confirms a pack once the engine has loaded it, and fallbackAfterEngineFailure
 * rejects a pack and switches to an earlier verified one, each inside locked.
 */
package dev.octopus.ime.resources

import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * asset returns the bytes of a bundled file by relative path: the manifest's file keys and
 * manifest.json itself.
 */
class ResourcePackStore(
    private val base: File,
    private val asset: (String) -> ByteArray
) {
    /**
     * identity is the hex SHA-256 of the pack's manifest.json and equals the part of the directory
     * name before any dash.
     */
    private data class Pack(val directory: File, val identity: String)

    /**
     * Most fields hold a pack directory name; failure holds an upper-case reason code and rejected
     * holds a manifest hash.
     */
    private data class State(
        val prepared: String? = null,
        val healthy: String? = null,
        val previous: String? = null,
        val failure: String? = null,
        val rejected: String? = null
    )

    /**
     * Always 64 lower-case hex characters, so results compare directly with manifest checksums and
     * directory-name prefixes.
     */
    private fun hash(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    // Serialises access within the process and, through a file lock, across processes.
    private fun <T> locked(action: () -> T): T {
        // processLock lives in the companion, so every instance in the process shares it, even
        // with different base directories.
        synchronized(processLock) {
        // The second isDirectory check accepts a directory created by someone else between the
        // first check and mkdirs.
        if (!base.isDirectory && !base.mkdirs() && !base.isDirectory) {
            throw IllegalStateException("RESOURCE_STORAGE_UNAVAILABLE")
        }
        return RandomAccessFile(File(base, "install.lock"), "rw").use { file ->
            file.channel.lock().use { action() }
        }
        }
    }

    /**
     * Returns the parsed manifest; a missing key throws a JSON exception, and failed checks throw
     * RESOURCE_INCOMPATIBLE or INVALID_RESOURCE_PATH.
     */
    private fun manifest(bytes: ByteArray): JSONObject {
        val value = JSONObject(bytes.toString(Charsets.UTF_8))
        // Versions must match fixed values exactly; any other value is rejected, not migrated.
        require(
            value.getInt("formatVersion") == 1 &&
                value.getString("engineVersion") == "1.17.0"
        ) { "RESOURCE_INCOMPATIBLE" }
        require(value.getString("schemaId") == "octopus_pinyin") { "RESOURCE_INCOMPATIBLE" }
        val schemas = value.getJSONArray("availableSchemas")
        val available = (0 until schemas.length()).map { schemas.getString(it) }
        require(available.containsAll(PROTECTED_SCHEMAS)) { "RESOURCE_INCOMPATIBLE" }
        val files = value.getJSONObject("files")
        require(files.length() > 0) { "RESOURCE_INCOMPATIBLE" }
        // Every protected schema must be both declared and shipped as a .schema.yaml file.
        PROTECTED_SCHEMAS.forEach {
            require(files.has("$it.schema.yaml")) { "RESOURCE_INCOMPATIBLE" }
        }
        // Keys such as 'a//b' or 'x/../y' fail, and the three reserved names are excluded so a
        // listed file cannot overwrite the store's own markers.
        files.keys().forEach { path ->
            require(
                path.isNotEmpty() &&
                    !path.startsWith("/") &&
                    !path.contains('\\') &&
                    path.split('/').all { component ->
                        component.isNotEmpty() && component != "." && component != ".."
                    } &&
                    path !in setOf("manifest.json", ".verified", ".healthy") &&
                    CHECKSUM.matches(files.getString(path))
            ) { "INVALID_RESOURCE_PATH" }
        }
        return value
    }

    private fun child(directory: File, name: String): File {
        val file = File(directory, name)
        // Appending the separator stops a sibling such as base-old from passing as inside base,
        // and canonical paths also catch symlinks that lead out.
        require(file.canonicalPath.startsWith("${directory.canonicalPath}${File.separator}")) {
            "INVALID_RESOURCE_PATH"
        }
        return file
    }

    /**
     * Any exception, from a missing file to a failed require, yields null, so callers treat
     * damaged packs as absent.
     */
    private fun pack(name: String?, verifyFiles: Boolean = true): Pack? = runCatching {
        if (name != null && name.matches(IDENTITY_DIRECTORY)) {
            val directory = child(base, name)
            val bytes = child(directory, "manifest.json").readBytes()
            val identity = hash(bytes)
            // Without a dash substringBefore returns the whole name, so plain and suffixed names
            // both compare their 64-hex prefix.
            require(
                name.substringBefore('-') == identity &&
                    child(directory, ".verified").readText() == identity
            )
            val value = manifest(bytes)
            // With verifyFiles false only the manifest and .verified marker are checked, not the
            // listed files.
            if (verifyFiles) value.getJSONObject("files").let { files ->
                files.keys().forEach { path ->
                    require(hash(child(directory, path).readBytes()) == files.getString(path))
                }
            }
            Pack(directory, identity)
        } else null
    }.getOrNull()

    private fun syncWrite(file: File, bytes: ByteArray) {
        // fd.sync pushes the bytes to storage before close, ahead of any rename that relies on
        // them.
        SentryFileOutputStream.Factory.create(FileOutputStream(file), file).use {
            it.write(bytes)
            it.fd.sync()
        }
    }

    // Writes to a new file first and keeps the old state as a backup until the swap succeeds.
    private fun State.persist() {
        // org.json drops a key whose value is null, which optionalString later reads back as null.
        val value = JSONObject()
            .put("formatVersion", 1)
            .put("validationRevision", VALIDATION_REVISION)
            .put("prepared", prepared)
            .put("healthy", healthy)
            .put("previous", previous)
            .put("failure", failure)
            .put("rejected", rejected)
        val file = File(base, "state.json")
        val candidate = File(base, "state.json.new")
        val backup = File(base, "state.json.bak")
        syncWrite(candidate, value.toString().toByteArray(Charsets.UTF_8))
        // A leftover backup means an interrupted swap; readState restores it first, so it is
        // normally gone here.
        check(!backup.exists()) { "RESOURCE_STORAGE_UNAVAILABLE" }
        if (file.exists()) check(file.renameTo(backup)) { "RESOURCE_STORAGE_UNAVAILABLE" }
        // If the candidate cannot take its place, the old state is moved back so state.json is not
        // left missing.
        if (!candidate.renameTo(file)) {
            if (backup.exists()) backup.renameTo(file)
            throw IllegalStateException("RESOURCE_INSTALL_FAILED")
        }
        if (backup.exists()) check(backup.delete()) { "RESOURCE_STORAGE_UNAVAILABLE" }
    }

    /**
     * optString gives an empty string for an absent key and the text null for a JSON null; both
     * map to Kotlin null.
     */
    private fun JSONObject.optionalString(name: String): String? =
        optString(name).takeIf { it.isNotEmpty() && it != "null" }

    private fun readState(): State {
        val file = File(base, "state.json")
        val backup = File(base, "state.json.bak")
        // A backup means persist stopped after moving the old state aside; it wins over any
        // state.json present.
        if (backup.isFile) {
            if (file.exists()) check(file.delete()) { "RESOURCE_STORAGE_UNAVAILABLE" }
            check(backup.renameTo(file)) { "RESOURCE_STORAGE_UNAVAILABLE" }
        }
        return runCatching {
            val value = JSONObject(file.readText())
            require(value.getInt("formatVersion") == 1)
            // rejected survives only if written under the current VALIDATION_REVISION; revision 1
            // or none (optInt gives 0) drops it.
            val rejected = value.optionalString("rejected")
            State(
                prepared = value.optionalString("prepared"),
                healthy = value.optionalString("healthy"),
                previous = value.optionalString("previous"),
                failure = value.optionalString("failure"),
                rejected = rejected.takeIf { value.optInt("validationRevision") == VALIDATION_REVISION }
            )
        }.getOrElse {
            // Rebuild the state from packs that were marked healthy, most recent first.
            val recovered = (base.listFiles()?.asSequence() ?: emptySequence())
                .filter { entry ->
                    IDENTITY_DIRECTORY.matches(entry.name) &&
                        pack(entry.name)?.let { resource ->
                            runCatching {
                                // Only fully verified packs whose .healthy marker repeats their
                                // own identity qualify; failure and rejected are not recovered.
                                File(resource.directory, ".healthy").readText() ==
                                    resource.identity
                            }.getOrDefault(false)
                        } == true
                }
                .sortedByDescending { File(it, ".healthy").lastModified() }
                .toList()
            // Example: markers on A (older) and B (newer) give prepared and healthy B, previous A.
            State(
                prepared = recovered.firstOrNull()?.name,
                healthy = recovered.firstOrNull()?.name,
                previous = recovered.getOrNull(1)?.name
            )
        }
    }

    /**
     * Returns a matching installed pack if one verifies; otherwise copies every listed asset into
     * staging and renames it into place.
     */
    private fun install(bytes: ByteArray, manifest: JSONObject, envelope: State): Pack {
        val identity = hash(bytes)
        listOf(
            envelope.prepared,
            envelope.healthy,
            identity
        ).distinct().forEach { directory ->
            pack(directory)?.let {
                // Because forEach and let are inline, this return leaves install itself.
                if (it.identity == identity) return it
            }
        }
        // If a directory with the plain hash exists but failed verification, a 32-hex UUID suffix
        // gives a fresh name that still matches IDENTITY_DIRECTORY.
        val destinationName = identity.takeUnless { File(base, it).exists() }
            ?: "$identity-${UUID.randomUUID().toString().replace("-", "")}"
        // The .install- prefix does not match IDENTITY_DIRECTORY, so pack and recovery ignore
        // staging directories.
        val staging = File(base, ".install-${UUID.randomUUID()}")
        check(staging.mkdir()) { "RESOURCE_STORAGE_UNAVAILABLE" }
        try {
            manifest.getJSONObject("files").let { files ->
                files.keys().forEach { path ->
                    val destination = child(staging, path)
                    val data = asset(path)
                    // A corrupt asset aborts before writing with RESOURCE_CHECKSUM_MISMATCH.
                    check(hash(data) == files.getString(path)) { "RESOURCE_CHECKSUM_MISMATCH" }
                    destination.parentFile!!.let { parent ->
                        check(parent.isDirectory || parent.mkdirs()) { "RESOURCE_STORAGE_UNAVAILABLE" }
                    }
                    syncWrite(destination, data)
                }
            }
            // manifest.json and .verified come after every listed file and pack needs both, so an
            // incomplete copy never verifies.
            syncWrite(File(staging, "manifest.json"), bytes)
            syncWrite(File(staging, ".verified"), identity.toByteArray(Charsets.UTF_8))
            val destination = child(base, destinationName)
            check(staging.renameTo(destination)) { "RESOURCE_INSTALL_FAILED" }
            return Pack(destination, identity)
        } finally {
            // After a successful rename staging is gone; on failure the partial copy is removed
            // and the exception continues.
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    /**
     * Tries healthy, previous, then prepared, skipping nulls, damaged packs and the rejected
     * identity; the first match becomes prepared with reason as failure. A null rejected keeps the
     * state's existing one.
     */
    private fun fallback(envelope: State, rejected: String?, reason: String): File? =
        listOf(envelope.healthy, envelope.previous, envelope.prepared)
            .distinct()
            .firstNotNullOfOrNull { candidate ->
                pack(candidate)?.takeIf { it.identity != rejected }?.also {
                    envelope.copy(
                        prepared = it.directory.name,
                        failure = reason,
                        rejected = rejected ?: envelope.rejected
                    ).persist()
                }
            }
            ?.directory

    /**
     * Returns the directory to load: the bundled pack unless it is rejected or fails, else an
     * earlier verified pack.
     */
    fun prepare(): File = locked {
        val envelope = readState()
        try {
            val manifestBytes = asset("manifest.json")
            val manifest = manifest(manifestBytes)
            val identity = hash(manifestBytes)
            if (identity == envelope.rejected) {
                // This RESOURCE_NO_FALLBACK exception also reaches the catch below, which tries
                // fallback again before rethrowing it.
                return@locked fallback(envelope, identity, "ENGINE_INITIALIZATION_FAILED")
                    ?: throw IllegalStateException("RESOURCE_NO_FALLBACK")
            }
            val pack = install(manifestBytes, manifest, envelope)
            envelope.copy(prepared = pack.directory.name, failure = null).persist()
            pack.directory
        } catch (error: Exception) {
            // Only all-caps codes pass through as the reason; other messages, such as JSON parse
            // errors, become RESOURCE_INSTALL_FAILED.
            val reason = error.message?.takeIf { it.matches(Regex("[A-Z_]+")) }
                ?: "RESOURCE_INSTALL_FAILED"
            // State is reread because persist may have changed it before throwing.
            val current = readState()
            fallback(current, envelope.rejected, reason) ?: throw error
        }
    }

    fun markHealthy(directory: File) = locked {
        // Only a direct child of base is accepted.
        require(directory.parentFile?.canonicalFile == base.canonicalFile) {
            "INVALID_RESOURCE_PATH"
        }
        val verified = requireNotNull(pack(directory.name)) { "RESOURCE_CHECKSUM_MISMATCH" }
        val envelope = readState()
        syncWrite(
            child(directory, ".healthy"),
            verified.identity.toByteArray(Charsets.UTF_8)
        )
        // Example: healthy A, previous Z, marking B gives healthy B, previous A; marking B again
        // keeps previous A. failure is left unchanged.
        envelope.copy(
            prepared = directory.name,
            healthy = directory.name,
            previous = if (envelope.healthy == directory.name) envelope.previous else envelope.healthy
        ).persist()
    }

    fun fallbackAfterEngineFailure(directory: File): File? = locked {
        require(directory.parentFile?.canonicalFile == base.canonicalFile) {
            "INVALID_RESOURCE_PATH"
        }
        // File hashes are skipped since only the identity is needed; if the manifest cannot be
        // read, the name's prefix is used.
        val rejected = pack(directory.name, verifyFiles = false)?.identity
            ?: directory.name.substringBefore('-')
        require(CHECKSUM.matches(rejected)) { "INVALID_RESOURCE_PATH" }
        val envelope = readState().copy(rejected = rejected)
        // Persisting first keeps the rejection even when no fallback pack is found.
        envelope.persist()
        fallback(envelope, rejected, "ENGINE_INITIALIZATION_FAILED")
    }

    /**
     * Any exception, including a lock or storage failure, gives unavailable.
     */
    fun state(): String = runCatching {
        locked {
            val envelope = readState()
            val latestIdentity = runCatching {
                hash(asset("manifest.json"))
            }.getOrNull()
            // A pack named exactly by the bundled manifest hash is used when prepared names none.
            val pack = pack(envelope.prepared, verifyFiles = false)
                ?: pack(latestIdentity, verifyFiles = false)
            when {
                // A pack the engine rejected is not served, so with no fallback nothing is prepared.
                pack == null || pack.identity == envelope.rejected -> "not_prepared"
                // A recorded failure reason outranks ready, even when the served pack is the
                // bundled one.
                envelope.failure != null -> "fallback"
                latestIdentity == pack.identity -> "ready"
                else -> "update_available"
            }
        }
    }.getOrDefault("unavailable")

    companion object {
        // A stored revision other than this drops the rejected identity on read.
        private const val VALIDATION_REVISION = 2
        private val processLock = Any()
        // A 64-hex manifest hash, optionally followed by a dash and the 32-hex suffix install
        // adds.
        private val IDENTITY_DIRECTORY = Regex("[a-f0-9]{64}(-[a-f0-9]{32})?")
        private val CHECKSUM = Regex("[a-f0-9]{64}")
        private val PROTECTED_SCHEMAS = setOf(
            "octopus_pinyin",
            "octopus_pinyin_private",
            "octopus_pinyin_t9",
            "octopus_pinyin_t9_private"
        )
    }
}
