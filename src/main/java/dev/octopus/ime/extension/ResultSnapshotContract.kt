/*
 * Turns a list of string-keyed rows into a validated tree of snapshot layers and answers lookups
 * over it. parse first checks each row on its own: allowed keys, all-or-none groups, name formats
 * and limits. It then checks rules across layers: unique ids, equal scope sets, an exact match
 * between owned actions and the given set, a single root, and parent chains that end. The private
 * constructor means instances come only from parse.
 */
package dev.octopus.ime.extension

/** One to eight bounded ancestor layers. Parent metadata must be all-or-none and layer scopes must match. */
class ResultSnapshotContract private constructor(val layers: List<Layer>) {
  /**
   * singleOrNull gives null on no match or on several; parse keeps every owned action distinct, so
   * at most one layer can match.
   */
  fun layer(action: String): Layer? = layers.singleOrNull { it.action == action || it.pageAction == action }
  fun isRoot(action: String): Boolean = layers.any { it.parent == null && it.action == action }
  /**
   * Depth-first walk that records each child id before visiting that child's own children; the
   * starting id itself is never added. The parent-chain check in parse rejects cycles, so the
   * recursion ends.
   */
  fun descendants(id: String): Set<String> = LinkedHashSet<String>().also { fun visit(parent: String) { layers.filter { it.parent == parent }.forEach { child -> it.add(child.id); visit(child.id) } }; visit(id) }

  data class Images(val list: String, val id: String, val thumbnail: String, val origin: String)
  data class Paging(val page: String, val total: String, val more: String, val size: Int, val replace: Boolean)
  data class Layer(val id: String, val action: String, val pageAction: String?, val parent: String?, val parentIdParam: String?, val parentMatchPath: JsonFieldPath?, val itemsPath: JsonFieldPath, val objectItem: Boolean, val idField: String, val insertField: String?, val scopeFields: List<String>, val images: Images?, val previews: List<JsonFieldPath>, val paging: Paging?)

  companion object {
    private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")
    private val REQUIRED = setOf("id", "action", "itemsPath", "idField", "scopeFields")
    private val PARENT = setOf("parent", "parentIdParam", "parentMatchPath")
    private val PAGING = setOf("pageAction", "pageField", "totalField", "moreField", "pageSize", "overlap")
    private val IMAGES = setOf("imageListField", "imageIdField", "imageThumbnailField", "imageOriginField")
    fun parse(rows: List<Map<String, String>>, actions: Set<String>): ResultSnapshotContract {
      require(rows.size in 1..8) { "SNAPSHOT_LAYERS" }
      val layers = rows.map { row ->
        val allowed = REQUIRED + PARENT + PAGING + IMAGES + setOf("itemType", "insertField", "previewPaths")
        // A row fails if it lacks any of the five required keys or carries a key outside the
        // allowed union.
        require(row.keys.containsAll(REQUIRED) && row.keys.all(allowed::contains)) { "SNAPSHOT_FIELDS" }
        val parent = group(row, PARENT); val paging = group(row, PAGING)
        val pg = if (paging) {
          // "replace" sets Paging.replace to true and "reject" sets it to false; any other value
          // or a missing key fails.
          require(row["overlap"] in setOf("reject", "replace")) { "SNAPSHOT_OVERLAP" }
          val size = row["pageSize"]?.toIntOrNull()
          require(size != null && size in 1..1000)
          Paging(name(row, "pageField"), name(row, "totalField"), name(row, "moreField"), size, row["overlap"] == "replace")
        } else null
        val img = if (group(row, IMAGES)) Images(name(row, "imageListField"), name(row, "imageIdField"), name(row, "imageThumbnailField"), name(row, "imageOriginField")) else null
        val scope = row.getValue("scopeFields").split(',')
        require(scope.size in 1..16 && scope.distinct().size == scope.size && scope.all { NAME.matches(it) })
        // A layer with itemType "object" may not also carry the paging group.
        val itemType = row["itemType"] ?: "array"; require(itemType in setOf("array", "object")); require(itemType != "object" || pg == null)
        // Comma-separated; an absent key yields an empty list.
        val previews = row["previewPaths"]?.split(',')?.map { JsonFieldPath.parse(it, true) }.orEmpty()
        require(previews.size <= 16 && previews.distinct().size == previews.size)
        // pageAction is read only when paging is present, and insertField is name-checked only
        // when it is set.
        Layer(name(row, "id"), name(row, "action"), if (pg != null) name(row, "pageAction") else null, if (parent) name(row, "parent") else null, if (parent) name(row, "parentIdParam") else null, if (parent) JsonFieldPath.parse(row.getValue("parentMatchPath")) else null, JsonFieldPath.parse(row.getValue("itemsPath")), itemType == "object", name(row, "idField"), row["insertField"]?.let { name(row, "insertField") }, scope, img, previews, pg)
      }
      require(layers.map { it.id }.distinct().size == layers.size)
      // Scopes are compared as sets, so "a,b" on one layer and "b,a" on another pass.
      require(layers.map { it.scopeFields.toSet() }.distinct().size == 1) { "SNAPSHOT_SCOPE" }
      val owned = layers.flatMap { listOfNotNull(it.action, it.pageAction) }
      // With actions {search, more}, one layer with action search and pageAction more passes; a
      // missing, extra or repeated action fails.
      require(owned.distinct().size == owned.size && owned.toSet() == actions) { "SNAPSHOT_ACTIONS" }
      require(layers.count { it.parent == null } == 1) { "SNAPSHOT_ROOT" }
      val ids = layers.map { it.id }.toSet()
      layers.forEach { layer ->
        val seen = mutableSetOf(layer.id); var cursor = layer.parent
        // seen starts with the layer's own id, so a loop is caught. With A→B and B→A, starting
        // from A adds B, then meets A again and fails.
        while (cursor != null) { require(cursor in ids && seen.add(cursor)) { "SNAPSHOT_PARENT" }; cursor = layers.single { it.id == cursor }.parent }
      }
      return ResultSnapshotContract(layers)
    }
    /**
     * A missing key throws from requireNotNull before the format check runs.
     */
    private fun name(row: Map<String, String>, key: String) = requireNotNull(row[key]).also { require(NAME.matches(it)) { "SNAPSHOT_NAME" } }
    /**
     * With only "parent" present, 1 of 3 keys are set, so the row fails; 0 keys means the group is
     * absent.
     */
    private fun group(row: Map<String, String>, keys: Set<String>): Boolean { val present = keys.count(row::containsKey); require(present == 0 || present == keys.size) { "SNAPSHOT_FIELDS" }; return present != 0 }
  }
}
