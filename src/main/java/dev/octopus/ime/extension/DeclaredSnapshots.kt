/*
 * Keeps one snapshot per declared result layer and updates it in two phases. prepare checks an
 * action against the contract and the caller's view, drops descendant layers and records a pending
 * Prepared. decode turns a response into a checked Layer, and publish commits that Layer only if
 * nothing changed since prepare. Each prepare, clear and successful abandon creates a new
 * generation object, so an identity check can detect work that happened in between. Layers are
 * compared by reference, so callers must pass back the exact instances they received.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.backend.BackendResultLedger
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/** Generation/page-envelope transaction state for declared extension snapshots. */
internal class DeclaredSnapshots(private val contract: ResultSnapshotContract) {
  /**
   * Page and total are null when the declaration has no paging. Scope is the canonical JSON string
   * of the declared scope fields.
   */
  class Layer(
    val declaration: ResultSnapshotContract.Layer,
    val items: Map<String, SnapshotItem>,
    val scope: String,
    val page: Long?,
    val total: Long?,
    val more: Boolean
  )

  /**
   * The generation ties this ticket to one prepare call. retained is a copy of active taken after
   * descendants were removed, and publish uses it to detect changes.
   */
  class Prepared(
    internal val generation: Any,
    val declaration: ResultSnapshotContract.Layer,
    internal val previous: Layer?,
    internal val retained: Map<String, Layer>,
    val parentId: String?
  )

  /**
   * Layers are keyed by declaration id and keep their insertion order.
   */
  private val active = linkedMapOf<String, Layer>()
  private var pending: Prepared? = null
  /**
   * Only its identity matters, and replacing it invalidates any outstanding Prepared.
   */
  private var generation = Any()

  fun clear() {
    generation = Any()
    pending = null
    active.clear()
  }

  fun cancel() {
    pending?.let { abandon(it) }
  }

  /**
   * A stale ticket that is no longer pending changes nothing.
   */
  fun abandon(prepared: Prepared) {
    if (pending === prepared) {
      pending = null
      generation = Any()
    }
  }

  /**
   * Returns true only while this exact instance is still the active layer for its id.
   */
  fun live(layer: Layer): Boolean = active[layer.declaration.id] === layer

  /**
   * Any failed check makes prepare return null instead of throwing, and the message strings are
   * discarded.
   */
  fun prepare(action: String, params: JSONObject, base: Map<String, Layer>?): Prepared? = try {
    val declaration = checkNotNull(contract.layer(action)) { "SNAPSHOT_ACTION" }
    // A layer below the one still pending cannot be prepared yet.
    require(pending?.let { declaration.id in contract.descendants(it.declaration.id) } != true) {
      "SNAPSHOT_PARENT_PENDING"
    }
    val parentLayer =
      declaration.parent?.let { id ->
        val current = active[id]
        // The parent must be active, and the caller's base must hold that same instance, so the
        // request is built on the current parent.
        check(current !== null && base?.get(id) === current) { "SNAPSHOT_PARENT" }
        current
      }
    val parentId =
      declaration.parentIdParam?.let { param ->
        val id = checkNotNull(params.opt(param) as? String) { "SNAPSHOT_PARENT" }
        // The requested parent id must be an item of the parent layer.
        require(parentLayer?.items?.containsKey(id) == true) { "SNAPSHOT_PARENT" }
        id
      }
    val pagingRequest = declaration.pageAction == action
    val previous = active[declaration.id]
    // A page request needs the previous layer, the same instance in base, and more set to true. A
    // non-paging request on a child layer still needs a base.
    if (pagingRequest) require(previous !== null && base?.get(declaration.id) === previous && previous.more) { "SNAPSHOT_PAGE" }
    else require(declaration.parent == null || base !== null)

    generation = Any()
    // Removes each id that contract.descendants returns for this layer before any response
    // arrives.
    for (id in contract.descendants(declaration.id)) active.remove(id)
    // previous is kept only for paging, so decode appends to it; a plain request starts a new
    // layer.
    Prepared(generation, declaration, previous.takeIf { pagingRequest }, active.toMap(), parentId).also {
      pending = it
    }
  } catch (e: Exception) {
    null
  }

  fun decode(prepared: Prepared, data: JSONObject): Layer {
    val declaration = prepared.declaration
    if (prepared.parentId !== null)
      // The response must echo the requested parent id at parentMatchPath.
      require(declaration.parentMatchPath?.one(data) == prepared.parentId) { "SNAPSHOT_PARENT" }
    val scope = JSONObject()
    for (field in declaration.scopeFields) {
      val value = data.get(field)
      require(value is String && value.isNotBlank() && value.length <= 8192) { "SNAPSHOT_SCOPE" }
      scope.put(field, value)
    }
    val scopeJson = scope.toString()
    val inherited = declaration.parent?.let { prepared.retained[it]?.scope }
    // The scope must equal the parent layer's scope and, when paging, the scope of the earlier
    // pages.
    require(inherited === null || sameScope(scopeJson, inherited)) { "SNAPSHOT_SCOPE" }
    val previous = prepared.previous
    require(previous === null || sameScope(scopeJson, previous.scope)) { "SNAPSHOT_SCOPE" }

    val rows =
      when (val value = declaration.itemsPath.one(data)) {
        is JSONObject -> if (declaration.objectItem) listOf(value) else error("SNAPSHOT_ITEMS")
        is JSONArray -> {
          if (declaration.objectItem) error("SNAPSHOT_ITEMS")
          // Array length is capped by the page size, or by 1000 without paging.
          require(value.length() <= (declaration.paging?.size ?: 1_000)) { "SNAPSHOT_ITEMS" }
          List(value.length()) { value.getJSONObject(it) }
        }
        else -> error("SNAPSHOT_ITEMS")
      }
    val fresh = linkedMapOf<String, SnapshotItem>()
    for (row in rows) {
      // Ids must be strings, and a repeated id within one response is rejected.
      val id = row.get(declaration.idField) as? String ?: error("SNAPSHOT_ID")
      require(
        id.isNotBlank() &&
          id.length <= 128 &&
          !id.any(Char::isISOControl) &&
          !fresh.containsKey(id)
      ) { "SNAPSHOT_ID" }
      val insert = declaration.insertField?.let { row.string(it, 8192) }
      val images =
        declaration.images?.let { fields ->
          val values = row.getJSONArray(fields.list)
          require(values.length() <= 20_000)
          List(values.length()) {
            val image = values.getJSONObject(it)
            SnapshotImage(
              image.string(fields.id, 8192),
              image.string(fields.thumbnail, 4096),
              image.string(fields.origin, 4096)
            )
          }
        }.orEmpty()
      val urls = linkedSetOf<String>()
      // A linked set removes duplicate URLs and keeps their first-seen order, and empty strings
      // are skipped.
      images.forEach { image -> listOfNotNull(image.thumbnailUrl, image.originUrl).forEach { if (it.isNotEmpty()) urls += it } }
      for (preview in declaration.previews) {
        for (value in preview.values(row)) {
          require(value is String && value.length <= 4_096) { "SNAPSHOT_IMAGE" }
          if (value.isNotEmpty()) urls += value
        }
      }
      fresh[id] = SnapshotItem(
        id,
        insert.takeIf { !it.isNullOrBlank() },
        Collections.unmodifiableList(images),
        Collections.unmodifiableSet(urls)
      )
    }

  val page = declaration.paging?.let { fields ->
    val value = data.integer(fields.page)
    // Pages must run in order: the first is 1, and after page 3 only 4 is accepted.
    require(value in 1 until 1_000_001 && value == (previous?.page ?: 0L) + 1L)
    value
  }
  val total =
    declaration.paging?.let { fields ->
      val value = data.integer(fields.total)
      require(value >= rows.size && (previous === null || previous.total == value))
      value
    }
  val more =
    declaration.paging?.let { fields ->
      val value = data.get(fields.more)
      // For example, page 2 with size 50 and total 120 gives 100 < 120, so more must be true.
      require(value is Boolean && value == (requireNotNull(page) * fields.size < requireNotNull(total)))
      require(rows.isNotEmpty() || !value)
      value
    } ?: false
  // Unless paging replaces items, a new page may not repeat ids from earlier pages.
  require(previous === null || declaration.paging?.replace == true || fresh.keys.none { it in previous.items }) {
    "SNAPSHOT_OVERLAP"
  }

    // Earlier pages come first, and a replaced id keeps its original position in the map.
    val merged =
      linkedMapOf<String, SnapshotItem>().apply {
        (previous?.items ?: emptyMap()).forEach { (id, item) -> put(id, item) }
        fresh.forEach { (id, item) -> put(id, item) }
      }
    // These caps bound this layer together with every inherited layer.
    require(merged.size <= 10_000)
    // Counts every retained layer other than this one, together with the merged items.
    val cumulative =
      (prepared.retained.filterKeys { it != declaration.id }.values
          .flatMap { it.items.values } + merged.values)
    require(cumulative.sumOf { it.images.size } <= 20_000 && cumulative.sumOf { it.urls.size } <= 40_000)
    require(cumulative.flatMap { it.urls }.toSet().size <= 8_192)
    require(cumulative.sumOf { it.id.length + (it.text?.length ?: 0) } <= 4 * 1024 * 1024)
    return Layer(
      declaration,
      Collections.unmodifiableMap(merged),
      scopeJson,
      page,
      total,
      more
    )
  }

  /**
   * Commits only if the ticket is still pending, the generation is unchanged, and active holds
   * exactly the retained instances. Otherwise it returns null and leaves the state as it was.
   */
  fun publish(prepared: Prepared, layer: Layer): Map<String, Layer>? {
    if (
      pending !== prepared ||
      generation !== prepared.generation ||
      active.keys != prepared.retained.keys ||
      active.any { (id, value) -> prepared.retained[id] !== value }
    )
      return null
      active[layer.declaration.id] = layer
      pending = null
      return Collections.unmodifiableMap(LinkedHashMap(active))
    }

  /**
   * A missing field or JSON null yields null, and any other non-string value is rejected.
   */
  private fun JSONObject.string(field: String, max: Int): String? {
  val value = opt(field)
  require(value == null || value == JSONObject.NULL || value is String)
  require(value !is String || value.length <= max)
  return value as? String
}

  /**
   * Accepts only Int or Long values, so decimals and numeric strings fail.
   */
  private fun JSONObject.integer(field: String): Long {
    val value = get(field)
    require(value is Int || value is Long)
    return (value as Number).toLong()
  }

  /**
   * Both strings are parsed back into objects and compared by BackendResultLedger.same.
   */
  private fun sameScope(left: String, right: String): Boolean =
    BackendResultLedger.same(JSONObject(left), JSONObject(right))
}
