/*
 * Checks the parsed parts of an extension's XML descriptor and builds an immutable description
 * from them. parse checks the id, root attributes, actions and insertAction, then the backend
 * pairing. It hands the backend, result snapshots and insert mapping to their own parsers, and
 * fills flags with defaults that depend on other flags. A failed check throws
 * IllegalArgumentException, most with a short code such as FORMAT or ACTIONS.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.backend.BackendDescriptor
import dev.octopus.ime.ui.KeyboardIcon
import java.util.Locale

/**
 * One extension as its XML descriptor declares it. The fields follow ExtensionFactory, plus the
 * extension class and its default toolbar position.
 */
class ExtensionDescriptor private constructor(
    val id: String,
    val title: String,
    val icon: KeyboardIcon.Kind,
    val actions: Map<String, String>,
    val productImages: Boolean,
    val insertAction: String?,
    val usesDraft: Boolean,
    val networkImages: Boolean,
    internal val insertMapping: InsertTextMapping?,
    val backend: BackendDescriptor?,
    val resultContract: ResultSnapshotContract?,
    val localInsert: Boolean,
    val needsAccount: Boolean,
    val className: String,
    val defaultOrder: Int,
) {
    /**
     * True when the extension declares actions, an insert action or either image flag.
     */
    val needsBroker: Boolean
        get() = actions.isNotEmpty() || insertAction != null || productImages || networkImages

    companion object {
        /**
         * A dotted lowercase id of two or more segments: "shop.products" passes, "shop" fails.
         */
        val ID = Regex("[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)+")
        private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")
        private val ATTRIBUTES = setOf("title", "icon", "class", "order", "usesDraft", "productImages",
            "networkImages", "localInsert", "needsAccount", "insertAction", "backend", "scheme") + InsertTextMapping.FIELD_NAMES

        /**
         * Throws on anything outside the format: unknown root attributes, flags other than
         * true/false, repeated action names or legacy names, a backend half declared, or backend
         * children without a backend.
         */
        fun parse(
            id: String,
            manifest: Map<String, String>,
            actions: List<Pair<String, String>>,
            routes: List<Pair<String, String>>,
            results: Map<String, String>?,
            snapshots: List<Map<String, String>>,
            images: List<Map<String, String>>,
        ): ExtensionDescriptor {
            // The id may be at most 128 characters, and any root attribute outside ATTRIBUTES
            // fails with FORMAT.
            require(id.length <= 128 && ID.matches(id) && ATTRIBUTES.containsAll(manifest.keys)) { "FORMAT" }
            // A missing flag takes the default. A present one must be exactly "true" or "false",
            // so "TRUE" or "1" throws.
            fun flag(name: String, default: Boolean) = manifest[name]?.toBooleanStrict() ?: default
            val names = actions.map { it.first }.toSet()
            // Action names and legacy names must each be unique: two actions sharing one legacy
            // name fail with ACTIONS.
            require(names.size == actions.size && actions.map { it.second }.toSet().size == actions.size &&
                actions.all { NAME.matches(it.first) && NAME.matches(it.second) }) { "ACTIONS" }
            val insertAction = manifest["insertAction"]?.also { require(NAME.matches(it)) { "ACTIONS" } }
            val backendClass = manifest["backend"]
            // backend and scheme appear together or not at all. Without a backend, routes, results
            // and image sources must all be absent.
            require((backendClass != null) == ("scheme" in manifest) &&
                (backendClass != null || routes.isEmpty() && results == null && images.isEmpty())) { "BACKEND" }
            val backend = backendClass?.let { BackendDescriptor.parse(manifest.getValue("scheme"), it, routes, results, images) }
            // Snapshot layers are allowed only when actions exist; with no actions the result
            // contract is null.
            require(actions.isNotEmpty() || snapshots.isEmpty()) { "SNAPSHOT_LAYERS" }
            val productImages = flag("productImages", false)
            val localInsert = flag("localInsert", false)
            // Defaults: usesDraft true, networkImages follows productImages, needsAccount true
            // when a backend or localInsert is declared, order 0. The icon must name a
            // KeyboardIcon.Kind in any letter case.
            return ExtensionDescriptor(
                id,
                requireNotNull(manifest["title"]?.takeIf { it.isNotBlank() && it.length <= 64 }) { "TITLE" },
                KeyboardIcon.Kind.valueOf(requireNotNull(manifest["icon"]).uppercase(Locale.ROOT)),
                actions.toMap(),
                productImages,
                insertAction,
                flag("usesDraft", true),
                flag("networkImages", productImages),
                InsertTextMapping.parse(manifest, insertAction != null),
                backend,
                if (actions.isEmpty()) null else ResultSnapshotContract.parse(snapshots, names),
                localInsert,
                flag("needsAccount", backend != null || localInsert),
                requireNotNull(manifest["class"]) { "CLASS" },
                manifest["order"]?.toInt() ?: 0,
            )
        }
    }
}
