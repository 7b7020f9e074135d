/*
 * Checks the JSON exchanged with the sharing server: encoding a published snapshot and decoding it
 * back, the body of a sync request, merging a delta over a baseline, refusing malformed replies,
 * and validating stored graphs. Every test starts from a fixture graph with a root named Trip and
 * one kid named Tent, and Tent has a note, a due date and stored completion ids. The requests are
 * built by SharingProtocol and read back through WireJson, so each check covers both directions of
 * the same format.
 */
package edu.nornedor.cs.multilist.sharing

import edu.nornedor.cs.multilist.model.Id
import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.model.MilliDate
import edu.nornedor.cs.multilist.model.Sharing
import edu.nornedor.cs.multilist.model.SyncEdit
import edu.nornedor.cs.multilist.model.randomId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WireJsonTest {
    private val root = Item.sharedItem(randomId()).also { it.setName("Trip") }
    private val tent = Item.sharedItem(randomId()).also {
        it.setName("Tent")
        it.setNote("blue")
        it.setDueDate(MilliDate(7_000L))
        it.applyCompletionIds(listOf(randomId()))
    }
    private val link = randomId()
    /**
     * The link is added after the snapshot is built, but the snapshot holds the same item
     * instances, so the link is still part of it.
     */
    private val snapshot = Sharing.Snapshot(root.id(), linkedMapOf(root.id() to root, tent.id() to tent),
        linkedMapOf(root.id() to randomId(), tent.id() to randomId())).also { root.addSharedKid(tent, link) }

    /**
     * Fails when the text is not a JSON object.
     */
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun publishedSnapshotRoundTrips() {
        // The URL needs no live server here: only the request that is built is checked.
        val request = SharingProtocol.publish("http://localhost:1/multilist/${root.id()}", "token", snapshot)
        assertEquals("PUT", request.method)
        val decoded = WireJson.snapshot(json(request.body!!))
        assertEquals(snapshot.versions, decoded.versions)
        val copy = decoded.items.getValue(root.id()).orderedKids().single()
        // The decoded root keeps the original link id to its kid.
        assertEquals(listOf(link), decoded.items.getValue(root.id()).linkIds(copy))
        assertEquals(listOf("Tent", "blue"), listOf(copy.name(), copy.note()))
        assertEquals(7_000L, copy.dueDate()!!.timeMillis)
        // The completion ids set on Tent survive the round trip.
        assertEquals(tent.completionIds(null), copy.completionIds(null))
    }

    @Test
    fun syncRequestCarriesTheActionsAndCursor() {
        // One action of each kind: a checkoff, a create edit and a content edit.
        val actions = listOf(
            Sharing.Checkoff.complete(randomId(), tent.id()),
            SyncEdit.create(randomId(), randomId(), root.id(), randomId(), "Map", "", null, false),
            SyncEdit.content(randomId(), tent.id(), "note", "blue", "green"),
        )
        val body = json(SharingProtocol.sync("http://localhost:1/multilist/x", actions, null, "c").body!!)
        assertEquals("c", body.str("cursor"))
        val decoded = body.arr("operations").map { WireJson.action(it.asObject()) }
        // Actions are compared by their encoded operations rather than as objects.
        assertEquals(actions.map { WireJson.operation(it) }, decoded.map { WireJson.operation(it) })
    }

    @Test
    fun deltaIsMergedOverTheBaseline() {
        val map = randomId()
        // Takes the root's encoded record from the full snapshot to use as the base for the delta.
        val record = WireJson.snapshot(snapshot).arr("items").first { it.jsonObject.str("id") == root.id().toString() }
        val delta = buildJsonObject {
            put("root", root.id().toString())
            put("items", buildJsonArray {
                // Keeps the root's other fields but replaces its children with a single link to
                // the new item.
                add(JsonObject(record.jsonObject + ("children" to buildJsonArray {
                    add(buildJsonObject { put("itemId", map.toString()); put("id", randomId().toString()) })
                })))
                add(buildJsonObject {
                    put("id", map.toString()); put("name", "Map"); put("note", ""); put("due", null as Long?)
                    put("version", map.toString()); put("completed", false); put("children", buildJsonArray {})
                })
            })
        }
        val merged = WireJson.download(buildJsonObject { put("delta", delta) }, snapshot)
        // Tent is no longer linked from the root, so the merged graph holds only the root and the
        // new item.
        assertEquals(setOf(root.id(), map), merged.items.keys)
        val empty = buildJsonObject { put("root", root.id().toString()); put("items", buildJsonArray {}) }
        // A delta with no items returns the baseline instance itself.
        assertSame(snapshot, WireJson.download(buildJsonObject { put("delta", empty) }, snapshot))
    }

    @Test
    fun malformedRepliesAreRefused() {
        val graph = WireJson.snapshot(snapshot)
        // A reply that carries both a snapshot and a delta is refused.
        val both = buildJsonObject { put("snapshot", graph); put("delta", graph) }
        assertThrows(JsonFormatException::class.java) { WireJson.download(both, snapshot) }
        // Only Tent has an empty children array, so it gains a link back to the root, which makes
        // a cycle.
        val cycle = graph.toString().replace("\"children\":[]",
            "\"children\":[{\"itemId\":\"${root.id()}\",\"id\":\"${randomId()}\"}]")
        assertThrows(JsonFormatException::class.java) { WireJson.snapshot(json(cycle)) }
        // A success status with a malformed body gives the generic message.
        val error = assertThrows(SharingException::class.java) { SharingProtocol.snapshot(200, "{\"root\":1}") }
        assertEquals("The server sent an invalid response.", error.message)
        // A 404 status surfaces as ChecklistUnavailable.
        assertTrue(assertThrows(SharingException::class.java) { SharingProtocol.snapshot(404, "") } is ChecklistUnavailable)
    }

    @Test
    fun storedDocumentKeepsItemsOutsideTheRoot() {
        // The item under the random id has no parent, so nothing from the root reaches it.
        val links = mapOf(root.id() to mapOf(link to tent.id()), randomId() to emptyMap<Id, Id>(), tent.id() to emptyMap())
        // A stored graph may hold unreachable items, but a received one may not.
        WireJson.validateGraph(root.id(), links, stored = true)
        assertThrows(JsonFormatException::class.java) { WireJson.validateGraph(root.id(), links, stored = false) }
    }
}
