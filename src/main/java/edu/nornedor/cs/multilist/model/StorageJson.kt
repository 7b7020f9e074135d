/*
 * Defines the stored document: header fields "format", "version" and "kind", the root ID, a flat
 * "items" array whose entries name their children by link, and an optional "sharing" section.
 * Encoding walks the item graph breadth first from the root and from any subscribed items, and
 * writes each item once. Decoding creates every item first, keyed by ID, and validates the link
 * graph through WireJson. Only then does it connect children and rebuild the sharing state, which
 * refers to items by ID. Each reader calls checkHeader before it reads anything else.
 */
package edu.nornedor.cs.multilist.model

import edu.nornedor.cs.multilist.sharing.JsonFormatException
import edu.nornedor.cs.multilist.sharing.WireJson
import edu.nornedor.cs.multilist.sharing.arr
import edu.nornedor.cs.multilist.sharing.asObject
import edu.nornedor.cs.multilist.sharing.asString
import edu.nornedor.cs.multilist.sharing.bool
import edu.nornedor.cs.multilist.sharing.isNull
import edu.nornedor.cs.multilist.sharing.long_
import edu.nornedor.cs.multilist.sharing.obj
import edu.nornedor.cs.multilist.sharing.put
import edu.nornedor.cs.multilist.sharing.str
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The JSON document format for models and checklists. */
internal object StorageJson {
    /** Value of the "format" field of every document. */
    private const val FORMAT = "multilist"

    /** Storage format version written into every document; newer versions are rejected on read. */
    const val VERSION = 1

    // Document. -------------------------------------------------------------------------------

    /** The document for [model]; includes sharing information. */
    fun model(model: Model): JsonObject {
        // This is null for a model without sharing; the document then gets no "sharing" key and no
        // extra items.
        val sharing = model.sharingIfPresent()
        // Subscribed items are written out as well, even when they are not reachable from the root.
        val extra = ArrayList<Item>()
        if (sharing != null) {
            // Adding subscribed items to the output lets decodeSharing find every subscribed ID in
            // the decoded items.
            for (subscription in sharing.subscriptions()) extra.addAll(subscription.items.values)
        }
        return document("model", model.root, extra, sharing?.let { sharing(it) })
    }

    /** The document for [checklist]; never contains sharing information. */
    fun checklist(checklist: Item): JsonObject = document("checklist", checklist, emptyList(), null)

    /**
     * The header is validated first, so an unreadable document throws instead of returning false.
     */
    fun isModel(json: JsonObject): Boolean {
        checkHeader(json)
        return json.str("kind") == "model"
    }

    /** Decode a model; requires "kind": "model". */
    fun model(json: JsonObject): Model {
        if (!isModel(json)) throw JsonFormatException("Expected a model.")
        val items = decodeItems(json)
        // The !! holds because decodeItems has already rejected documents that lack the root item.
        val model = Model(items[WireJson.id(json.str("root"))]!!)
        // Sharing is restored only when the key is present. When present, it must be an object.
        if (json.containsKey("sharing")) model.restoreSharing(decodeSharing(json.obj("sharing"), items))
        return model
    }

    /** Decode a checklist; rejects "kind": "model" inputs and any sharing information. */
    fun checklist(json: JsonObject): Item {
        // The kind check runs before the sharing check, so a model document is reported as
        // "Expected a list."
        if (isModel(json)) throw JsonFormatException("Expected a list.")
        if (json.containsKey("sharing")) throw JsonFormatException("An exported list has no sharing state.")
        return decodeItems(json)[WireJson.id(json.str("root"))]!!
    }

    /** Rejects files this build cannot read, before anything else is interpreted. */
    private fun checkHeader(json: JsonObject) {
        // "format" must be a string primitive equal to FORMAT; a number or a missing key fails
        // here.
        val format = json["format"]
        if (format !is JsonPrimitive || !format.isString || format.content != FORMAT) {
            throw JsonFormatException("Not a MultiList document.")
        }
        // Accepted versions run from 1 to VERSION. Version 2 fails with "newer format, version 2",
        // and version 0 fails as invalid.
        val version = json.long_("version")
        if (version > VERSION) {
            throw JsonFormatException("This document uses a newer format, version $version.")
        }
        if (version < 1) throw JsonFormatException("Invalid format version.")
        val kind = json.str("kind")
        if (kind != "model" && kind != "checklist") throw JsonFormatException("Unknown document kind.")
    }

    /** Serialize the graph reachable from [root] plus [extra], in a deterministic order. */
    private fun document(
        kind: String,
        root: Item,
        extra: Collection<Item>,
        sharing: JsonObject?,
    ): JsonObject {
        // Reachable items, breadth first, in sibling order.
        val ordered = ArrayList<Item>()
        // An item reached through several parents, or listed both in extra and under the root, is
        // written once.
        val seen = HashSet<Item>()
        val queue = ArrayDeque<Item>()
        // The queue order fixes the output order. With root R having kids A and B, and one extra
        // item X, the items come out as R, X, A, B.
        queue.add(root)
        queue.addAll(extra)
        while (queue.isNotEmpty()) {
            val item = queue.removeFirst()
            if (seen.add(item)) {
                ordered.add(item)
                queue.addAll(item.orderedKids())
            }
        }
        // Two distinct Item objects with the same ID cause an IllegalStateException. This is not
        // one of the exceptions Storage converts.
        val byId = HashMap<Id, Item>()
        for (item in ordered) {
            if (byId.put(item.id(), item) != null) error("Two items have the ID ${item.id()}.")
        }

        return buildJsonObject {
            put("format", FORMAT)
            put("version", VERSION)
            put("kind", kind)
            put("root", root.id())
            // Items keep their breadth-first order, so the root is always the first entry.
            put("items", buildJsonArray {
                for (item in ordered) add(item(item))
            })
            // The "sharing" key is written only for models that have sharing state.
            if (sharing != null) put("sharing", sharing)
        }
    }

    private fun item(item: Item): JsonObject = buildJsonObject {
        put("id", item.id())
        put("name", item.name())
        put("note", item.note())
        // A missing due date is written as JSON null. The reader requires the key but accepts
        // null.
        put("due", item.dueDate()?.timeMillis)
        put("oneShot", item.removeWhenComplete())
        put("completed", item.isComplete())
        put("showCompleted", item.showComplete())
        // The key is left out when no order is set. ALPHABETIC is written as "name" and every
        // other order as "date".
        item.sortOrder()?.let { put("sort", if (it == SortOrder.ALPHABETIC) "name" else "date") }
        put("children", WireJson.links(item))
        // The key is left out when null; decodeItems treats that as "unrecorded".
        item.storedCompletionIds()?.let { put("completionIds", WireJson.strings(it)) }
    }

    // Items. ----------------------------------------------------------------------------------

    private fun decodeItems(json: JsonObject): Map<Id, Item> {
        // The root is read first, but its presence among the items is checked only after the loop.
        val root = WireJson.id(json.str("root"))
        val items = LinkedHashMap<Id, Item>()
        val links = LinkedHashMap<Id, Map<Id, Id>>()
        val linkIds = HashSet<Id>()
        for (element in json.arr("items")) {
            val o = element.asObject()
            val id = WireJson.id(o.str("id"))
            val item = Item.sharedItem(id)
            item.setName(o.str("name"))
            item.setNote(o.str("note"))
            // A missing key is an error, while an explicit null means no due date.
            if (!o.containsKey("due")) throw JsonFormatException("Missing field due.")
            item.setDueDate(if (o.isNull("due")) null else MilliDate(o.long_("due")))
            item.setRemoveOnFulfill(o.bool("oneShot"))
            item.setShowComplete(o.bool("showCompleted"))
            // Without "sort", the item keeps whatever order sharedItem gave it.
            if (o.containsKey("sort")) {
                item.setSortOrder(when (o.str("sort")) {
                    "name" -> SortOrder.ALPHABETIC
                    "date" -> SortOrder.DUE_DATE
                    else -> throw JsonFormatException("Unknown sort order.")
                })
            }
            // An absent "completionIds" leaves the item unrecorded; a present list must be non-empty
            // exactly when the item is completed.
            val stored =
                if (o.containsKey("completionIds")) WireJson.ids(o.arr("completionIds")) else null
            val complete = o.bool("completed")
            // With a stored list, completed true needs a non-empty list and completed false needs
            // an empty one. For example, completed true with [] throws, and an absent list skips
            // the check.
            if (stored != null && complete == stored.isEmpty()) {
                throw JsonFormatException("Inconsistent completion state.")
            }
            item.restoreCompletion(complete, stored)
            // The item is fully built before the duplicate check, so a repeated ID fails only
            // after its fields are read.
            if (items.put(id, item) != null) throw JsonFormatException("Duplicate item.")
            // linkIds is shared across every item's call, so readLinks sees the link IDs gathered
            // from earlier items.
            links[id] = WireJson.readLinks(o, linkIds)
        }
        if (!items.containsKey(root)) throw JsonFormatException("Missing root item.")
        // The graph is validated before any child is attached, so a rejected document leaves no
        // partly connected items.
        WireJson.validateGraph(root, links, stored = true)
        for ((parent, kids) in links) {
            // The parent lookup succeeds because the keys of links come from the same loop that
            // fills items.
            for ((link, kid) in kids) items[parent]!!.addSharedKid(items[kid]!!, link)
        }
        return items
    }

    // Sharing state. --------------------------------------------------------------------------

    private fun sharing(sharing: Sharing): JsonObject = buildJsonObject {
        put("home", sharing.confirmedHome())
        put("outbox", WireJson.strings(sharing.outbox()))
        put("subscriptions", buildJsonArray {
            for (subscription in sharing.subscriptions()) {
                // The snapshot is read once, so the null test and the records call see the same
                // value.
                val confirmed = subscription.confirmed
                add(buildJsonObject {
                    put("url", subscription.url)
                    put("items", WireJson.strings(subscription.items.keys))
                    put("versions", buildJsonObject {
                        // Version keys are written as ID strings, and decodeSharing parses them
                        // back with WireJson.id.
                        for ((id, version) in subscription.versions) put(id.toString(), version)
                    })
                    put("cursor", subscription.cursor)
                    // No snapshot is written as an explicit null.
                    put(
                        "confirmed",
                        if (confirmed == null) JsonNull
                        else WireJson.records(confirmed, confirmed.items.values),
                    )
                    // Pending actions are written per subscription; their op IDs must match the
                    // top-level "outbox" on read.
                    put("pending", WireJson.actions(subscription.pending))
                    put("drafts", WireJson.actions(subscription.drafts))
                    put("refreshRequired", subscription.refreshRequired)
                })
            }
        })
    }

    /**
     * The subscriptions are rebuilt from their stored fields, and then a new Sharing is filled
     * through restore.
     */
    private fun decodeSharing(json: JsonObject, items: Map<Id, Item>): Sharing {
        val subscriptions = ArrayList<Sharing.Subscription>()
        // Both sets span all subscriptions. URLs must be unique, and pending op IDs must be unique
        // across the whole document.
        val urls = HashSet<String>()
        val opIds = HashSet<Id>()
        for (element in json.arr("subscriptions")) {
            val o = element.asObject()
            val url = o.str("url")
            if (!urls.add(url)) throw JsonFormatException("Duplicate subscription.")
            val tree = LinkedHashMap<Id, Item>()
            for (id in o.arr("items")) {
                val itemId = WireJson.id(id.asString())
                // Every subscribed ID must name a decoded item; model() ensures this by writing
                // subscribed items as extras.
                tree[itemId] = items[itemId]
                    ?: throw JsonFormatException("Missing subscribed item.")
            }
            val subscription = Sharing.Subscription(url, tree)
            for ((id, version) in o.obj("versions")) subscription.versions[WireJson.id(id)] =
                WireJson.id(version.asString())
            subscription.cursor = o.optionalString("cursor")
            // An explicit null means no confirmed snapshot. Any other value must be an object.
            subscription.confirmed =
                if (o.isNull("confirmed")) null else WireJson.storedGraph(o.obj("confirmed"))
            for (element in o.arr("pending")) {
                val action = WireJson.action(element.asObject())
                if (!opIds.add(action.opId())) throw JsonFormatException("Duplicate pending action.")
                subscription.pending.add(action)
            }
            for (element in o.arr("drafts")) {
                // A draft that decodes to anything other than a SyncEdit is rejected.
                subscription.drafts.add(
                    WireJson.action(element.asObject()) as? SyncEdit
                        ?: throw JsonFormatException("Invalid draft."))
            }
            subscription.refreshRequired = o.bool("refreshRequired")
            subscriptions.add(subscription)
        }
        val outbox = WireJson.ids(json.arr("outbox"))
        // The outbox is compared as a set. Outbox [a, b] matches pending b, a, and [a, a] also
        // matches a single pending a.
        if (outbox.toHashSet() != opIds) {
            throw JsonFormatException("The outbox does not match the pending actions.")
        }
        // "home" must be present but may be null.
        return Sharing().apply { restore(json.optionalString("home"), outbox, subscriptions) }
    }

    private fun JsonObject.optionalString(key: String): String? {
        // A missing key is an error, and only an explicit JSON null yields null.
        val element = this[key] ?: throw JsonFormatException("Missing field $key.")
        return if (element is JsonNull) null else element.asString()
    }
}
