/*
 * Discovers keyboard extensions declared in the app's manifest meta-data, parses each one's XML
 * resource into an ExtensionDescriptor, and loads extension classes by reflection only when
 * needed. discover reads the prefixed meta-data keys and calls read for each one. Entries that
 * fail are dropped with a warning, and the rest are ordered by default order and then by id.
 * factory wraps a descriptor in an ExtensionFactory whose lambda creates the class; a failed load
 * records the id in a set that loadFailed checks.
 */
package dev.octopus.ime.extension

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import io.sentry.android.core.SentryLogcatAdapter
import dev.octopus.ime.extension.api.KeyboardExtension
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ExtensionRegistry private constructor(val descriptors: List<ExtensionDescriptor>) {
    /**
     * Ids are added only by the factory lambda when a class cannot be loaded or built, so
     * loadFailed returns true only after that lambda has run and failed.
     */
    private val failures = mutableSetOf<String>()

    fun loadFailed(id: String): Boolean = id in failures

    internal fun factory(descriptor: ExtensionDescriptor): ExtensionFactory = ExtensionFactory(
        descriptor.id,
        descriptor.title,
        descriptor.icon,
        descriptor.actions,
        descriptor.productImages,
        descriptor.insertAction,
        descriptor.usesDraft,
        descriptor.networkImages,
        descriptor.insertMapping,
        descriptor.backend,
        descriptor.resultContract,
        descriptor.localInsert,
        descriptor.needsAccount,
    ) {
        try {
            // asSubclass throws ClassCastException if the class is not a KeyboardExtension, and
            // getConstructor needs a public no-argument constructor; both are caught below.
            Class.forName(descriptor.className, false, javaClass.classLoader).asSubclass(KeyboardExtension::class.java).getConstructor().newInstance()
        } catch (exception: Exception) {
            failures += descriptor.id
            throw IllegalStateException("EXTENSION_CLASS_UNAVAILABLE", exception)
        } catch (error: LinkageError) {
            failures += descriptor.id
            throw IllegalStateException("EXTENSION_CLASS_UNAVAILABLE", error)
        }
    }

    companion object {
        const val PREFIX = "dev.octopus.ime.extension."

        fun discover(context: Context): ExtensionRegistry {
            val data = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            // Keys are sorted so parsing and warnings follow a fixed order; an app with no
            // meta-data bundle gives an empty registry.
            val keys = (data?.keySet() ?: emptySet()).filter { it.startsWith(PREFIX) }.sorted()
            val valid = mutableListOf<ExtensionDescriptor>()
            // The limit is checked before any parsing, so 65 matching keys reject every extension,
            // not just the extra ones.
            if (keys.size > 64) {
                SentryLogcatAdapter.w("OctopusExtension", "extension_rejected reason=TOO_MANY")
                return ExtensionRegistry(emptyList())
            }
            keys.forEach { key ->
                val id = key.removePrefix(PREFIX)
                try {
                    // The value must be a nonzero Int resource id; a string value or 0 throws here
                    // and is logged like any descriptor error.
                    val resource = (data?.get(key) as? Int)?.takeIf { it != 0 } ?: throw IllegalArgumentException("RESOURCE")
                    valid += read(context.resources, resource, id)
                } catch (exception: Exception) {
                    // The raw id is logged only if it has at most 128 characters and matches the
                    // descriptor id pattern; otherwise "invalid" is logged.
                    val bounded = if (id.length <= 128 && id.matches(ExtensionDescriptor.ID)) id else "invalid"
                    SentryLogcatAdapter.w("OctopusExtension", "extension_rejected id=$bounded reason=DESCRIPTOR")
                }
            }
            // For example, (order 1,"b"), (1,"a"), (0,"z") sort to z, a, b.
            return ExtensionRegistry(valid.sortedWith(compareBy({ it.defaultOrder }, { it.id })))
        }

        @Throws(IOException::class, XmlPullParserException::class)
        internal fun read(resources: Resources, resource: Int, id: String): ExtensionDescriptor = resources.getXml(resource).use { parser ->
            while (true) {
                val event = parser.next()
                // This skips to the first start tag; a document with none ends here and fails the
                // check below.
                if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_DOCUMENT) break
            }
            require(parser.eventType == XmlPullParser.START_TAG && parser.name == "extension") { "FORMAT" }
            val manifest = buildMap {
                repeat(parser.attributeCount) { index ->
                    require(parser.getAttributeNamespace(index).isNullOrEmpty()) { "FORMAT" }
                    val name = parser.getAttributeName(index)
                    val reference = parser.getAttributeResourceValue(index, 0)
                    // Only title may be a string resource reference, which is resolved here; every
                    // other attribute keeps its raw text.
                    put(name, if (name == "title" && reference != 0) resources.getString(reference) else parser.getAttributeValue(index))
                }
            }
            val actions = mutableListOf<Pair<String, String>>()
            val routes = mutableListOf<Pair<String, String>>()
            val snapshots = mutableListOf<Map<String, String>>()
            val images = mutableListOf<Map<String, String>>()
            var results: Map<String, String>? = null
            // Child elements must be exactly one level below the root, so a nested grandchild
            // fails the depth check further down.
            val depth = parser.depth
            var event = XmlPullParser.START_DOCUMENT
            while (true) {
                event = parser.next()
                if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && parser.depth == depth) break
                if (event != XmlPullParser.START_TAG) {
                    // Any non-blank text between elements makes the whole descriptor invalid.
                    require(event != XmlPullParser.TEXT || parser.text.isBlank()) { "FORMAT" }
                    continue
                }
                require(parser.depth == depth + 1) { "FORMAT" }
                repeat(parser.attributeCount) { index -> require(parser.getAttributeNamespace(index).isNullOrEmpty()) { "FORMAT" } }
                val attributes = buildMap {
                    repeat(parser.attributeCount) { index -> put(parser.getAttributeName(index), parser.getAttributeValue(index)) }
                }
                when (parser.name ?: throw IllegalStateException("FORMAT")) {
                    "action" -> {
                        require(attributes.keys == setOf("name", "legacy"))
                        actions += attributes.getValue("name") to attributes.getValue("legacy")
                    }
                    "results" -> {
                        require(results == null)
                        results = attributes
                    }
                    "route" -> {
                        require(attributes.keys == setOf("action", "path"))
                        routes += attributes.getValue("action") to attributes.getValue("path")
                    }
                    "snapshot" -> {
                        // Checking before adding allows at most 8 snapshots and at most 32 image
                        // sources.
                        require(snapshots.size < 8)
                        snapshots += attributes
                    }
                    "image-source" -> {
                        require(images.size < 32)
                        images += attributes
                    }
                    else -> throw IllegalArgumentException("FORMAT")
                }
                // This check runs after adding, so the 33rd action or route throws.
                require(actions.size <= 32 && routes.size <= 32) { "ACTIONS" }
            }
            // This confirms the loop stopped at the root's closing tag and not at the end of the
            // document.
            require(event == XmlPullParser.END_TAG && parser.depth == depth) { "FORMAT" }
            ExtensionDescriptor.parse(id, manifest, actions, routes, results, snapshots, images)
        }
    }
}
