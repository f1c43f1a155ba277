/*
 * Checks broker lookup replies, deep-copies their JSON data within size limits, and turns accepted
 * replies into opaque result references that later lookups resolve only while those references are
 * still current. reply() checks the request against the lease and builds a frozen envelope.
 * IssuedReply.acceptResult() registers the snapshot with the lease and publishes the decoded
 * layer, once, producing an IssuedResult. Image, URL, insertion and selection lookups all pass
 * through current(), which checks owner identity, business revision and lease stamp. Without a
 * contract, declared is null, so preparation returns null, freezing yields LOOKUP_REQUEST_INVALID,
 * and acceptance yields null.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.BrokerReply
import dev.octopus.ime.extension.api.ImageRef
import dev.octopus.ime.extension.api.ImageSource
import dev.octopus.ime.extension.api.ResultRef
import org.json.JSONArray
import org.json.JSONObject

internal class CoreResultStore(
    private val lease: ExtensionLease,
    private val contract: ResultSnapshotContract?,
) {
    private companion object {
        /**
         * Limit on the length of the re-encoded data object in characters: 4 * 1024 * 1024 =
         * 4,194,304.
         */
        const val MAX_DATA_CHARACTERS = 4 * 1024 * 1024
        const val MAX_JSON_DEPTH = 32
        /**
         * Counts every visited value, containers included, across the whole data tree.
         */
        const val MAX_JSON_VALUES = 100000

        /**
         * One uppercase letter followed by up to 127 uppercase letters, digits or underscores, so
         * 1 to 128 characters; "OK" matches and "ok" does not.
         */
        private val STATUS = Regex("[A-Z][A-Z0-9_]{0,127}")
    }

    /**
     * Identity token that current() compares by reference, so an IssuedResult made by another
     * store instance never resolves here.
     */
    private val owner = Any()
    private val declared = contract?.let(::DeclaredSnapshots)

    fun clear() {
        declared?.clear()
    }

    fun cancelRequest() {
        declared?.cancel()
    }

    fun prepareRequest(action: String, params: JSONObject, ref: ResultRef?): DeclaredSnapshots.Prepared? {
        val snapshots = declared ?: return null
        // A base that is no longer current contributes no layers, the same as having no base.
        val layers = ref?.let(::current)?.layers
        return snapshots.prepare(action, params, layers)
    }

    fun snapshot(ref: ResultRef): ExtensionLease.SnapshotStamp? {
        return current(ref)?.stamp
    }

    interface Reply : BrokerReply {
        fun close()
    }

    fun reply(
        request: ExtensionLease.RequestStamp,
        action: String,
        body: JSONObject?,
        base: ResultRef?,
        prepared: DeclaredSnapshots.Prepared? = null,
    ): Reply {
        // A stale request is rejected without copying the body; a current one can
        // still fail closed during validation.
        val envelope = if (!lease.accepts(request)) {
            FrozenEnvelope("LOOKUP_SCOPE_CHANGED")
        } else {
            freeze(body, prepared)
        }
        // A prepared snapshot that can never be published is abandoned right away instead of
        // waiting for close().
        if (envelope.status != "OK") prepared?.let { declared?.abandon(it) }
        return IssuedReply(request, action, envelope, base, prepared)
    }

    fun images(ref: ResultRef, itemId: String): List<ImageRef> {
        val result = current(ref) ?: return emptyList()
        val item = imageItems(result)[itemId] ?: return emptyList()
        return item.images.mapIndexed { index, image ->
            IssuedImage(result, item, image, index)
        }
    }

    fun allowsImageUrl(ref: ResultRef, url: String): Boolean {
        val result = current(ref) ?: return false
        return result.layers.values.any { layer ->
            declared?.live(layer) == true &&
                layer.items.values.any { item -> url in item.urls }
        }
    }

    fun insertionText(ref: ResultRef, itemId: String): String? {
        val result = current(ref) ?: return null
        // singleOrNull gives null when no live layer, or more than one, declares an insert field.
        val layer = result.layers.values.singleOrNull {
            it.declaration.insertField != null && declared?.live(it) == true
        }
        return layer?.items?.get(itemId)?.text
    }

    fun selection(ref: ResultRef, images: List<ImageRef>): List<VerifiedImage>? {
        val result = current(ref) ?: return null
        // A selection must hold between one and nine images.
        if (images.size !in (1..9)) return null
        // Rejects the whole selection if the same item and image index appear twice.
        val seen = linkedSetOf<Pair<String, Int>>()
        val sources = images.map { imageRef ->
            val image = imageRef as? IssuedImage ?: return null
            // A stale or foreign image reference must not resolve its recorded item id
            // against the newer result set that happens to include that id.
            if (image.result !== result)
                return null
            // Reference checks confirm that the live image layer still holds this exact item, and
            // that the item still holds this exact image at the recorded index.
            if (imageItems(result)[image.item.id] !== image.item ||
                image.item.images.getOrNull(image.imageIndex) !== image.source ||
                !seen.add(image.item.id to image.imageIndex)
            ) return null
            VerifiedImage(
                itemId = image.item.id,
                text = image.item.text.orEmpty(),
                docId = image.source.docId,
                thumbnailUrl = image.source.thumbnailUrl,
                originUrl = image.source.originUrl,
                index = image.imageIndex,
            )
        }
        // Checks currency again after mapping, so a result that went stale during the checks
        // returns null.
        return if (current(ref) === result) sources else null
    }

    private fun current(ref: ResultRef): IssuedResult? {
        val result = ref as? IssuedResult ?: return null
        return result.takeIf {
            it.owner === owner &&
                it.businessRevision == lease.businessRevision &&
                lease.accepts(it.stamp)
        }
    }

    private class FrozenEnvelope(
        val status: String,
        val scope: String? = null,
        val result: String? = null,
        val encodedData: String? = null,
        val layer: DeclaredSnapshots.Layer? = null,
    )

    private fun freeze(body: JSONObject?, prepared: DeclaredSnapshots.Prepared?): FrozenEnvelope {
        if (body == null) return FrozenEnvelope("LOOKUP_UPSTREAM_UNAVAILABLE")
        val snapshots = declared ?: return FrozenEnvelope("LOOKUP_REQUEST_INVALID")
        return try {
            val status = body.opt("status") as? String
            require(status != null && STATUS.matches(status))
            // Statuses other than OK pass through as they are, with no token or data checks.
            if (status != "OK") return FrozenEnvelope(status)
            val scope = body.opt("scopeToken") as? String
            val result = body.opt("resultToken") as? String
            require(
                scope != null && scope.length in (1..128) &&
                    result != null && result.length in (1..128),
            )
            val data = body.opt("data") as? JSONObject
                ?: error("Invalid result payload")
            // The counter array is shared across the recursion so the value limit covers the whole
            // tree; the root object sits at depth 0.
            val frozen = freezeValue(data, 0, intArrayOf(0)) as JSONObject
            val encoded = frozen.toString()
            require(encoded.length <= MAX_DATA_CHARACTERS)
            // A missing prepared snapshot throws here and becomes LOOKUP_INVALID_RESPONSE.
            val layer = snapshots.decode(requireNotNull(prepared), frozen)
            FrozenEnvelope(status, scope, result, encoded, layer)
        } catch (e: Exception) {
            FrozenEnvelope("LOOKUP_INVALID_RESPONSE")
        }
    }

    private fun freezeValue(value: Any?, depth: Int, counter: IntArray): Any {
        // The count rises before recursing, so a data object with 99,999 leaf values reaches
        // 100,000 and passes, while one more fails.
        require(depth <= MAX_JSON_DEPTH && ++counter[0] <= MAX_JSON_VALUES)
        return when (value) {
            // Both Kotlin null and JSON null are stored as JSONObject.NULL.
            null, JSONObject.NULL -> JSONObject.NULL
            is JSONObject -> JSONObject().also { out ->
                value.keys().forEach {
                    out.put(it, freezeValue(value.get(it), depth + 1, counter))
                }
            }
            is JSONArray -> JSONArray().also { out ->
                for (index in 0 until value.length()) {
                    out.put(freezeValue(value.get(index), depth + 1, counter))
                }
            }
            is String, is Boolean, is Number -> value
            else -> error("Non-JSON result value")
        }
    }

    private inner class IssuedReply(
        private val request: ExtensionLease.RequestStamp,
        private val action: String,
        frozen: FrozenEnvelope,
        private val base: ResultRef?,
        private val prepared: DeclaredSnapshots.Prepared?,
    ) : Reply {
        override val status = frozen.status
        /**
         * Parses the frozen text again on each read, so each caller gets a new object; returns
         * null after close().
         */
        override val data: JSONObject?
            get() = payload?.encodedData?.let { JSONObject(it) }

        private var payload: FrozenEnvelope? = frozen
        private var accepting = true

        /**
         * Only the first call can succeed; accepting is cleared before the checks, so a failed
         * attempt cannot be retried.
         */
        override fun acceptResult(): ResultRef? {
            if (!accepting) return null
            accepting = false
            val frozen = payload ?: return null
            if (frozen.status != "OK" || !lease.accepts(request)) return null
            val scope = frozen.scope ?: return null
            val result = frozen.result ?: return null
            // A base that was given but is no longer current fails acceptance rather than being
            // treated as absent.
            val baseResult = base?.let { current(it) ?: return null }
            val snapshots = declared ?: return null
            val prepared = prepared ?: return null
            val layer = frozen.layer ?: return null
            // For an action the contract does not mark as root, the reply must keep the base
            // result's scope token.
            if (baseResult != null && contract?.isRoot(action) != true &&
                baseResult.stamp.scopeToken != scope
            ) return null
            // The lease must accept the snapshot before the layer is published; a null from either
            // step yields no result.
            val stamp = lease.acceptSnapshot(request, scope, result) ?: return null
            val layers = snapshots.publish(prepared, layer) ?: return null
            return IssuedResult(owner, lease.businessRevision, stamp, layers)
        }

        /**
         * Blocks any later acceptance, abandons the prepared snapshot and drops the payload so
         * data reads return null.
         */
        override fun close() {
            accepting = false
            prepared?.let { declared?.abandon(it) }
            payload = null
        }
    }

    /**
     * The image layer is the single live layer that declares images; if none or several match, the
     * map is empty.
     */
    private fun imageItems(result: IssuedResult): Map<String, SnapshotItem> {
        val layer = result.layers.values.singleOrNull {
            it.declaration.images != null && declared?.live(it) == true
        }
        return layer?.items.orEmpty()
    }

    /**
     * Captures the owner, revision and stamp that current() checks later, along with the published
     * layers.
     */
    private class IssuedResult(
        val owner: Any,
        val businessRevision: Long,
        val stamp: ExtensionLease.SnapshotStamp,
        val layers: Map<String, DeclaredSnapshots.Layer>,
    ) : ResultRef

    /**
     * Keeps the issuing result and the exact item and image objects so selection() can match them
     * by reference.
     */
    private class IssuedImage(
        val result: IssuedResult,
        val item: SnapshotItem,
        val source: SnapshotImage,
        override val imageIndex: Int,
    ) : ImageRef {
        override val productId: String get() = item.id
        override val docId: String? get() = source.docId
        override val thumbnailUrl: String? get() = source.thumbnailUrl
        override val originUrl: String? get() = source.originUrl
    }

    /**
     * Plain copy of an image that selection() checked against the current result, with the item's
     * text defaulting to empty.
     */
    class VerifiedImage(
        val itemId: String,
        val text: String,
        override val docId: String?,
        override val thumbnailUrl: String?,
        override val originUrl: String?,
        val index: Int,
    ) : ImageSource
}
