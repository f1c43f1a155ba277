/*
 * Checks and holds the backend section of an extension descriptor. parse accepts only the
 * WORKPHONE or SLH scheme, requires unique name-shaped route actions whose routes BackendClient
 * accepts, then parses the result schema and each image source against those route actions. Any
 * violation throws IllegalArgumentException with a short code.
 */
package dev.octopus.ime.backend

import dev.octopus.ime.account.AccountSchemes
import dev.octopus.ime.extension.JsonFieldPath

/**
 * The backend an extension declares: its account scheme, the ExtensionBackend class, upstream
 * routes by action, the optional result schema and the paths where upstream replies carry images.
 */
class BackendDescriptor private constructor(
    val scheme: String,
    val className: String,
    val routes: Map<String, String>,
    val results: ResultSchema?,
    internal val imageSources: List<Pair<String, JsonFieldPath>>,
) {
    internal companion object {
        private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")

        fun parse(
            scheme: String,
            className: String,
            routes: List<Pair<String, String>>,
            results: Map<String, String>?,
            images: List<Map<String, String>>,
        ): BackendDescriptor {
            require(scheme == AccountSchemes.WORKPHONE || scheme == AccountSchemes.SLH) { "BACKEND_SCHEME" }
            val map = routes.toMap()
            // Comparing the map's size with the list's catches a repeated action: two "search"
            // routes give a map of 1 for a list of 2.
            require(map.isNotEmpty() && map.size == routes.size &&
                routes.all { NAME.matches(it.first) && BackendClient.validRoute(it.second) }) { "BACKEND_ROUTES" }
            return BackendDescriptor(scheme, className, map, results?.let { ResultSchema.parse(it, map.keys) }, images.map {
                // Each image source has exactly the keys action and path, and its action must be a
                // declared route.
                require(it.keys == setOf("action", "path") && it.getValue("action") in map) { "IMAGE_SOURCE" }
                it.getValue("action") to JsonFieldPath.parse(it.getValue("path"), true)
            })
        }
    }
}
