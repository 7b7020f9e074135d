/*
 * Drives Workspace on its own, with no server, through the steps a UI takes. These include opening
 * lists, naming items in place, tapping, completing, sorting, selecting and pasting. They also
 * cover removing, saving and loading, exporting and importing, and restoring. Each test starts
 * from an empty workspace and builds its lists with the list helper, which leaves the current list
 * where it was. Results are checked mostly through kid names in orderedKids order.
 */
package edu.nornedor.cs.multilist.app

import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.model.Model
import edu.nornedor.cs.multilist.model.SortOrder
import example.MemorySessions
import example.kid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkspaceTest {
    /**
     * A fresh workspace for each test, with sessions that are kept only in memory.
     */
    private val workspace = Workspace.load(null, MemorySessions())
    /**
     * Captured once: after restore swaps the model, this field still names the old root.
     */
    private val root = workspace.model.root

    private fun current() = workspace.position.current()

    private fun names(list: Item) = list.orderedKids().map { it.name() }

    /** Makes a list named [name] under the current list, with kids named [kids]. */
    private fun list(name: String, vararg kids: String): Item {
        workspace.newItem(false, name)
        val list = kid(current(), name)
        workspace.open(list)
        for (kid in kids) workspace.newItem(false, kid)
        // Going back up leaves the current list where it was before the helper was called.
        workspace.up()
        return list
    }

    @Test
    fun openAndUpStopAtTheTopList() {
        val trip = list("Trip", "Tent")
        workspace.open(trip)
        assertSame(trip, current())
        workspace.up()
        // The second up is at the root, where up does nothing, so the root stays current.
        workspace.up()
        assertSame(root, current())
    }

    @Test
    fun newItemWithoutNameIsEditedInPlace() {
        // A null name makes an unnamed kid and starts editing it in place, so editedItem returns
        // it.
        workspace.newItem(false, null)
        val item = workspace.editedItem()!!
        workspace.finishEditing("Bag")
        assertEquals("Bag", item.name())
        assertNull(workspace.editedItem())
        workspace.startEditing(item)
        // Opening an item that is being edited ends editing without renaming it: the name stays
        // Bag and nothing is being edited.
        workspace.open(item)
        assertEquals("Bag", item.name())
        assertNull(workspace.editedItem())
    }

    @Test
    fun tapCompletesLeavesAndOpensListsWithOpenItems() {
        val trip = list("Trip", "Tent", "Map")
        // Tapping a list with incomplete kids opens it and returns true; tapping a leaf completes
        // it and returns false without moving.
        assertTrue(workspace.tap(trip))
        assertSame(trip, current())
        assertFalse(workspace.tap(kid(trip, "Tent")))
        assertFalse(trip.isComplete())
        workspace.tap(kid(trip, "Map"))
        // Once both kids are complete, Trip completes too. Reopening Map reopens Trip, and root
        // stays incomplete throughout because Trip was incomplete.
        assertTrue(trip.isComplete())
        workspace.tap(kid(trip, "Map"))
        assertFalse(kid(trip, "Map").isComplete())
        assertFalse(trip.isComplete())
        assertFalse(root.isComplete())
    }

    @Test
    fun completedOneShotItemLeavesItsList() {
        workspace.newItem(true, "Call back")
        workspace.newItem(false, "Stay")
        // Call back was made as a one-shot item, so completing it unlinks it from root and leaves
        // only Stay.
        workspace.setCompleted(kid(root, "Call back"), true)
        assertEquals(listOf("Stay"), names(root))
    }

    @Test
    fun renameNoteDueDateShowCompletedAndSortChangeTheList() {
        val trip = list("Trip", "b", "A", "c")
        workspace.rename(trip, "Journey")
        workspace.open(trip)
        workspace.setNote("Pack light")
        // The due date's timeMillis comes out as exactly the 86_400_000 passed in, one day in
        // milliseconds.
        workspace.setDueDate(null, 86_400_000L)
        workspace.toggleShowCompleted()
        assertEquals("Journey", trip.name())
        assertEquals("Pack light", trip.note())
        assertEquals(86_400_000L, trip.dueDate()!!.timeMillis)
        assertFalse(trip.showComplete())

        // Alphabetic sorting ignores case, giving A, b, c.
        workspace.sort(SortOrder.ALPHABETIC)
        assertEquals(listOf("A", "b", "c"), names(trip))
        // Choosing the order that is already set clears it, so the kids return to the order they
        // were added in: b, A, c.
        workspace.sort(SortOrder.ALPHABETIC)
        assertNull(trip.sortOrder())
        assertEquals(listOf("b", "A", "c"), names(trip))
    }

    @Test
    fun dueDateSortPutsItemsWithoutDateLast() {
        // none never gets a date, so the due-date sort puts it last; soon at 1_000 comes before
        // later at 2_000.
        val trip = list("Trip", "later", "none", "soon")
        workspace.open(trip)
        for ((name, due) in listOf("later" to 2_000L, "soon" to 1_000L)) {
            workspace.open(kid(trip, name))
            workspace.setDueDate(null, due)
            workspace.up()
        }
        workspace.sort(SortOrder.DUE_DATE)
        assertEquals(listOf("soon", "later", "none"), names(trip))
    }

    @Test
    fun selectionCompletesAndRemovesTheSelectedItems() {
        val trip = list("Trip", "Tent", "Map", "Rope")
        workspace.open(trip)
        // selectAll picks all three kids, and toggling Rope takes it back out, leaving a selection
        // of 2.
        workspace.selectAll()
        workspace.toggleSelected(kid(trip, "Rope"))
        assertEquals(2, workspace.selectionSize())
        assertFalse(workspace.isSelected(kid(trip, "Rope")))
        workspace.setSelectedCompleted(true)
        assertTrue(kid(trip, "Tent").isComplete() && kid(trip, "Map").isComplete())
        // Tent and Map have no kids, so removing them unconfirmed is allowed; they also leave the
        // selection.
        workspace.removeSelected(false)
        assertEquals(listOf("Rope"), names(trip))
        assertEquals(0, workspace.selectionSize())
        workspace.toggleSelected(kid(trip, "Rope"))
        workspace.clearSelection()
        assertEquals(0, workspace.selectionSize())
    }

    @Test
    fun pasteLinksTheSelectionIntoAnotherList() {
        val trip = list("Trip", "Tent")
        val camp = list("Camp")
        val tent = kid(trip, "Tent")
        workspace.open(trip)
        workspace.toggleSelected(tent)
        workspace.up()
        workspace.open(camp)
        // Paste links the same Tent object into Camp rather than a copy, so Tent has two parents,
        // and the selection is emptied.
        workspace.paste()
        assertSame(tent, kid(camp, "Tent"))
        assertSame(tent, kid(trip, "Tent"))
        assertEquals(2, tent.parents().size)
        assertEquals(0, workspace.selectionSize())
    }

    @Test
    fun removingAListWithItemsNeedsConfirmation() {
        val trip = list("Trip", "Tent")
        list("Empty")
        // An empty list is removed without confirmation; Trip holds Tent, so it is refused until
        // confirmed is true.
        workspace.remove(listOf(kid(root, "Empty")), false)
        assertThrows(Item.Warning::class.java) { workspace.remove(listOf(trip), false) }
        assertEquals(listOf("Trip"), names(root))
        workspace.remove(listOf(trip), true)
        assertEquals(emptyList<String>(), names(root))
    }

    @Test
    fun saveAndLoadKeepTheLists() {
        val trip = list("Trip", "Tent", "Map")
        workspace.open(trip)
        workspace.setDueDate(null, 5_000L)
        workspace.sort(SortOrder.ALPHABETIC)
        workspace.tap(kid(trip, "Tent"))

        // Loading keeps ids, the sort order, the due date and completion; Trip stays incomplete
        // because Map is still open.
        val loaded = Workspace.load(workspace.save(), MemorySessions())
        val copy = kid(loaded.model.root, "Trip")
        assertEquals(trip.id(), copy.id())
        // Map comes before Tent because of the alphabetic order that was set before saving.
        assertEquals(listOf("Map", "Tent"), names(copy))
        assertEquals(SortOrder.ALPHABETIC, copy.sortOrder())
        assertEquals(5_000L, copy.dueDate()!!.timeMillis)
        assertTrue(kid(copy, "Tent").isComplete())
        assertFalse(copy.isComplete())
    }

    @Test
    fun exportedListImportsAsACopyWithNewIds() {
        val trip = list("Trip", "Tent")
        workspace.open(trip)
        // The current list's export is read back as an Item with new ids, so adding it gives root
        // two Trips with different ids.
        val imported = workspace.readImport(workspace.export()) as Item
        workspace.up()
        workspace.addChecklist(imported)
        val trips = root.orderedKids()
        assertEquals(listOf("Trip", "Trip"), trips.map { it.name() })
        assertNotEquals(trips[0].id(), trips[1].id())
        assertEquals(listOf("Tent"), names(trips[1]))
    }

    @Test
    fun backupImportsItsListsIntoTheCurrentList() {
        list("Trip", "Tent")
        // Exporting at the root reads back as a Model, a backup; addBackup then links its lists
        // into the current list, Camp.
        val backup = workspace.readImport(workspace.export()) as Model
        val camp = list("Camp")
        workspace.open(camp)
        workspace.addBackup(backup)
        assertEquals(listOf("Trip"), names(camp))
        assertEquals(listOf("Tent"), names(kid(camp, "Trip")))
    }

    @Test
    fun restoreReplacesTheModelAndGoesToItsTop() {
        val trip = list("Trip")
        workspace.open(trip)
        val backup = Model(Item())
        // Restore swaps in the given model and moves to its root, discarding the path down to
        // Trip.
        workspace.restore(backup)
        assertSame(backup, workspace.model)
        assertSame(backup.root, current())
    }

    @Test
    fun importRefusesTextThatIsNoList() {
        val error = assertThrows(Item.Warning::class.java) { workspace.readImport("""{"format":"other"}""") }
        // A JSON document of another format is refused with a Warning carrying this message, and
        // malformed JSON is refused as well.
        assertEquals("This is not a MultiList file. Not a MultiList document.", error.message)
        assertThrows(Item.Warning::class.java) { workspace.readImport("[") }
    }
}
