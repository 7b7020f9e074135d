/*
 * Provides strict field accessors over kotlinx.serialization JSON trees. Each getter demands the
 * exact JSON type and throws JsonFormatException naming the key when a field is missing or
 * mistyped, rather than coercing. Strings must be quoted. Booleans and integers must be unquoted.
 *
 * Converts sharing snapshots and sync actions to and from the JSON wire format, and rejects
 * malformed input with JsonFormatException. Encoding writes the root, one record per item with its
 * links as ordered child entries, and any retired IDs. Decoding runs in a fixed order: readRecords
 * builds unlinked items and collects link maps, validateGraph checks the link structure, and only
 * then does link attach children. download rebuilds a full snapshot from a delta by merging it
 * over the re-encoded baseline. Action encoders and decoders share exact field counts, so each
 * decoder accepts only what its encoder writes.
 */
package edu.nornedor.cs.multilist.sharing

import edu.nornedor.cs.multilist.model.Id
import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.model.MilliDate
import edu.nornedor.cs.multilist.model.Sharing
import edu.nornedor.cs.multilist.model.SyncEdit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Rejects leading zeros, plus signs, fractions and exponents. "-0" and "12" match, but "012" and
 * "1e3" do not.
 */
private val integerLiteral = Regex("-?(0|[1-9][0-9]*)")

/**
 * A null id writes a JSON null rather than omitting the key.
 */
fun JsonObjectBuilder.put(key: String, id: Id?): JsonElement? = put(key, id?.toString())

fun integer(element: JsonElement) =
    if (element is JsonPrimitive && !element.isString && integerLiteral.matches(element.content)) {
      // Digits beyond the Long range, such as 9223372036854775808, match the pattern but
      // toLongOrNull returns null, so long_ throws.
      element.content.toLongOrNull()
    } else null

@Throws(JsonFormatException::class)
fun JsonElement.asObject() =
    this as? JsonObject ?: throw JsonFormatException("Expected an object.")

@Throws(JsonFormatException::class)
fun JsonElement.asString() =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw JsonFormatException("Expected a string.")

@Throws(JsonFormatException::class)
private fun JsonObject.field(key: String) =
    this[key] ?: throw JsonFormatException("Missing field $key.")

@Throws(JsonFormatException::class)
fun JsonObject.obj(key: String) =
    field(key) as? JsonObject ?: throw JsonFormatException("Expected an object for $key.")

@Throws(JsonFormatException::class)
fun JsonObject.arr(key: String) =
    field(key) as? JsonArray ?: throw JsonFormatException("Expected an array for $key.")

fun JsonObject.str(key: String) =
    (field(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw JsonFormatException("Expected a string for $key.")

@Throws(JsonFormatException::class)
fun JsonObject.bool(key: String) =
    (field(key) as? JsonPrimitive)
        ?.takeIf { !it.isString }
        ?.booleanOrNull
        ?: throw JsonFormatException("Expected true or false for $key.")

@Throws(JsonFormatException::class)
fun JsonObject.optBool(key: String) = containsKey(key) && bool(key)

@Throws(JsonFormatException::class)
fun JsonObject.long_(key: String) =
    integer(field(key)) ?: throw JsonFormatException("Expected an integer for $key.")

/**
 * A missing key and an explicit JSON null are treated alike.
 */
fun JsonObject.isNull(key: String) = this[key] == null || this[key] is JsonNull

object WireJson {

    fun textBytes(text: String): Int {
        var size = 2
        var previous = '\u0000'
        var index = 0
        while (index < text.length) {
            val character = text[index]
            size += when (character) {
                '\\', '"', '\b', '\t', '\n', '\u000C', '\r' -> 2
                '/' -> if (previous == '<') 2 else 1
                in '\u0000'..'\u001F', in '\u0080'..'\u009F',
                in '\u2000'..'\u20FF' -> 6
                else -> when {
                    character.code < 0x80 -> 1
                    character.code < 0x800 -> 2
                    // A high surrogate followed by a low surrogate is consumed as a pair; the low
                    // surrogate becomes the previous character for the next step.
                    character.isHighSurrogate()
                            && index + 1 < text.length
                            && text[index + 1].isLowSurrogate() -> {
                        // A surrogate pair counts as one four-byte character.
                        previous = text[index + 1]
                        index += 2
                        size += 4
                        continue
                    }
                    // An unpaired surrogate is counted as one byte.
                    character.isSurrogate() -> 1
                    else -> 3
                }
            }
            previous = character
            index++
        }
        return size
    }

    /**
     * Any string that Id.parseOrNull rejects becomes a format error.
     */
    @Throws(JsonFormatException::class)
    fun id(id: String): Id =
        Id.parseOrNull(id)
            ?: throw JsonFormatException("Expected a canonical UUID.")

    // Encodes only the items reachable from the root.
    fun snapshot(snapshot: Sharing.Snapshot): JsonObject {
        // If the root is not among the items, nothing is reachable, so no item records are
        // written.
        val rootItem = snapshot.items[snapshot.root]
        val reachable = rootItem?.reachableItems() ?: emptySet()
        // Filtering the map values instead of the reachable set keeps the items in the snapshot's
        // map order.
        val visible = snapshot.items.values.filter(reachable::contains)
        return records(snapshot, visible)
    }

    /**
     * Writes a graph for the given items, adding "retiredItems" only when the set is non-empty.
     */
    fun records(
        snapshot: Sharing.Snapshot,
        items: Iterable<Item>
    ): JsonObject {
        val graph = graphJson(snapshot, items)
        if (snapshot.retiredItems.isEmpty()) return graph
        return JsonObject(graph + ("retiredItems" to strings(snapshot.retiredItems)))
    }

    /**
     * Writes every stored item, including items the root cannot reach, but never writes
     * retiredItems.
     */
    fun storedGraph(graph: Sharing.Snapshot) =
        graphJson(graph, graph.items.values)

    private fun graphJson(
        snapshot: Sharing.Snapshot,
        records: Iterable<Item>
    ): JsonObject {
        // Each record gets the version stored for its item, or none when the snapshot has no
        // version for it.
        val items = buildJsonArray {
            records.forEach { item ->
                add(record(item, snapshot.versions[item.id()]))
            }
        }
        return buildJsonObject {
            put("root", snapshot.root)
            put("items", items)
            // "removed" is written only when the root has no item. decodeGraph requires this flag
            // to match the root's absence.
            if (snapshot.items[snapshot.root] == null)
                put("removed", true)
        }
    }

    /**
     * "due" is written as JSON null when the item has no due date. "version" is omitted when there
     * is none.
     */
    private fun record(item: Item, version: Id?) =
        buildJsonObject {
            put("id", item.id())
            put("name", item.name())
            put("note", item.note())
            put("due", item.dueDate()?.timeMillis)
            put("oneShot", item.removeWhenComplete())
            put("completed", item.isComplete)
            if (version != null) put("version", version)
            put("completionIds", strings(item.completionIds(version)))
            put("children", links(item))
        }

    /**
     * Writes one entry per link, not per child. A child linked twice appears twice, once with each
     * link ID, in orderedKids order.
     */
    internal fun links(item: Item): JsonArray = buildJsonArray {
        item.orderedKids().forEach { kid ->
            item.linkIds(kid).forEach { linkId ->
                add(buildJsonObject {
                    put("itemId", kid.id())
                    put("id", linkId)
                })
            }
        }
    }

    @Throws(JsonFormatException::class)
    fun snapshot(json: JsonObject) = decodeGraph(json, stored = false)

    // A reply carries either a complete snapshot or a delta on the confirmed
    // baseline; a delta is applied here to derive the next snapshot.
    @Throws(JsonFormatException::class)
    fun download(reply: JsonObject, baseline: Sharing.Snapshot?): Sharing.Snapshot {
        // Having both "snapshot" and "delta", or neither, fails.
        return when {
            ("snapshot" in reply) == ("delta" in reply) ->
                throw JsonFormatException("Expected one sync download.")
            "snapshot" in reply -> snapshot(reply.obj("snapshot"))
            else -> {
                val delta = reply.obj("delta")
                val root = id(delta.str("root"))
                // A delta can only apply to a baseline that has the same root and still holds that
                // root's item.
                if (baseline == null || root != baseline.root
                    || baseline.items[root] == null)
                    throw JsonFormatException("Missing confirmed list for incremental sync.")
                val changed = delta.arr("items")
                val removed = delta.optBool("removed")
                val reported = delta.containsKey("retiredItems")
                // A delta with no changes, no removal flag and no retired list returns the
                // baseline object itself.
                if (!removed && changed.isEmpty() && !reported) return baseline
                val retired = baseline.retiredItems.toMutableSet()
                if (reported)
                    retired += ids(delta.arr("retiredItems"))
                // A removed root is decoded with removed=true and stored=false. decodeGraph then
                // accepts this only when the delta's item list is empty.
                if (removed) return snapshot(buildJsonObject {
                    put("root", root)
                    put("retiredItems", strings(retired))
                    put("removed", true)
                    put("items", changed)
                })
                val records = linkedMapOf<Id, JsonObject>()
                // The baseline is re-encoded so its records can be merged with the delta's records
                // by ID. Delta records replace baseline records that have the same ID.
                snapshot(baseline).arr("items").forEach { value ->
                    val record = value.asObject()
                    records[id(record.str("id"))] = record
                }
                val reportedIds = hashSetOf<Id>()
                changed.forEach { value ->
                    val record = value.asObject()
                    val id = id(record.str("id"))
                    if (!reportedIds.add(id))
                        throw JsonFormatException("Duplicate item.")
                    records[id] = record
                }
                // Collect the records reachable from the root.
                val closure = mutableListOf<JsonElement>()
                // Runs a breadth-first walk from the root over the merged records. Baseline items
                // that are no longer linked are dropped. For example, if baseline R has children A
                // and B and the delta sends R with children A and C plus record C, the closure is
                // R, A, C and B is left out.
                val seen = hashSetOf<Id>()
                val queue = ArrayDeque<Id>().also { it.add(root) }
                while (queue.isNotEmpty()) {
                    val item = queue.removeFirst()
                    // An item reached through several links is added to the closure once.
                    if (!seen.add(item)) continue
                    val record = records[item]
                        ?: throw JsonFormatException("Missing child item.")
                    closure += record
                    record.arr("children").forEach { value ->
                        queue += id(value.asObject().str("itemId"))
                    }
                }
                // Every record sent in the delta must end up reachable from the root.
                if (!seen.containsAll(reportedIds))
                    throw JsonFormatException("Unreachable item in sync download.")
                // The closure is decoded as a full graph, so it is validated again, and any
                // reported retired ID that is still live is rejected.
                snapshot(buildJsonObject {
                    put("root", root)
                    put("retiredItems", strings(retired))
                    put("items", JsonArray(closure))
                })
            }
        }
    }

    @Throws(JsonFormatException::class)
    fun storedGraph(json: JsonObject) = decodeGraph(json, stored = true)

    @Throws(JsonFormatException::class)
    private fun decodeGraph(
        json: JsonObject,
        stored: Boolean
    ): Sharing.Snapshot {
        val root = id(json.str("root"))
        val items = linkedMapOf<Id, Item>()
        val versions = linkedMapOf<Id, Id>()
        val graph = readRecords(json.arr("items"), items, versions)
        // "removed" must be true exactly when the root has no record. A synced graph with a
        // removed root must also have no items at all.
        val rootRemoved = json.optBool("removed")
        if (rootRemoved == (root in items) ||
            (rootRemoved && !stored && items.isNotEmpty())
        ) {
            throw JsonFormatException("Invalid list root.")
        }
        validateGraph(root, graph, stored)
        link(items, graph)
        // A missing "retiredItems" key means no retired items. Duplicates in the array fail in
        // ids.
        val retired = if ("retiredItems" in json) {
            ids(json.arr("retiredItems")).toHashSet()
        } else {
            emptySet()
        }
        if (retired.any(items::containsKey)) {
            throw JsonFormatException("A retired item is still live.")
        }
        // A stored graph may lack its root while still retaining other items.
        return Sharing.Snapshot(root, items, versions, retired)
    }

    // Links items only after the whole graph has been validated.
    private fun link(
        items: MutableMap<Id, Item>,
        graph: Map<Id, Map<Id, Id>>
    ) {
        graph.forEach { (id, links) ->
            val item = items.getValue(id)
            links.forEach { (linkId, kid) ->
                item.addSharedKid(items.getValue(kid), linkId)
            }
        }
    }

    /**
     * Creates one item per record and records its version. Links are returned as a map from each
     * item ID to its link-ID-to-child map, without attaching children yet.
     */
    @Throws(JsonFormatException::class)
    private fun readRecords(
        json: JsonArray,
        items: MutableMap<Id, Item>,
        versions: MutableMap<Id, Id>
    ): LinkedHashMap<Id, Map<Id, Id>> {
        val graph = linkedMapOf<Id, Map<Id, Id>>()
        val linkIds = hashSetOf<Id>()
        json.forEach { value ->
            val record = value.asObject()
            val id = id(record.str("id"))
            val item = Item.sharedItem(id).also {
                it.setName(record.str("name"))
                it.setNote(record.str("note"))
                // A missing "oneShot" leaves the new item's default setting unchanged.
                it.setDueDate(if (record.isNull("due")) null
                    else MilliDate(record.long_("due")))
                if ("oneShot" in record) {
                    it.setRemoveOnFulfill(record.bool("oneShot"))
                }
            }
            val version = id(record.str("version"))
            val isComplete = record.bool("completed")
            // When "completionIds" is absent, a completed item gets its own version as its single
            // completion ID. The flag must always agree with whether the list is non-empty.
            val completionIds = if ("completionIds" in record)
                ids(record.arr("completionIds"))
            else if (isComplete) listOf(version) else emptyList()
            if (isComplete != completionIds.isNotEmpty()) {
                throw JsonFormatException("Inconsistent completion state.")
            }
            item.applyCompletionIds(completionIds)
            // A second record with the same ID fails before its version or links overwrite the
            // first.
            if (items.put(id, item) != null) {
                throw JsonFormatException("Duplicate item.")
            }
            versions[id] = version
            graph[id] = readLinks(record, linkIds)
        }
        return graph
    }

    /**
     * The linkIds set is shared across every record of a graph, so a link ID must be unique in the
     * whole graph, not just under one parent.
     */
    @Throws(JsonFormatException::class)
    internal fun readLinks(
        record: JsonObject,
        linkIds: MutableSet<Id>
    ): Map<Id, Id> {
        val links = linkedMapOf<Id, Id>()
        record.arr("children").forEach { value ->
            val link = value.asObject()
            val kid = id(link.str("itemId"))
            val linkId = id(link.str("id"))
            links[linkId] = kid
            if (!linkIds.add(linkId)) {
                throw JsonFormatException("Duplicate link ID.")
            }
        }
        return links
    }

    // Stored graphs may have several roots; otherwise every item must be
    // reachable from the given root.
    @Throws(JsonFormatException::class)
    internal fun validateGraph(
        root: Id?,
        graph: Map<Id, Map<Id, Id>>,
        stored: Boolean
    ) {
        // Counts each item's parents, one per link. A child missing from the graph fails at once.
        val incoming = graph.keys.associateWithTo(hashMapOf<Id, Int>()) { 0 }
        graph.values.forEach { links ->
            links.values.forEach { kid ->
                incoming[kid]
                    ?: throw JsonFormatException("Missing child item.")
                incoming[kid] = incoming.getValue(kid) + 1
            }
        }
        // The root, when it has a record, must have no parents.
        if (root != null && root in incoming && incoming[root] != 0) {
            throw JsonFormatException("List root has a parent.")
        }
        val queue = ArrayDeque<Id>()
        // Runs a topological walk that removes one parent count per link. A stored graph starts
        // from every parentless item; a synced graph starts only from the root. For example, with
        // R→A, A→B and B→A, A's count drops from 2 to 1, so the walk processes only R and 1 ≠ 3
        // fails.
        if (stored) incoming.filterValues { it == 0 }.keys.forEach(queue::add)
        else if (root != null && root in incoming) queue.add(root)
        var ordered = 0
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            ordered++
            for (kid in graph.getValue(id).values) {
                val parents = incoming.getValue(kid) - 1
                incoming[kid] = parents
                if (parents == 0) queue.add(kid)
            }
        }
        // Fewer processed items than records means a cycle or, for a synced graph, an item not
        // reachable from the root. With no usable root, only an empty graph passes.
        if (ordered != graph.size) {
            throw JsonFormatException("List has a cycle or unreachable items.")
        }
    }

    fun actions(operations: List<Sharing.Action>) =
        JsonArray(operations.map(::operation))

    /**
     * Any action that is not a SyncEdit is cast to Sharing.Checkoff. A completion writes 3 fields,
     * and reopening writes 4, adding the completion IDs it observed.
     */
    fun operation(action: Sharing.Action): JsonObject =
        if (action is SyncEdit) edit(action) else (action as Sharing.Checkoff).let {
            buildJsonObject {
                put("opId", it.opId)
                put("itemId", it.itemId)
                put("type", if (it.completed) "completeItem" else "openItem")
                if (!it.completed) put("observedCompletionIds", strings(it.observedCompletionIds()))
            }
        }

    @Throws(JsonFormatException::class)
    fun checkoff(json: JsonObject): Sharing.Checkoff {
        val type = json.str("type")
        val opId = id(json.str("opId"))
        val itemId = id(json.str("itemId"))
        return when {
            // The field counts match what operation writes. Because all named fields are also
            // read, an object with an extra key cannot pass.
            type == "completeItem" && json.size == 3 ->
                Sharing.Checkoff.complete(opId, itemId)
            type == "openItem" && json.size == 4 ->
                Sharing.Checkoff.openItem(opId, itemId,
                    ids(json.arr("observedCompletionIds")))
            else -> throw JsonFormatException("Invalid completion action.")
        }
    }

    /**
     * Each kind writes opId and type plus its own fields. The totals of 6, 5, 4, 6 and 5 match the
     * arities that action requires.
     */
    private fun edit(edit: SyncEdit) = buildJsonObject {
        put("opId", edit.opId)
        when (edit.kind) {
            SyncEdit.Kind.CREATE -> {
                put("type", "createItem")
                put("itemId", edit.itemId)
                put("parentId", edit.parentId)
                put("linkId", edit.linkId)
                put("initialValues", buildJsonObject {
                    put("name", edit.name)
                    put("note", edit.note)
                    // A created item's due date is taken from afterDue.
                    put("due", edit.afterDue)
                    put("oneShot", edit.oneShot)
                })
            }
            SyncEdit.Kind.ADD -> {
                put("type", "addLink")
                put("parentId", edit.parentId)
                put("childId", edit.itemId)
                put("linkId", edit.linkId)
            }
            SyncEdit.Kind.REMOVE -> {
                put("type", "removeLink")
                put("parentId", edit.parentId)
                put("linkId", edit.linkId)
            }
            SyncEdit.Kind.CONTENT -> {
                put("type", "editContent")
                put("itemId", edit.itemId)
                put("field", edit.field)
                put("before", edit.before)
                put("after", edit.after)
            }
            SyncEdit.Kind.DUE -> {
                put("type", "setDueDate")
                put("itemId", edit.itemId)
                put("before", edit.beforeDue)
                put("after", edit.afterDue)
            }
        }
    }

    // Each action type requires an exact number of fields.
    @Throws(JsonFormatException::class)
    fun action(json: JsonObject): Sharing.Action {
        val type = json.str("type")
        val op = id(json.str("opId"))
        return when (type) {
            "createItem" -> {
                // requireArity only counts keys. Together with the required reads of every named
                // field, it rejects both missing and extra keys.
                json.requireArity(6)
                val initial = json.obj("initialValues")
                initial.requireArity(4)
                SyncEdit.create(op, id(json.str("itemId")),
                    id(json.str("parentId")), id(json.str("linkId")),
                    initial.str("name"), initial.str("note"),
                    initial.due("due"), initial.bool("oneShot"))
            }
            "addLink" -> {
                json.requireArity(5)
                SyncEdit.add(op, id(json.str("parentId")),
                    id(json.str("childId")), id(json.str("linkId")))
            }
            "removeLink" -> {
                json.requireArity(4)
                SyncEdit.remove(op, id(json.str("parentId")),
                    id(json.str("linkId")))
            }
            "editContent" -> {
                json.requireArity(6)
                val field = json.str("field")
                // Only "name" and "note" are editable through editContent.
                if (field != "name" && field != "note")
                    throw JsonFormatException("Invalid item field.")
                SyncEdit.content(op, id(json.str("itemId")), field,
                    json.str("before"), json.str("after"))
            }
            "setDueDate" -> {
                json.requireArity(5)
                SyncEdit.due(op, id(json.str("itemId")),
                    json.due("before"), json.due("after"))
            }
            "openItem", "completeItem" -> checkoff(json)
            else -> throw JsonFormatException("Unknown sync action.")
        }
    }

    @Throws(JsonFormatException::class)
    private fun JsonObject.due(field: String): Long? {
        // A missing key is an error, while an explicit JSON null means no due date.
        val value = this[field] ?: throw JsonFormatException(
            "Missing field $field." )
        if (value is JsonNull) return null
        return integer(value) ?: throw JsonFormatException("Invalid due date.")
    }

    @Throws(JsonFormatException::class)
    private fun JsonObject.requireArity(fields: Int) {
        if (size != fields) throw JsonFormatException("Invalid action fields.")
    }

    @Throws(JsonFormatException::class)
    internal fun ids(json: JsonArray): List<Id> {
        val result = mutableListOf<Id>()
        val seen = hashSetOf<Id>()
        json.forEach { value ->
            val id = id(value.asString())
            if (!seen.add(id)) throw JsonFormatException("Duplicate completion ID.")
            result += id
        }
        return result
    }

    internal fun strings(values: Iterable<Id>) = JsonArray(values.map { JsonPrimitive(it.toString()) })
}
