/*
 * Keeps a client's view of shared lists in step with one sharing server. Each subscription, keyed
 * by URL, holds the live items it shares, the versions the server confirmed and a queue of pending
 * checkoffs and edits; one outbox order across all subscriptions decides the order in which
 * actions are sent. Publishing or opening a list creates a subscription, syncPlan groups queued
 * actions into batches, and acceptSync rebuilds the confirmed tree from a server snapshot, retires
 * the actions the server answered and replays the rest on top. Completion changes travel upward
 * through refreshParents, so parents match their children after every preview or sync.
 */
package edu.nornedor.cs.multilist.model

/**
 * Client-side sync state and reconciliation for shared Multilists.
 */
class Sharing {
    /**
     * Server state of one shared list: items by id, a version id per item, and ids retired since
     * the previous state. An empty items map means the root was removed; acceptSync handles that
     * case, while open and acceptPublication reject it.
     */
    class Snapshot @JvmOverloads constructor(
        @JvmField val root: Id,
        @JvmField val items: MutableMap<Id, Item>,
        @JvmField val versions: MutableMap<Id, Id>,
        @JvmField val retiredItems: Set<Id> = emptySet(),
    )
    /**
     * A queued completion change for one item. applyTo works on sets of completion ids: completing
     * adds the action's own opId, and reopening removes only the ids seen when the action was
     * made, so a completion recorded meanwhile by another op survives. Example: active {c1, c2},
     * reopen with observed [c1] gives {c2}.
     */
    class Checkoff private constructor(
        @JvmField val opId: Id,
        @JvmField val itemId: Id,
        @JvmField val completed: Boolean,
        internal val observedCompletionIds: List<Id>,
    ) : Action {
        override fun opId(): Id = opId
        fun observedCompletionIds(): List<Id> = ArrayList(observedCompletionIds)
        /**
         * Returns a new set through sortedIds and leaves active untouched.
         */
        fun applyTo(active: Set<Id>): Set<Id> {
            val result = HashSet(active)
            if (completed) result.add(opId) else result.removeAll(observedCompletionIds)
            return sortedIds(result)
        }
        /**
         * The private constructor and these factories keep completed and observed consistent: a
         * completion never carries observed ids, and openItem copies the collection it is given.
         */
        companion object {
            @JvmStatic fun complete(opId: Id, itemId: Id) = Checkoff(opId, itemId, true, emptyList())
            @JvmStatic fun openItem(opId: Id, itemId: Id, observed: Collection<Id>) = Checkoff(opId, itemId, false, ArrayList(observed))
        }
    }
    /**
     * Result of preparePublish: the detached snapshot to upload, the live items by id that the new
     * subscription will adopt, and the ids of items already shared through another subscription.
     */
    class Publication(
        @JvmField val snapshot: Snapshot,
        internal val items: MutableMap<Id, Item>,
        internal val referenced: MutableSet<Id>,
    )
    /**
     * Common type of queued actions; opId identifies an action both in the outbox and in the
     * server's outcomes.
     */
    interface Action { fun opId(): Id }
    /**
     * Client state for one shared list. items maps ids to the live Item objects this client shows,
     * and knows compares by identity, so another object with the same id is not known. confirmed
     * is kept only when the last sync carried a cursor, refreshRequired forces acceptSync past its
     * no-change shortcuts, and drafts collects edits the server did not accept.
     */
    class Subscription(@JvmField val url: String, internal val items: MutableMap<Id, Item>) {
        internal var confirmed: Snapshot? = null
        internal var cursor: String? = null
        internal var refreshRequired = false
        internal val versions: MutableMap<Id, Id> = LinkedHashMap()
        internal val pending: MutableList<Action> = ArrayList()
        internal val drafts: MutableList<SyncEdit> = ArrayList()
        fun pending(): List<Action> = ArrayList(pending)
        fun cursor(): String? = cursor
        fun confirmed(): Snapshot? = confirmed
        fun drafts(): List<SyncEdit> = ArrayList(drafts)
        fun clearDrafts() { drafts.clear() }
        /**
         * Items reachable from the live root object; empty when the root id is not in items.
         */
        internal fun visible(): Set<Item> = items[rootId()]?.reachableItems() ?: emptySet()
        fun knows(item: Item) = items[item.id()] === item
        fun reaches(item: Item) = knows(item) && item in visible()
        fun publishes(item: Item) = rootId() == item.id()
        /**
         * The list id is the last path segment of the URL, the same rule checkRoot applies to
         * snapshots.
         */
        internal fun rootId(): Id = Id.parse(url.substring(url.lastIndexOf('/') + 1))
    }
    /**
     * cursor and baseline are read once at construction, so the batch keeps the state it was
     * planned against even if a later acceptSync changes the subscription.
     */
    class SyncBatch(@JvmField val subscription: Subscription) {
        @JvmField val cursor: String? = subscription.cursor
        @JvmField val baseline: Snapshot? = subscription.confirmed
        internal val actions: MutableList<Action> = ArrayList()
        fun actions(): List<Action> = ArrayList(actions)
    }

    /**
     * Server origin pinned once a list is opened or published. forget sets it from home() so the
     * origin outlives the last subscription; disconnect clears it.
     */
    private var confirmedHome: String? = null
    private val subscriptions: MutableMap<String, Subscription> = LinkedHashMap()
    /**
     * Op ids in the order they were queued across all subscriptions; orderedActions uses it to
     * interleave the pending queues.
     */
    private var outboxOrder: MutableList<Id> = ArrayList()

    internal fun confirmedHome() = confirmedHome
    /**
     * Ids in orderedActions order: ids with no pending action are dropped, and pending ids missing
     * from outboxOrder come last.
     */
    internal fun outbox(): List<Id> = orderedActions().map { it.action.opId() }
    /**
     * Replaces all sync state at once; a later subscription with the same URL overwrites an
     * earlier one.
     */
    internal fun restore(home: String?, outbox: List<Id>, restored: List<Subscription>) {
        confirmedHome = home
        outboxOrder = ArrayList(outbox)
        subscriptions.clear()
        for (view in restored) subscriptions[view.url] = view
    }

    fun subscriptions(): Collection<Subscription> = ArrayList(subscriptions.values)

    private class QueuedAction(val subscription: Subscription, val action: Action)

    /**
     * Lists pending actions first in outboxOrder order, then those whose id outboxOrder lacks, in
     * subscription order. When two subscriptions hold the same opId, the later subscription's
     * entry wins. Removing from byId as ids match keeps an id repeated in outboxOrder from
     * yielding its action twice.
     */
    private fun orderedActions(): List<QueuedAction> {
        val byId = LinkedHashMap<Id, QueuedAction>()
        for (view in subscriptions.values) {
            for (action in view.pending) byId[action.opId()] = QueuedAction(view, action)
        }
        val result = ArrayList<QueuedAction>()
        for (id in outboxOrder) byId.remove(id)?.let(result::add)
        result += byId.values
        return result
    }

    /**
     * Cuts the ordered queue into batches of consecutive actions of one eligible subscription,
     * taking at most limit actions; a change of subscription starts a new batch, so global order
     * holds. Example: outbox a1(s1), b1(s2), a2(s1) with limit 3 gives three batches [a1], [b1],
     * [a2]. Each eligible subscription with no pending action then gets an empty batch that only
     * fetches server state; one whose actions were cut off by the limit gets none.
     */
    fun syncPlan(eligible: Collection<Subscription>, limit: Int): List<SyncBatch> {
        val result = ArrayList<SyncBatch>()
        val refresh = LinkedHashSet(eligible)
        var batch: SyncBatch? = null
        var remaining = limit
        for (queued in orderedActions()) {
            // With limit 0 no action batches are made, only the refresh-only ones.
            if (remaining == 0) break
            if (queued.subscription !in eligible) continue
            if (batch == null || batch.subscription !== queued.subscription) {
                batch = SyncBatch(queued.subscription).also(result::add)
            }
            batch.actions.add(queued.action)
            refresh.remove(queued.subscription)
            remaining--
        }
        for (view in refresh) if (view.pending.isEmpty()) result.add(SyncBatch(view))
        return result
    }

    /**
     * Queue and outbox are updated together; forget and acceptSync remove from both.
     */
    private fun enqueue(subscription: Subscription, action: Action) {
        subscription.pending.add(action)
        outboxOrder.add(action.opId())
    }

    /**
     * Subscriptions with at least one visible item among the items reachable from current.
     */
    fun subscriptionsInView(current: Item): Collection<Subscription> {
        val result = ArrayList<Subscription>()
        if (subscriptions.isEmpty()) return result
        val reachable = current.reachableItems()
        for (view in subscriptions.values) {
            if (view.visible().any { it in reachable }) result.add(view)
        }
        return result
    }
    /**
     * A pinned origin wins; otherwise the origin of the first subscription's URL in insertion
     * order, or null with no subscriptions.
     */
    fun home(): String? {
        confirmedHome?.let { return it }
        if (subscriptions.isEmpty()) return null
        return originOf(subscriptions.values.first().url)
    }
    /**
     * Throws only when a home is known and differs from origin; with no home any origin passes.
     */
    fun checkServer(origin: String) {
        home()?.let { if (it != origin) throw Item.Warning("This prototype connects to one sharing server.") }
    }
    /**
     * First subscription that holds this exact object and reaches it from its root.
     */
    fun subscription(item: Item) = subscriptions.values.firstOrNull { it.reaches(item) }
    fun publishedRoot(item: Item) = subscriptions.values.firstOrNull { it.publishes(item) && it.knows(item) }

    /**
     * The child must be this subscription's own object or the object a subscription holds under a
     * confirmed version, and the parent must not be reachable from the child, so the new link
     * cannot close a cycle.
     */
    fun canLink(subscription: Subscription, parent: Item, child: Item): Boolean =
        (subscription.knows(child) || confirmedItem(child.id()) === child) &&
            parent !in child.reachableItems()

    /**
     * Looks only at subscriptions that hold a server version for the id, that is, items the server
     * has confirmed.
     */
    private fun confirmedItem(id: Id): Item? =
        subscriptions.values.firstOrNull { id in it.versions }?.items?.get(id)
    private fun knownItem(id: Id): Item? = subscriptions.values.firstNotNullOfOrNull { it.items[id] }
    /**
     * Registers every item reachable from each root in that subscription's items map, so items
     * linked in by previews or syncs can be found by id through knows, knownItem and
     * confirmedItem.
     */
    private fun rememberVisibleItems() {
        for (view in subscriptions.values) for (item in view.visible()) view.items[item.id()] = item
    }
    fun isSubscribed(subscription: Subscription) = subscriptions[subscription.url] === subscription
    /**
     * Returns false for an object that is not the one registered for its URL. Pins the origin
     * before removal and drops the pending actions from the outbox; the object's items and drafts
     * stay as they are.
     */
    fun forget(subscription: Subscription): Boolean {
        if (!isSubscribed(subscription)) return false
        confirmedHome = home()
        subscriptions.remove(subscription.url)
        for (action in subscription.pending) outboxOrder.remove(action.opId())
        subscription.pending.clear()
        return true
    }
    fun pruneDetached(localRoot: Item): Boolean {
        if (subscriptions.isEmpty()) return false
        return pruneDetached(localRoot.reachableItems())
    }

    /**
     * Iterates the copy from subscriptions() because forget removes entries during the loop. A
     * subscription is detached when none of its visible items is in reachable.
     */
    internal fun pruneDetached(reachable: Set<Item>): Boolean {
        var changed = false
        for (view in subscriptions()) {
            if (view.visible().none { it in reachable } && forget(view)) changed = true
        }
        return changed
    }

    /**
     * True when pruning with the same reachable set would drop a subscription that still has
     * queued actions, so callers can warn before those actions are discarded.
     */
    internal fun losesPendingEdits(reachable: Set<Item>): Boolean =
        subscriptions.values.any {
            it.pending.isNotEmpty() && it.visible().none { item -> item in reachable }
        }
    /**
     * refreshRequired counts as pending, so a list waiting for a refresh also blocks publishing a
     * list that contains shared items.
     */
    fun hasPending() = subscriptions.values.any { it.refreshRequired || it.pending.isNotEmpty() }

    /**
     * Builds an upload from the tree under root. Items are gathered depth-first by id; each gets a
     * detached copy with its fields, completion and one-shot flag, and the copies are linked with
     * the same link ids as the originals. An item already shared keeps the version its
     * subscription confirmed; any other item, or one without a confirmed version, uses its own id.
     * Example: private p and shared s with version v give {p→p, s→v}.
     */
    fun preparePublish(root: Item): Publication {
        if (subscription(root) != null) throw Item.Warning("This list is already shared.")
        val items = LinkedHashMap<Id, Item>()
        val referenced = LinkedHashSet<Id>()
        collect(root, items, referenced)
        // Referencing shared items whose queued actions are unsent would publish a state the
        // server has not confirmed.
        if (referenced.isNotEmpty() && hasPending()) {
            throw Item.Warning("Sync the shared lists in this list before sharing it.")
        }
        val detached = LinkedHashMap<Id, Item>()
        val versions = LinkedHashMap<Id, Id>()
        for (item in items.values) {
            detached[item.id()] = Item.sharedItem(item.id()).also { copied ->
                copyFields(item, copied)
                copied.removeOnFulfill = item.removeWhenComplete()
            }
            versions[item.id()] =
                (if (item.id() in referenced) subscription(item)!!.versions[item.id()] else null) ?: item.id()
        }
        for (item in items.values) {
            val copied = detached[item.id()]!!
            for (child in orderedChildren(item)) {
                for (id in item.linkIds(child)) copied.addSharedKid(detached[child.id()]!!, id)
            }
        }
        return Publication(Snapshot(root.id(), detached, versions), items, referenced)
    }

    /**
     * The id check stops repeat visits to items reachable along several paths.
     */
    private fun collect(item: Item, items: MutableMap<Id, Item>, referenced: MutableSet<Id>) {
        if (items.containsKey(item.id())) return
        if (subscription(item) != null) referenced.add(item.id())
        items[item.id()] = item
        for (child in orderedChildren(item)) collect(child, items, referenced)
    }

    /**
     * Adopts the live items from preparePublish under the URL the server assigned. When nothing
     * was already shared and the server stored exactly the drafted tree (same ids, one-shot flags
     * and child links), only confirmed fields and versions are copied onto the live items;
     * otherwise the full acceptSync rebuild runs, and items the server did not keep leave the
     * subscription's map.
     */
    fun acceptPublication(url: String, local: Publication, snapshot: Snapshot) {
        checkServer(originOf(url))
        checkRoot(url, snapshot)
        if (snapshot.items.isEmpty()) throw Item.Warning("This shared item was removed.")
        // Checked before the subscription is registered, so a mismatch leaves no state behind.
        for (item in snapshot.items.values) {
            val mine = local.items[item.id()]
            if (mine != null && mine.removeWhenComplete() != item.removeWhenComplete()) {
                throw Item.Warning("An item type changed on the server.")
            }
        }
        val view = Subscription(url, local.items)
        subscriptions[url] = view
        confirmedHome = originOf(url)
        if (local.referenced.isEmpty() && matchesDraft(local.snapshot, snapshot)) {
            copyConfirmedFields(view, snapshot)
            view.items.values.forEach { refreshParents(it, true) }
            return
        }
        acceptSync(null, view, snapshot, emptyMap())
        view.items.keys.retainAll(snapshot.items.keys)
    }

    /**
     * Refuses while any action is queued. Returns the origin in use before clearing, and resets
     * the outbox order as well as the pin that forget sets.
     */
    fun disconnect(): String? {
        if (subscriptions.values.any { it.pending.isNotEmpty() }) {
            throw Item.Warning("Some changes have not reached the server yet. Sync, then disconnect.")
        }
        val server = home()
        for (view in subscriptions()) forget(view)
        confirmedHome = null
        outboxOrder = ArrayList()
        return server
    }

    fun open(url: String, snapshot: Snapshot): Item? = open(null, url, snapshot)
    /**
     * Registers a subscription for a fetched snapshot, or returns the existing root if the URL is
     * already open. Items held by another subscription, or reachable from localRoot with the same
     * id, are reused; then every other snapshot item is swapped for a new shared item and
     * acceptSync links them all, so snapshot objects never enter a graph holding local items.
     * Without overlap the snapshot objects become the live items and its versions are taken as
     * they are.
     */
    fun open(localRoot: Item?, url: String, snapshot: Snapshot): Item? {
        checkServer(originOf(url))
        checkRoot(url, snapshot)
        if (snapshot.items.isEmpty()) throw Item.Warning("This shared item was removed.")
        subscriptions[url]?.let { return it.items[snapshot.root] }
        val items = LinkedHashMap(snapshot.items)
        val local = localRoot?.reachableItems()?.associateBy(Item::id).orEmpty()
        var overlaps = false
        for (item in snapshot.items.values) {
            val existing = knownItem(item.id()) ?: local[item.id()] ?: continue
            if (existing.removeWhenComplete() != item.removeWhenComplete()) {
                throw Item.Warning("An item type changed on the server.")
            }
            overlaps = true
            items[item.id()] = existing
        }
        if (overlaps) {
            for (item in snapshot.items.values) {
                if (items[item.id()] === item) {
                    items[item.id()] = Item.sharedItem(item.id()).also { shared ->
                        shared.removeOnFulfill = item.removeWhenComplete()
                    }
                }
            }
        }
        val view = Subscription(url, items)
        subscriptions[url] = view
        if (overlaps) acceptSync(localRoot, view, snapshot, emptyMap()) else view.versions.putAll(snapshot.versions)
        confirmedHome = originOf(url)
        return view.items[snapshot.root]
    }

    /**
     * Links a shared root under a local parent and updates the completion of private ancestors
     * only.
     */
    fun attach(parent: Item, root: Item) {
        parent.addKid(root)
        refreshParents(root, true)
    }

    fun checkOff(item: Item, completed: Boolean) = checkOff(subscription(item), item, completed)
    /**
     * Queues a completion change for an item reachable in a registered subscription and previews
     * it; false means nothing was queued. Completing an already complete item is allowed only for
     * a one-shot item, and not while a completion for it is still pending. Reopening an open item,
     * completing one with incomplete children, and reopening a one-shot item are refused.
     */
    fun checkOff(subscription: Subscription?, item: Item, completed: Boolean): Boolean {
        if (subscription == null || !isSubscribed(subscription) || !subscription.reaches(item)) return false
        val alreadyComplete = item.isComplete()
        if (completed == alreadyComplete && (!completed || !item.removeWhenComplete())) return false
        if (if (completed) item.hasIncompleteKids() else item.removeWhenComplete()) return false
        if (alreadyComplete && completed) {
            if (subscription.pending.any { it is Checkoff && it.completed && it.itemId == item.id() }) return false
        }
        val id = randomId()
        val action = if (completed) Checkoff.complete(id, item.id())
            else Checkoff.openItem(id, item.id(), item.completionIds(subscription.versions[item.id()]))
        enqueue(subscription, action)
        preview(subscription, item, action)
        return true
    }

    /**
     * Queues an edit after previewing it on the live items. For ADD, an item this subscription
     * does not hold yet is borrowed from a subscription that has it confirmed. A preview that
     * changes nothing rejects the edit, except CONTENT and DUE edits, which are queued anyway; the
     * result is the live item the edit names, if any.
     */
    fun queueEdit(subscription: Subscription, edit: SyncEdit): Item? {
        if (!isSubscribed(subscription)) throw Item.Warning("The shared list is unavailable.")
        if (edit.kind == SyncEdit.Kind.ADD) {
            val itemId = edit.itemId!!
            if (itemId !in subscription.items) {
                confirmedItem(itemId)?.let { subscription.items[itemId] = it }
            }
        }
        // Preview runs before enqueue, so a rejected edit is never queued.
        val changed = previewEdit(subscription, edit, hashSetOf(), null)
        if (!changed && edit.kind != SyncEdit.Kind.CONTENT && edit.kind != SyncEdit.Kind.DUE) {
            throw Item.Warning("This edit cannot be applied to the current list.")
        }
        enqueue(subscription, edit)
        rememberVisibleItems()
        return edit.itemId?.let(subscription.items::get)
    }

    /**
     * Shorthand that reports every listed id as accepted.
     */
    fun acceptSync(localRoot: Item?, subscription: Subscription, snapshot: Snapshot,
                   resolved: List<Id>): Boolean = acceptSync(localRoot, subscription, snapshot,
        resolved.associateWith { "accepted" })

    fun acceptSync(localRoot: Item?, subscription: Subscription, snapshot: Snapshot,
                   outcomes: Map<Id, String>): Boolean = acceptSync(localRoot, subscription, snapshot,
        outcomes, null)

    /**
     * Applies a server snapshot and returns whether anything changed. Without a forced refresh or
     * outcomes, a repeated cursor or unchanged state skips the rebuild. The rebuild unlinks the
     * children of snapshot items, retired items and local drafts, relinks from the snapshot,
     * retires items, then removes answered actions and replays the others.
     */
    fun acceptSync(localRoot: Item?, subscription: Subscription, snapshot: Snapshot,
                   outcomes: Map<Id, String>, cursor: String?): Boolean {
        if (!isSubscribed(subscription)) return false
        checkRoot(subscription.url, snapshot)
        if (!subscription.refreshRequired && outcomes.isEmpty()) {
            if (cursor != null) {
                if (cursor == subscription.cursor) return false
                // Same object as the confirmed snapshot: only the cursor moves.
                if (snapshot === subscription.confirmed) {
                    subscription.cursor = cursor
                    return true
                }
            } else if (subscription.cursor == null && subscription.versions == snapshot.versions) {
                return false
            }
        }
        // Objects made by still-queued CREATE edits that the server lacks; they are unlinked and
        // removed below, then passed to replayPending as drafts so the same objects are used
        // again.
        val localDrafts = subscription.pending
            .filterIsInstance<SyncEdit>()
            .filter { it.kind == SyncEdit.Kind.CREATE && it.itemId !in snapshot.items }
            .mapNotNull { edit ->
                val itemId = edit.itemId!!
                subscription.items[itemId]?.let { itemId to it }
            }
            .toMap(LinkedHashMap())
        // Child order and link ids are captured before any unlinking, because the snapshot objects
        // can be the live items themselves, as after an open without overlap.
        val children = LinkedHashMap<Id, List<Item>>()
        val links = LinkedHashMap<Id, List<List<Id>>>()
        for (item in snapshot.items.values) {
            // Throwing here, before any change to the tree, leaves the subscription and its queue
            // as they were.
            knownItem(item.id())?.let { local ->
                if (item.removeWhenComplete() != local.removeWhenComplete()) {
                    throw Item.Warning("An item type changed on the server. Pending edits are saved.")
                }
            }
            val ordered = orderedChildren(item)
            children[item.id()] = ordered
            links[item.id()] = ordered.map(item::linkIds)
        }

        subscription.refreshRequired = false
        // An empty snapshot means the list itself was removed; its root is then retired and the
        // subscription forgotten at the end.
        val removedRoot = snapshot.items.isEmpty()
        val retired = subscription.items.values
            .filter { item ->
                item.id() in snapshot.retiredItems ||
                    (removedRoot && subscription.publishes(item))
            }
            .toCollection(HashSet())
        // Clearing the children of every rebuilt parent makes the relink below produce exactly the
        // snapshot's links.
        for (item in subscription.items.values) {
            if (item in retired || item.id() in children || item.id() in localDrafts) {
                for (child in orderedChildren(item)) item.detachKid(child)
            }
        }
        for (item in snapshot.items.values) {
            if (item.id() !in subscription.items) {
                // An item new to this subscription reuses the object another subscription holds,
                // cleared of children, so both lists share one object; otherwise it is a new
                // shared item with the server's one-shot flag.
                subscription.items[item.id()] = knownItem(item.id())?.also { existing ->
                    for (child in orderedChildren(existing)) existing.detachKid(child)
                } ?: Item.sharedItem(item.id()).also { copied ->
                    copied.removeOnFulfill = item.removeWhenComplete()
                }
            }
        }
        copyConfirmedFields(subscription, snapshot)
        for ((id, ordered) in children) {
            val parent = subscription.items[id]!!
            val ids = links[id]!!
            for (i in ordered.indices) {
                val child = subscription.items[ordered[i].id()]!!
                for (linkId in ids[i]) parent.addSharedKid(child, linkId)
            }
        }
        // Retired items are marked complete and then, like completed one-shot items, lose their
        // links from private parents.
        for (item in retired) item.applySharedCompleted(true)
        val completedOneShots = ArrayList(retired)
        for (item in snapshot.items.values) {
            val copied = subscription.items[item.id()]!!
            if (copied.removeWhenComplete() && copied.isComplete()) completedOneShots.add(copied)
        }
        // A parent is private when it is neither this subscription's object for its id nor in any
        // subscription. Its links are detached relative to localRoot, and each returned parent
        // recomputes completion from its children; without localRoot nothing is detached.
        for (item in completedOneShots) {
            val privateParents = item.parents()
                .filterTo(HashSet()) { subscription.items[it.id()] !== it && subscription(it) == null }
            localRoot?.let { root ->
                for (parent in item.detachCompletedLinks(root, privateParents)) refreshPrivateItem(parent)
            }
        }
        // Retired items are unlinked from parents a subscription holds and dropped from every
        // subscription's map.
        for (item in retired) {
            for (parent in item.parents().filter { knownItem(it.id()) === it }) {
                parent.detachKid(item)
            }
            subscriptions.values.forEach { it.items.remove(item.id()) }
        }
        for (id in localDrafts.keys) subscription.items.remove(id)
        for (item in subscription.visible()) refreshParents(item, true)

        // Each action the server answered leaves both the queue and the outbox; an edit answered
        // with anything but "accepted" is kept in drafts. Actions without an outcome stay queued
        // for replay.
        val actions = subscription.pending.iterator()
        while (actions.hasNext()) {
            val action = actions.next()
            val outcome = outcomes[action.opId()] ?: continue
            if (action is SyncEdit && outcome != "accepted") subscription.drafts.add(action)
            actions.remove()
            outboxOrder.remove(action.opId())
        }
        // Replays the remaining queue, including other subscriptions' actions on items this
        // snapshot touched, so local previews sit on top of the new confirmed state.
        replayPending(subscription, snapshot.items.keys, localDrafts)
        rememberVisibleItems()
        // confirmed is stored only with a cursor, which the identity shortcut at the top relies
        // on.
        subscription.confirmed = if (cursor == null) null else snapshot
        subscription.cursor = cursor
        if (removedRoot) forget(subscription)
        return true
    }

    /**
     * Re-previews queued actions after a sync, in outbox order across all subscriptions. Actions
     * of the refreshed subscription always replay; others replay only when their target is among
     * the affected ids, and a successful replay with a draft adds that draft's id, so later
     * actions on the new item replay too. Checkoffs replay only for items still visible.
     */
    private fun replayPending(
        refreshed: Subscription,
        updated: Set<Id>,
        localDrafts: Map<Id, Item>,
    ) {
        val queue = orderedActions()

        val affected = HashSet(updated)
        val removedLinks = LinkedHashMap<Subscription, MutableSet<Id>>()
        for (queued in queue) {
            val view = queued.subscription
            val action = queued.action
            if (action is Checkoff) {
                val item = view.items[action.itemId]
                if ((view === refreshed || action.itemId in affected) &&
                    item != null && item in view.visible()) {
                    preview(view, item, action)
                }
                continue
            }

            val edit = action as SyncEdit
            if (view !== refreshed && edit.target() !in affected) continue
            val draft = edit.itemId?.let(localDrafts::get)
                ?: if (edit.kind == SyncEdit.Kind.CREATE && view !== refreshed) view.items[edit.itemId!!] else null
            // Link ids collected by one edit stay in the set for the same subscription's later
            // edits during this replay.
            val links = removedLinks.getOrPut(view) { HashSet() }
            if (previewEdit(view, edit, links, draft) && draft != null) affected.add(draft.id())
        }
    }

    /**
     * Applies an edit to the live items through a snapshot that shares the items map but holds a
     * copy of the versions. Returns false unless apply answers "accepted". When the copied map
     * holds this edit's opId as the parent's version, the parent's completion is recomputed.
     */
    private fun previewEdit(
        subscription: Subscription,
        edit: SyncEdit,
        retiredLinks: MutableSet<Id>,
        draft: Item?,
    ): Boolean {
        // Preview against the confirmed versions, leaving out the edit's own target.
        val versions = LinkedHashMap(subscription.versions)
        versions.remove(edit.target())
        val current = Snapshot(subscription.rootId(), subscription.items, versions)
        if (edit.apply(current, retiredLinks, draft) != "accepted") return false

        edit.parentId?.let { parentId ->
            if (edit.opId == versions[parentId]) previewParent(subscription.items[parentId]!!, edit.opId)
        }
        return true
    }

    /**
     * Recomputes a parent's completion from its children after an edit; a completed one-shot
     * parent is never reopened. A new completion uses the id inferredCompletionId builds from the
     * action and parent ids, and ancestors are updated with the same action id.
     */
    private fun previewParent(parent: Item, actionId: Id) {
        val complete = parent.childrenComplete()
        if (complete != parent.isComplete() && (!parent.removeWhenComplete() || !parent.isComplete())) {
            parent.applyCompletionIds(
                if (complete) setOf(inferredCompletionId(actionId, parent.id())) else emptySet()
            )
            refreshParents(parent, false, actionId)
        }
    }
    /**
     * Updates a private parent after a completed one-shot child was detached; roots are left
     * alone, and a change spreads to private ancestors only.
     */
    internal fun refreshPrivateItem(parent: Item) {
        if (parent.isRoot()) return
        val complete = parent.childrenComplete()
        if (parent.isComplete() == complete) return
        parent.applySharedCompleted(complete)
        refreshParents(parent, true)
    }

    /**
     * Starts from the completion ids of the confirmed version rather than the current state, so
     * replaying a checkoff after a sync builds on the new server state; ancestors are updated only
     * when completion flipped.
     */
    private fun preview(subscription: Subscription, item: Item, action: Checkoff) {
        val wasComplete = item.isComplete()
        item.applyCompletionIds(action.applyTo(item.completionIds(subscription.versions[item.id()])))
        if (wasComplete != item.isComplete()) refreshParents(item, false, action.opId)
    }

    /**
     * Walks upward, making each parent's completion match its children. Skipped: private roots,
     * and shared parents when privateOnly is set or when they are completed one-shot items. A
     * shared parent changed by an action gets an id inferred from that action; others get a plain
     * completed flag. Along a path the walk stops where a parent already matches.
     */
    internal fun refreshParents(item: Item, privateOnly: Boolean, actionId: Id? = null) {
        for (parent in item.parents()) {
            val shared = subscription(parent) != null
            if (parent.isRoot() && !shared || shared &&
                (privateOnly || parent.removeWhenComplete() && parent.isComplete())) continue
            val complete = parent.childrenComplete()
            if (parent.isComplete() == complete) continue
            if (shared && actionId != null) {
                parent.applyCompletionIds(
                    if (complete) setOf(inferredCompletionId(actionId, parent.id())) else emptySet()
                )
            } else {
                parent.applySharedCompleted(complete)
            }
            refreshParents(parent, privateOnly, actionId)
        }
    }

    /**
     * Copies into a list so callers can detach children while iterating.
     */
    private fun orderedChildren(item: Item) = item.orderedKids().toList()

    private fun copyFields(from: Item, to: Item) {
        to.setName(from.name())
        to.setNote(from.note())
        // The due date is copied into a new MilliDate rather than shared.
        to.dueDate = from.dueDate()?.let { MilliDate(it.timeMillis) }
        to.applySharedCompleted(from.isComplete())
    }

    /**
     * Completion ids are read from the confirmed item before copyFields sets a plain completed
     * flag, then applied afterwards so the confirmed ids take effect. The version map is replaced
     * wholesale, dropping versions for ids the snapshot lacks.
     */
    private fun copyConfirmedFields(subscription: Subscription, snapshot: Snapshot) {
        for (confirmed in snapshot.items.values) {
            val item = subscription.items[confirmed.id()]!!
            val completionIds = confirmed.completionIds(snapshot.versions[confirmed.id()])
            copyFields(confirmed, item)
            item.applyCompletionIds(completionIds)
        }
        subscription.versions.clear()
        subscription.versions.putAll(snapshot.versions)
    }

    /**
     * True when both snapshots have the same ids and each item keeps its one-shot flag and child
     * links; names, notes and dates are not compared.
     */
    private fun matchesDraft(draft: Snapshot, stored: Snapshot): Boolean {
        if (draft.items.keys != stored.items.keys) return false
        return draft.items.values.all { item ->
            val copy = stored.items[item.id()]!!
            copy.removeWhenComplete() == item.removeWhenComplete() &&
                sameChildLinks(copy, item)
        }
    }

    /**
     * Pairs children by position; with equal counts the second iterator never runs out.
     */
    private fun sameChildLinks(left: Item, right: Item): Boolean {
        if (left.numKids() != right.numKids()) return false
        val children = right.orderedKids().iterator()
        for (child in left.orderedKids()) {
            val other = children.next()
            if (child.id() != other.id() || left.linkIds(child) != right.linkIds(other)) {
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * Builds the id of a completion that an action causes on a parent by passing a string of
         * both ids to nameId.
         */
        @JvmStatic
        fun inferredCompletionId(actionId: Id, parentId: Id): Id =
            nameId("multilists:parent-completion:$actionId:$parentId")

        private fun originOf(url: String): String {
            val authority = url.indexOf("://") + 3
            val path = url.indexOf('/', authority)
            return if (path < 0) url else url.substring(0, path)
        }
        /**
         * Example: for a URL ending in "/lists/x" the snapshot root must print as "x".
         */
        private fun checkRoot(url: String, snapshot: Snapshot) {
            if (snapshot.root.toString() != url.substring(url.lastIndexOf('/') + 1)) {
                throw Item.Warning("The server returned a different list.")
            }
        }
    }
}
