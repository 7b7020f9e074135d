/*
 * Represents one replicated edit to a shared item graph and replays it against a Sharing.Snapshot,
 * returning "accepted" or "conflict". The companion factories build each of the five kinds and
 * leave unused fields null, and apply relies on that through its non-null assertions. apply
 * resolves the target, requires it to be reachable from the snapshot root, then runs the
 * kind-specific checks. The caller's retiredLinks set is shared state: REMOVE adds to it, and
 * CREATE and ADD consult it so a removed link is not revived.
 */
package edu.nornedor.cs.multilist.model

class SyncEdit private constructor(
    @JvmField val kind: Kind,
    @JvmField val opId: Id,
    @JvmField val itemId: Id?,
    @JvmField val parentId: Id?,
    @JvmField val linkId: Id?,
    @JvmField val field: String?,
    @JvmField val before: String?,
    @JvmField val after: String?,
    @JvmField val name: String?,
    @JvmField val note: String?,
    @JvmField val beforeDue: Long?,
    @JvmField val afterDue: Long?,
    @JvmField val oneShot: Boolean
) : Sharing.Action {

    enum class Kind { CREATE, ADD, REMOVE, CONTENT, DUE }

    override fun opId(): Id = opId

    /**
     * Structural edits (CREATE, ADD, REMOVE) carry a parentId and act on the parent. CONTENT and
     * DUE have a null parentId and act on the item itself.
     */
    fun target(): Id =
        parentId ?: itemId!!

    /**
     * Returns null when the root is absent or the target cannot be reached from it, and apply
     * reports either case as a conflict.
     */
    fun visibleTarget(graph: Sharing.Snapshot): Item? {
        val root = graph.items[graph.root]
        val target = graph.items[target()]
        return if (root != null && target in root.reachableItems()) target else null
    }

    @JvmOverloads
    fun apply(graph: Sharing.Snapshot, retiredLinks: MutableSet<Id>, draft: Item? = null): String {
        val target = visibleTarget(graph) ?: return "conflict"
        when (kind) {
            Kind.CREATE -> {
                val itemId = itemId!!
                val linkId = linkId!!
                // Duplicate delivery is idempotent; id collisions need the draft.
                if (itemId in graph.items) {
                    // An existing item is a repeat only if this exact link already holds it under
                    // the target. Otherwise creation continues only when the stored item is the
                    // very draft object passed in (identity, not equality).
                    val existing = childWithLink(target, linkId)
                    if (existing != null && existing.id() == itemId) return "accepted"
                    if (draft == null || graph.items[itemId] !== draft) return "conflict"
                }
                // Any live use of the link id anywhere in the snapshot, or its earlier removal,
                // blocks creation.
                if (linkId in retiredLinks || hasLink(graph, linkId)) return "conflict"
                // A new item always starts uncompleted, whether it reuses the draft or is freshly
                // built.
                val created = (draft ?: Item.sharedItem(itemId)).apply {
                    setName(name!!)
                    setNote(note!!)
                    setDueDate(afterDue?.let(::MilliDate))
                    setRemoveOnFulfill(oneShot)
                    applySharedCompleted(false)
                }
                graph.items[itemId] = created
                // The new item's version is its own id, while the parent is stamped with opId
                // below.
                graph.versions[itemId] = itemId
                target.addSharedKid(created, linkId)
            }
            Kind.ADD -> {
                val linkId = linkId!!
                val child = graph.items[itemId!!] ?: return "conflict"
                // A retired link counts as accepted without change, so a delayed ADD cannot undo a
                // REMOVE. Early returns like this skip the version stamp.
                if (childWithLink(target, linkId) === child || linkId in retiredLinks) return "accepted"
                // If the target is reachable from the child, linking would create a cycle. The
                // root may never become a child.
                if (hasLink(graph, linkId) || target in child.reachableItems() || child.id() == graph.root)
                    return "conflict"
                target.addSharedKid(child, linkId)
            }
            Kind.REMOVE -> {
                val linkId = linkId!!
                // A link that is already gone is treated as an accepted repeat.
                val child = childWithLink(target, linkId) ?: return "accepted"
                target.removeSharedLink(child, linkId)
                retiredLinks.add(linkId)
            }
            Kind.CONTENT -> {
                val current = textOf(target)
                val merged = mergedText(current) ?: return "conflict"
                if (merged == current) return "accepted"
                if (field == "name") target.setName(merged) else target.setNote(merged)
            }
            Kind.DUE -> {
                val current = dueOf(target)
                // Compare-and-set: a value already equal to afterDue is a repeat, and otherwise
                // the current value must still equal beforeDue.
                if (sameDue(current, afterDue)) return "accepted"
                if (!sameDue(current, beforeDue)) return "conflict"
                target.setDueDate(afterDue?.let(::MilliDate))
            }
        }
        // Reached only when the graph was actually changed.
        graph.versions[target.id()] = opId
        return "accepted"
    }

    fun textOf(item: Item): String =
        if (field == "name") item.name() else item.note()

    /**
     * Three-way merge: a current value still at base, or already at the request, yields the
     * request. Only notes get a range merge, so concurrent name edits conflict. Example: base
     * "abcdef", requested "abXdef" (2..3 → "X"), current "abcdeY" (5..6 → "Y") merge to "abXdeY".
     */
    fun mergedText(current: String): String? {
        val base = before!!
        val requested = after!!
        if (current == base || current == requested) return requested
        if (requested == base) return current
        if (field != "note") return null

        val first = Change(base, requested)
        val second = Change(base, current)
        // Equal starts are refused even for two insertions at the same spot, because their order
        // would be ambiguous.
        if (first.start == second.start) return null
        val (left, right) = if (first.start < second.start) {
            first to second
        } else {
            second to first
        }
        // Overlapping ranges conflict, but touching ranges (left.end == right.start) merge.
        if (left.end > right.start) return null
        return base.substring(0, left.start) +
            left.replacement +
            base.substring(left.end, right.start) +
            right.replacement +
            base.substring(right.end)
    }

    /** One text replacement; concurrent replacements merge only if disjoint. */
    private class Change(base: String, result: String) {
        val start: Int
        val end: Int
        val replacement: String

        init {
            var prefix = 0
            var suffixBase = base.length
            var suffixResult = result.length
            while (prefix < minOf(suffixBase, suffixResult) &&
                base[prefix] == result[prefix]
            ) {
                prefix += 1
            }
            // The suffix scan stops at the prefix so the ranges never cross. Example: base "aa"
            // and result "aaa" give start 2, end 2, replacement "a", which is a pure insertion.
            while (suffixBase > prefix &&
                suffixResult > prefix &&
                base[suffixBase - 1] == result[suffixResult - 1]
            ) {
                suffixBase -= 1
                suffixResult -= 1
            }
            start = prefix
            end = suffixBase
            replacement = result.substring(start, suffixResult)
        }
    }

    companion object {
        @JvmStatic
        fun create(
            opId: Id,
            itemId: Id,
            parentId: Id,
            linkId: Id,
            name: String,
            note: String,
            due: Long?,
            oneShot: Boolean
        ): SyncEdit = SyncEdit(
            Kind.CREATE,
            opId,
            itemId,
            parentId,
            linkId,
            null,
            null,
            null,
            name,
            note,
            null,
            due,
            oneShot
        )

        @JvmStatic
        fun add(opId: Id, parentId: Id, childId: Id, linkId: Id): SyncEdit =
            SyncEdit(
                Kind.ADD,
                opId,
                childId,
                parentId,
                linkId,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                false
            )

        @JvmStatic
        fun remove(opId: Id, parentId: Id, linkId: Id): SyncEdit = SyncEdit(
            Kind.REMOVE,
            opId,
            null,
            parentId,
            linkId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            false
        )

        @JvmStatic
        fun content(
            opId: Id,
            itemId: Id,
            field: String,
            before: String,
            after: String
        ): SyncEdit {
            // Only "name" and "note" are valid here, since textOf and apply treat any non-"name"
            // field as the note.
            require(field == "name" || field == "note") { "Unknown text field." }
            return SyncEdit(
                Kind.CONTENT,
                opId,
                itemId,
                null,
                null,
                field,
                before,
                after,
                null,
                null,
                null,
                null,
                false
            )
        }

        @JvmStatic
        fun due(opId: Id, itemId: Id, before: Long?, after: Long?): SyncEdit =
            SyncEdit(
                Kind.DUE,
                opId,
                itemId,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                before,
                after,
                false
            )

        /**
         * Null means the item has no due date.
         */
        @JvmStatic
        fun dueOf(item: Item): Long? = item.dueDate()?.timeMillis

        /**
         * Two nulls match, so "no due date" can be both the expected and the requested value.
         */
        @JvmStatic
        fun sameDue(left: Long?, right: Long?): Boolean = left == right

        @JvmStatic
        fun childWithLink(parent: Item, linkId: Id): Item? =
            parent.firstOrNull { linkId in parent.linkIds(it) }

        @JvmStatic
        fun hasLink(graph: Sharing.Snapshot, linkId: Id): Boolean =
            graph.items.values.any { childWithLink(it, linkId) != null }
    }
}
