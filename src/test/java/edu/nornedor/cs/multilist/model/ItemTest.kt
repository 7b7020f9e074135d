/*
 * Tests how items share kids through link ids, copy lists for import, decide completion from
 * completion ids, get ids from the model, and keep calendar days across offsets. Each test builds
 * small item trees with the local helper and checks them through assertions only, with no shared
 * state, except the date test, which changes and then restores process-wide time settings.
 */
package edu.nornedor.cs.multilist.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone

class ItemTest {
    /**
     * Builds a new named item on each call, so tests never share instances.
     */
    private fun item(name: String) = Item().also { it.setName(name) }

    @Test
    fun sharedItemStandsUnderTwoParentsUntilItsLastLinkGoes() {
        val (first, second, shared) = listOf(item("first"), item("second"), item("shared"))
        val (a, b, c) = listOf(randomId(), randomId(), randomId())
        // The first parent links the same kid twice under ids a and b, and the second parent links
        // it once under c.
        first.addSharedKid(shared, a)
        first.addSharedKid(shared, b)
        second.addSharedKid(shared, c)
        // Link ids come back in the order they were added, yet the kid counts once among the
        // parent's kids.
        assertEquals(listOf(a, b), first.linkIds(shared))
        assertEquals(1, first.numKids())
        assertEquals(setOf(first, second), shared.parents().toSet())

        // Removing one link keeps the kid while another link to it remains; only the last removal
        // drops it.
        first.removeSharedLink(shared, a)
        assertTrue(first.hasKid(shared))
        first.removeSharedLink(shared, b)
        assertFalse(first.hasKid(shared))
        assertEquals(listOf(second), shared.parents().toList())
        second.detachKid(shared)
        assertTrue(shared.isRoot())
    }

    @Test
    fun copyForImportGivesNewIdsAndKeepsOneCopyOfASharedItem() {
        val list = item("list")
        val (left, right, shared) = listOf(item("left"), item("right"), item("shared"))
        list.addKid(left)
        list.addKid(right)
        // The shared item is reached through both left and right.
        left.addKid(shared)
        right.addKid(shared)
        shared.applySharedCompleted(true)

        val copy = list.copyChecklistForImport()
        val copies = copy.reachableItems()
        // Four items, not five: the list, left, right and one copy of the shared item.
        assertEquals(4, copies.size)
        // No copy reuses an id from the originals.
        assertTrue(copies.none { it.id() in list.reachableItems().map(Item::id) })
        val (leftCopy, rightCopy) = copy.orderedKids()
        assertSame(leftCopy.orderedKids().single(), rightCopy.orderedKids().single())
        // The link ids are renewed as well as the item ids.
        assertNotEquals(left.linkIds(shared), leftCopy.linkIds(leftCopy.orderedKids().single()))
        assertTrue(leftCopy.orderedKids().single().isComplete())
        // The plain copy keeps the root's id, unlike the import copy.
        assertEquals(list.id(), list.copyChecklist().id())
    }

    @Test
    fun completionIdsDecideCompletion() {
        val item = item("a")
        val version = randomId()
        item.applySharedCompleted(true)
        // After applySharedCompleted, completion ids derive from the given version, but nothing is
        // stored yet.
        assertEquals(setOf(version), item.completionIds(version))
        assertNull(item.storedCompletionIds())
        // An empty stored list makes the item incomplete and is kept as an empty list, not null.
        item.applyCompletionIds(emptyList())
        assertFalse(item.isComplete())
        assertEquals(emptyList<Id>(), item.storedCompletionIds())
        item.restoreCompletion(true, listOf(version))
        assertTrue(item.isComplete())
        assertEquals(listOf(version), item.storedCompletionIds())
    }

    @Test
    fun newItemsGetIdsWhenTheModelAssignsThem() {
        val model = Model(Item())
        model.root.addKid(Item())
        // The first call finds new items and gives them ids; the second has nothing left to
        // assign.
        assertTrue(model.assignIdentifiers())
        assertFalse(model.assignIdentifiers())
    }

    @Test
    fun nameIdIsStableForAName() {
        assertEquals(nameId("multilists:a"), nameId("multilists:a"))
        assertNotEquals(nameId("multilists:a"), nameId("multilists:b"))
        assertTrue(isCanonicalId(nameId("multilists:a").toString()))
    }

    @Test
    fun isCanonicalIdRefusesOtherText() {
        val id = randomId().toString()
        assertTrue(isCanonicalId(id))
        // Only the lowercase, hyphenated form without braces counts as canonical.
        assertFalse(isCanonicalId(id.uppercase()))
        assertFalse(isCanonicalId("{$id}"))
        assertFalse(isCanonicalId(id.replace("-", "")))
    }

    @Test
    fun localDateFromMillisKeepsTheDayOutsideTheOffsetItWasLoadedIn() {
        // The default zone and the loaded offset are both process-wide, so the finally block
        // restores them for other tests.
        val zone = TimeZone.getDefault()
        val loadedOffset = LocalItemDate.zone_offset
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            // The offset is set to -4, while New York is at -5 in winter, so the loaded offset
            // differs from the one in force on the day; the round trip through millis must still
            // give the same day.
            LocalItemDate.zone_offset = ZoneOffset.ofHours(-4)
            val day = LocalDate.of(2026, 12, 24)
            assertEquals(day, LocalItemDate(LocalItemDate(day).timeMillis).localDate())
        } finally {
            TimeZone.setDefault(zone)
            LocalItemDate.zone_offset = loadedOffset
        }
    }
}
