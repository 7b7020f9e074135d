/*
 * Where the user is in a model: the path from the root down to the list on show, the item being
 * renamed in place, and the copy buffer that selection fills and paste empties. Edits to private
 * lists are applied here; completion then travels up through private parents, so a list is
 * complete exactly when all of its kids are.
 */
package edu.nornedor.cs.multilist.model

/** The current list of a [Model], the way back up, and the edits made there. */
class Position(private val model: Model) {
    /** The root first, the current list last. */
    private val path = arrayListOf(model.root)
    private val copyBuffer = ArrayList<Item>()
    private var editItem: Item? = null

    private val sharing get() = model.sharing()

    fun current(): Item = path.last()

    fun moveDownTo(item: Item) {
        path.add(item)
    }

    /** Goes to the parent list; at the root there is nowhere to go and nothing changes. */
    fun moveUp() {
        if (path.size > 1) path.removeAt(path.size - 1)
    }

    fun sharingView(item: Item): Sharing.Subscription? = model.sharingIfPresent()?.subscription(item)

    // Selection and paste. --------------------------------------------------------------------

    fun copyBuffer(): MutableList<Item> = copyBuffer

    fun extendCopy(item: Item) {
        if (item !in copyBuffer) copyBuffer.add(item)
    }

    fun stopCopying() = copyBuffer.clear()

    /**
     * Links the copy buffer's items into the current list, leaving out those already there and
     * any that holds the current list, then empties the buffer.
     */
    fun doCopy() {
        val parent = current()
        for (item in copyBuffer) {
            if (!parent.hasKid(item) && parent !in item.reachableItems()) sharing.attach(parent, item)
        }
        stopCopying()
    }

    // Editing. --------------------------------------------------------------------------------

    /** A new, unnamed kid at the end of the current list. */
    fun createKid(): Item = Item().also(current()::addKid)

    fun startEditing(item: Item) {
        editItem = item
    }

    fun isEditing() = editItem != null

    fun editItem(): Item = editItem ?: throw Item.Warning("No item is being edited.")

    fun finishEditing(name: String) {
        editItem?.let { setName(it, name) }
        editItem = null
    }

    fun setName(item: Item, name: String) = item.setName(name)

    fun setNote(note: String) = current().setNote(note)

    fun setDate(date: ItemDate?) = current().setDueDate(date)

    fun setSortOrder(order: SortOrder?) = current().setSortOrder(order)

    fun toggleShowCompleted() = current().setShowComplete(!current().showComplete())

    /**
     * Completes or reopens a private item at [now]; storage keeps the flag, not the time. A
     * completed one-shot item leaves its lists.
     */
    fun setCompleted(item: Item, completed: Boolean, now: MilliDate) {
        item.applySharedCompleted(completed)
        if (completed && item.removeWhenComplete()) {
            copyBuffer.remove(item)
            for (parent in item.detachCompletedLinks(model.root, item.parents().toSet())) {
                sharing.refreshPrivateItem(parent)
            }
        } else {
            sharing.refreshParents(item, true)
        }
    }

    /**
     * Removes [children] from the current list. A child that is itself a list with kids goes
     * only when [confirmed]; shared lists no longer in the model are then forgotten.
     */
    fun removeKids(children: Collection<Item>, confirmed: Boolean) {
        if (!confirmed && children.any { it.numKids() > 0 }) {
            throw Item.Warning("This removes a list with items in it. Remove it anyway?")
        }
        val parent = current()
        for (child in children) {
            parent.detachKid(child)
            copyBuffer.remove(child)
        }
        sharing.pruneDetached(model.root)
        sharing.refreshPrivateItem(parent)
    }

    /** Adds the lists of [backup] to the current list. */
    fun importChecklists(backup: Model) {
        for (checklist in backup.root.orderedKids()) sharing.attach(current(), checklist)
    }

    /**
     * After a sync changed shared lists: goes up to the deepest list on the path that is still
     * there, and forgets selected or edited items that left the model.
     */
    fun reconcileSharedChanges() {
        var depth = 1
        while (depth < path.size && path[depth - 1].hasKid(path[depth])) depth++
        while (path.size > depth) path.removeAt(path.size - 1)
        val reachable = model.root.reachableItems()
        copyBuffer.retainAll(reachable)
        if (editItem !in reachable) editItem = null
    }
}
