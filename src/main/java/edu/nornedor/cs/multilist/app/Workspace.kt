/*
 * Connects the local checklist model to server-side sharing. Private lists are changed directly
 * through Position, while changes to shared items are queued as SyncEdit drafts on their
 * subscription. Network work is returned as Exchange objects: the caller sends the request, then
 * calls finish with the response or abandon on failure. Attach, Publish and sync runs share one
 * busy flag, so only one of them can be pending at a time. Sessions are stored per server origin
 * in the SessionStore, and most user actions first commit any pending in-place rename through
 * finishEditing.
 */
package edu.nornedor.cs.multilist.app

import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.model.MilliDate
import edu.nornedor.cs.multilist.model.Model
import edu.nornedor.cs.multilist.model.Position
import edu.nornedor.cs.multilist.model.Sharing
import edu.nornedor.cs.multilist.model.SortOrder
import edu.nornedor.cs.multilist.model.StorageJson
import edu.nornedor.cs.multilist.model.SyncEdit
import edu.nornedor.cs.multilist.model.currentTimeMillis
import edu.nornedor.cs.multilist.model.randomId
import edu.nornedor.cs.multilist.sharing.Account
import edu.nornedor.cs.multilist.sharing.HttpRequest
import edu.nornedor.cs.multilist.sharing.JsonFormatException
import edu.nornedor.cs.multilist.sharing.NotSignedIn
import edu.nornedor.cs.multilist.sharing.Pairing
import edu.nornedor.cs.multilist.sharing.SharingException
import edu.nornedor.cs.multilist.sharing.SharingProtocol
import edu.nornedor.cs.multilist.sharing.SyncCadence
import edu.nornedor.cs.multilist.sharing.SyncReport
import edu.nornedor.cs.multilist.sharing.SyncRun
import edu.nornedor.cs.multilist.sharing.WireJson

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Combines the local model with sharing: local edits go straight to
 * [Position], shared edits are queued as drafts, and network work is
 * handed out as [Exchange]s whose responses are applied afterwards.
 */
class Workspace(
    model: Model,
    private val sessions: SessionStore
) {
    /**
     * Only restore replaces the model. Sharing is read from it on each access, so sharing state
     * follows the new model.
     */
    var model = model
        private set
    /**
     * Rebuilt by restore, so any selection or editing state held by the old Position is dropped.
     */
    var position = Position(model)
        private set

    /**
     * Set by exclusive Exchange construction and startSync. Cleared by finish, abandon and
     * finishSync. Whenever it is true, checkIdle rejects new exclusive work.
     */
    private var busy = false
    /**
     * Records interactions and sync attempts. A positive delay suppresses automatic syncs but not
     * manual ones.
     */
    private val cadence = SyncCadence()

    /**
     * A getter, evaluated again on every use, so it always reflects the current model.
     */
    private val sharing get() = model.sharing()

    /** Records user activity for automatic sync timing. */
    fun interacted(now: Long) {
        cadence.interacted(now)
    }

    /**
     * An item counts as shared exactly when sharing has a subscription for it.
     */
    fun isShared(item: Item) = sharing.subscription(item) != null

    /**
     * Null when there is no home server or no stored session for it.
     */
    fun sessionToken(): String? = sharing.home()?.let(sessions::token)

    /** The session token for the home server; fails when there is none. */
    private fun requireSession(): String {
        // Two distinct failures: a plain warning when nothing is shared yet, and SignInRequired
        // naming the home origin when a home exists but has no session.
        val home = sharing.home() ?: throw Item.Warning("Open or share a list first.")
        return sessions.token(home) ?: throw SignInRequired(home)
    }

    /** The e-mail signed in at [server], or null when not signed in or the server is invalid. */
    fun signedIn(server: String): String? = try {
        // origin normalises the server text. An invalid server throws SharingException, which is
        // turned into null below.
        val site = SharingProtocol.origin(server)
        // The email is reported only while a token is stored for that origin.
        if (sessions.token(site) != null) sessions.email(site) else null
    } catch (error: SharingException) {
        null
    }

    /**
     * The sharing home server if there is one, otherwise [last] or an
     * empty string.
     */
    fun publishingServer(last: String?) = sharing.home() ?: last ?: ""

    /** The sharing home server, if any. */
    fun server() = sharing.home()

    /** Describes each pending draft edit for display. */
    fun drafts(): List<String> {
        // Items are indexed by id once, so each draft's target is found without searching the
        // tree. Targets that are not reachable from the root are shown as "Unavailable item".
        val items = model.root.reachableItems().associateBy { it.id() }
        return sharing.subscriptions().flatMap { subscription ->
            subscription.drafts().map { draft ->
                val target = items[draft.target()]?.name() ?: "Unavailable item"
                when (draft.kind) {
                    SyncEdit.Kind.CREATE -> "New item: ${draft.name}"
                    SyncEdit.Kind.CONTENT -> "$target — ${draft.field}: ${draft.after}"
                    SyncEdit.Kind.DUE -> {
                        // A null afterDue means the draft removes the due date, so it is shown as
                        // "none".
                        val date = draft.afterDue
                            ?.let { MilliDate(it).toString() } ?: "none"
                        "$target — due: $date"
                    }
                    SyncEdit.Kind.ADD -> "Link under $target"
                    SyncEdit.Kind.REMOVE -> "Unlink from $target"
                }
            }
        }
    }

    fun clearDrafts() {
        // Discards the queued edits of every subscription without sending them.
        sharing.subscriptions().forEach { it.clearDrafts() }
    }

    /**
     * A prepared request; [finish] applies the server's response. An
     * exclusive exchange holds the busy lock from construction until it
     * finishes or is abandoned.
     */
    abstract inner class Exchange(
        val request: HttpRequest,
        private val exclusive: Boolean = true
    ) {
        /**
         * Constructing a second exclusive exchange while one is pending throws, so at most one
         * exclusive exchange exists at a time. Non-exclusive exchanges never read or write busy.
         */
        init {
            if (exclusive) {
                checkIdle()
                busy = true
            }
        }

        /**
         * The finally block releases the lock even when apply throws, for example on a warning or
         * a rejected session.
         */
        fun finish(status: Int, body: String) {
            try {
                apply(status, body)
            } finally {
                if (exclusive) busy = false
            }
        }

        /** Network failed before it produced an observed result. */
        fun abandon() {
            // For an exclusive exchange, the caller must call either finish or abandon. Otherwise
            // busy stays true and every later checkIdle fails.
            if (exclusive) busy = false
        }

        protected abstract fun apply(status: Int, body: String)
    }

    inner class Attach internal constructor(
        private val link: String,
        private val parent: Item,
        private val view: Sharing.Subscription?,
        request: HttpRequest
    ) : Exchange(request) {

        /**
         * The response is parsed before anything changes, so an error status throws with the model
         * untouched. The non-null assertion relies on open returning a subscription for a valid
         * snapshot.
         */
        override fun apply(status: Int, body: String) {
            val subscription = sharing.open(
                model.root, link, SharingProtocol.snapshot(status, body)
            )!!
            // A private parent gets the subscription attached directly. A shared parent instead
            // gets an ADD edit queued, unless it already links the subscription.
            if (view == null) {
                sharing.attach(parent, subscription)
            } else if (!parent.hasKid(subscription)) {
                if (!sharing.canLink(view, parent, subscription)) {
                    throw Item.Warning(CANNOT_LINK)
                }
                sharing.queueEdit(
                    view,
                    SyncEdit.add(
                        randomId(), parent.id(), subscription.id(), randomId()
                    )
                )
            }
            // Moves into the new list only if the user is still on the parent. Navigating away
            // while the request ran leaves the position alone.
            if (position.current() === parent) position.moveDownTo(subscription)
        }
    }

    /** Fetches a shared link and opens it under the current list. */
    fun attach(input: String): Attach {
        // Checked here as well as in the Exchange init, so editing is not finished and no link is
        // parsed while sharing is busy.
        checkIdle()
        finishEditing()
        val parent = position.current()
        val view = if (isShared(parent)) view(parent) else null
        val link = SharingProtocol.canonicalLink(input)
        // The link's server is checked before any request is built, so a refused server throws
        // without reaching the network.
        sharing.checkServer(SharingProtocol.originOfLink(link))
        // A session is required only when linking into a shared list, because that queues an edit.
        if (view != null) requireSession()
        return Attach(link, parent, view, SharingProtocol.fetch(link))
    }

    /** Requests a pairing for the signed-in account; a rejected session is forgotten. */
    inner class Pair internal constructor(
        private val origin: String,
        request: HttpRequest
    ) : Exchange(request, false) {

        /**
         * Stays null unless the server returned a pairing.
         */
        var pairing: Pairing? = null
            private set

        override fun apply(status: Int, body: String) {
            try {
                // On NotSignedIn the stale session is forgotten and the same error is rethrown, so
                // the caller still sees it.
                pairing = SharingProtocol.pairing(status, body)
            } catch (error: NotSignedIn) {
                sessions.removeSession(origin)
                throw error
            }
        }
    }

    /** Starts a pairing at [server]; null when not signed in there. */
    fun pair(server: String): Pair? {
        val site = SharingProtocol.origin(server)
        // Returns null without building a request when no token is stored for the normalised
        // origin.
        val token = sessions.token(site) ?: return null
        return Pair(site, SharingProtocol.pair(site, token))
    }

    /** Signs in to the sharing server with a code. */
    fun signInWithCode(server: String, code: String): SignIn {
        val site = SharingProtocol.origin(server)
        // Only the code is trimmed, so surrounding whitespace from pasting does not reach the
        // server.
        return SignIn(site, SharingProtocol.redeem(site, code.trim()))
    }

    /** Checks the signed-in account; null when not signed in there. */
    fun account(server: String): AccountCheck? {
        val site = SharingProtocol.origin(server)
        val token = sessions.token(site) ?: return null
        return AccountCheck(site, SharingProtocol.account(site, token))
    }

    /** Forgets the local session and asks the server to end it; null when not signed in. */
    fun signOut(server: String): SignOut? {
        val site = SharingProtocol.origin(server)
        val token = sessions.token(site) ?: return null
        // The local session is removed before the request is even sent, so sign-out holds even if
        // the request later fails or is abandoned.
        sessions.removeSession(site)
        return SignOut(SharingProtocol.signOut(site, token))
    }

    inner class AccountCheck internal constructor(
        private val origin: String,
        request: HttpRequest
    ) : Exchange(request, false) {

        var account: Account? = null
            private set

        override fun apply(status: Int, body: String) {
            try {
                // Same handling as Pair: a rejected token is removed from the store, then the
                // error propagates.
                account = SharingProtocol.account(status, body)
            } catch (error: NotSignedIn) {
                sessions.removeSession(origin)
                throw error
            }
        }
    }

    inner class SignOut internal constructor(
        request: HttpRequest
    ) : Exchange(request, false) {

        // The session was already forgotten when the request was made.
        override fun apply(status: Int, body: String) { }
    }

    /** Runs [complete] with the server's snapshot; a rejected session is forgotten. */
    inner class Publish internal constructor(
        val link: String,
        private val origin: String,
        request: HttpRequest,
        private val complete: (Sharing.Snapshot) -> Unit
    ) : Exchange(request) {

        override fun apply(status: Int, body: String) {
            val snapshot = try {
                // Unlike Pair and AccountCheck, NotSignedIn is turned into SignInRequired for this
                // origin after the session is forgotten.
                SharingProtocol.snapshot(status, body)
            } catch (error: NotSignedIn) {
                sessions.removeSession(origin)
                throw SignInRequired(origin)
            }
            // Runs only after a snapshot was parsed successfully, so a failed publish never calls
            // complete.
            complete(snapshot)
        }
    }

    /** Starts creating an account on the sharing server. */
    fun signUp(server: String, email: String, password: String): SignUp {
        // The email is trimmed but the password is sent as typed.
        val site = SharingProtocol.origin(server)
        return SignUp(
            SharingProtocol.signUp(site, email.trim(), password)
        )
    }

    /** Signs in to one sharing server and remembers that session on success. */
    fun signIn(server: String, email: String, password: String): SignIn {
        val site = SharingProtocol.origin(server)
        return SignIn(
            site, SharingProtocol.signIn(site, email.trim(), password)
        )
    }

    /**
     * Completes a new account with its confirmation code. Success signs the
     * account in.
     */
    fun confirm(server: String, email: String, code: String): SignIn {
        val site = SharingProtocol.origin(server)
        return SignIn(
            site, SharingProtocol.confirm(site, email.trim(), code.trim())
        )
    }

    /** First leg of signup. [SignUp.code] is set only when the server succeeds. */
    inner class SignUp internal constructor(
        request: HttpRequest
    ) : Exchange(request, false) {

        var code: String? = null
            private set

        override fun apply(status: Int, body: String) {
            code = SharingProtocol.confirmationCode(status, body)
        }
    }

    /** Saves the session once the server accepts the sign-in. */
    inner class SignIn internal constructor(
        private val origin: String,
        request: HttpRequest
    ) : Exchange(request, false) {

        var account: Account? = null
            private set

        override fun apply(status: Int, body: String) {
            // session throws on a rejected response, so saveSession runs only after a successful
            // sign-in.
            val session = SharingProtocol.session(status, body)
            sessions.saveSession(
                origin, session.token, session.account.email
            )
            account = session.account
        }
    }

    /**
     * Shares the current list on [server], or publishes an already shared
     * item again on the home server.
     */
    fun publish(server: String): Publish {
        // Both paths take the busy lock through Publish, and checkIdle fails first when sharing is
        // busy.
        checkIdle()
        finishEditing()
        val item = position.current()
        if (publishedLink() != null) throw Item.Warning("This list is already shared.")
        // An already shared item that is not a published root is republished on its home server
        // with the stored session. The server argument is ignored on this path.
        if (isShared(item)) {
            // The non-null assertion relies on a shared item implying that a home server exists.
            val site = sharing.home()!!
            val link = SharingProtocol.link(site, item.id())
            return Publish(
                link,
                site,
                SharingProtocol.publishExisting(link, requireSession())
            ) { sharing.open(model.root, link, it) }
        }

        // A fresh publication cannot share the root itself. It also needs the chosen server to
        // pass checkServer and to hold a session there.
        if (item === model.root) throw Item.Warning("Open the list you want to share.")
        val site = SharingProtocol.origin(server)
        sharing.checkServer(site)
        val token = sessions.token(site) ?: throw SignInRequired(site)
        // The local publication is prepared before the request. acceptPublication later combines
        // it with the server's snapshot.
        val local = sharing.preparePublish(item)
        val link = SharingProtocol.link(site, item.id())
        return Publish(
            link,
            site,
            SharingProtocol.publish(link, token, local.snapshot)
        ) { sharing.acceptPublication(link, local, it) }
    }

    /**
     * Non-null only when the current item is the root of a publication, which makes publish refuse
     * it.
     */
    fun publishedLink(): String? = sharing.publishedRoot(position.current())?.url

    /** Disconnects from sharing; refused while an exchange is running. */
    fun disconnect(): String? {
        checkIdle()
        finishEditing()
        return sharing.disconnect()
    }

    /**
     * In a private list the copy buffer is copied in. In a shared list, links are queued as ADD
     * edits instead.
     */
    fun paste() {
        finishEditing()
        val parent = position.current()
        if (!isShared(parent)) {
            position.doCopy()
            return
        }
        val view = view(parent)
        val items = ArrayList(position.copyBuffer())
        // Every buffered item is checked before any edit is queued, so the paste is
        // all-or-nothing.
        if (!items.all { sharing.canLink(view, parent, it) }) throw Item.Warning(CANNOT_LINK)
        requireSession()
        for (item in items) {
            // Items already under the parent are skipped, so pasting twice queues no duplicate
            // links.
            if (!parent.hasKid(item)) {
                sharing.queueEdit(view, SyncEdit.add(randomId(), parent.id(), item.id(), randomId()))
            }
        }
    }

    private fun view(item: Item): Sharing.Subscription =
        position.sharingView(item) ?: throw Item.Warning("The shared item is no longer available.")

    /** Starts a sync of the due shared lists in view, or of all of them when manual. */
    fun startSync(manual: Boolean, now: Long): SyncRun? {
        // A busy workspace makes a manual sync warn, while an automatic one quietly returns null.
        if (busy) {
            if (manual) throw Item.Warning("Sync is already in progress.")
            return null
        }
        if (!manual && cadence.delay(now) > 0) return null
        // A manual sync covers every subscription. An automatic sync covers only the subscriptions
        // in view of the current item.
        val eligible = if (manual) sharing.subscriptions()
            else sharing.subscriptionsInView(position.current())
        // At most SYNC_LIMIT requests are planned for each run.
        val requests = sharing.syncPlan(eligible, SYNC_LIMIT)
        if (requests.isEmpty()) {
            if (manual) throw Item.Warning("No shared lists yet.")
            return null
        }
        // The attempt is recorded before the lock is taken, so the cadence delays the next
        // automatic try.
        cadence.attempted(now)
        busy = true
        // The token may be null when signed out. The run is still created with it.
        return SyncRun(requests, sessionToken())
    }

    /** Releases the sync lock and applies the run's results. */
    fun finishSync(run: SyncRun): SyncReport {
        // The lock is released before run.finish, so an exception while applying results cannot
        // leave sharing busy.
        busy = false
        // A signed-out run forgets the home server's session.
        if (run.signedOut) sharing.home()?.let(sessions::removeSession)
        val report = run.finish(sharing, model.root)
        // The position is reconciled only when the report says shared data changed.
        if (report.changed) position.reconcileSharedChanges()
        return report
    }

    /** Milliseconds until the next automatic sync, or null when nothing in view is shared. */
    fun automaticSyncDelay(now: Long): Long? {
        val due = sharing.subscriptionsInView(position.current())
        // With nothing shared in view, null tells the caller no automatic sync is needed.
        return if (due.isEmpty()) null else cadence.delay(now)
    }

    /** Refuses to start while an exchange holds the busy lock. */
    private fun checkIdle() {
        if (busy) throw Item.Warning("Sharing is busy. Try again shortly.")
    }

    /**
     * Selection is stored in Position's copy buffer, so selecting and pasting share one
     * collection.
     */
    fun isSelected(item: Item) = position.copyBuffer().contains(item)
    fun selectionSize() = position.copyBuffer().size
    fun toggleSelected(item: Item) {
        finishEditing()
        // remove returns false when the item was not selected. In that case the item is added,
        // which makes this a toggle.
        if (!position.copyBuffer().remove(item)) position.extendCopy(item)
    }
    fun selectAll() {
        finishEditing()
        // Adds every element the current item iterates over to the copy buffer.
        position.current().forEach(position::extendCopy)
    }
    fun clearSelection() {
        finishEditing()
        position.stopCopying()
    }

    fun setSelectedCompleted(completed: Boolean) {
        finishEditing()
        // Iterates over a copy, so changes to the buffer during setCompleted cannot disturb the
        // loop.
        ArrayList(position.copyBuffer()).forEach { setCompleted(it, completed) }
    }
    fun removeSelected(confirmed: Boolean) = remove(ArrayList(position.copyBuffer()), confirmed)

    /** Remove links from the current shared list, or physically from private lists. */
    fun remove(children: Collection<Item>, confirmed: Boolean) {
        finishEditing()
        val parent = position.current()
        // A null view means the parent is private, so the children are removed physically and
        // confirmed is honoured.
        val view = position.sharingView(parent)
        if (view == null) {
            position.removeKids(children, confirmed)
            return
        }
        for (item in children) {
            // A child may be linked under the parent several times. One REMOVE edit is queued per
            // link id, and items that are not kids are skipped.
            if (parent.hasKid(item)) for (link in parent.linkIds(item)) {
                sharing.queueEdit(view, SyncEdit.remove(randomId(), parent.id(), link))
            }
        }
    }

    fun open(item: Item) {
        finishEditing()
        position.moveDownTo(item)
    }

    /**
     * Opens an item that has incomplete children; otherwise sets its
     * completion. Returns true when the item was opened.
     */
    fun tap(item: Item): Boolean {
        // Example: an item with one unfinished child is opened and nothing is checked off.
        if (item.hasIncompleteKids()) {
            open(item)
            return true
        }
        // A shared one-shot item that is already complete stays complete, so it is checked off
        // again. Any other item flips: incomplete becomes complete and complete becomes
        // incomplete.
        var complete = isShared(item) && item.removeWhenComplete() && item.isComplete()
        if (!complete && !item.isComplete()) complete = true
        setCompleted(item, complete)
        return false
    }

    fun setCompleted(item: Item, completed: Boolean) {
        if (isShared(item)) {
            // Shared items go through checkOff with the item's own view, and the view may be null.
            sharing.checkOff(position.sharingView(item), item, completed)
        } else {
            // Private completion is stamped with the current time.
            position.setCompleted(item, completed, MilliDate(currentTimeMillis()))
        }
    }

    /**
     * In a shared list a named create edit is queued and a session is
     * required; in a private list the new kid is added directly.
     */
    fun newItem(oneShot: Boolean, name: String?) {
        finishEditing()
        val parent = position.current()
        if (isShared(parent)) {
            // Null, empty and all-space names are refused in a shared list. Accepted names are
            // stored trimmed.
            val typed = name?.trim().orEmpty()
            if (typed.isEmpty()) {
                throw Item.Warning("Enter a name for the new item.")
            }
            // The session check comes after the name check, so a missing name is reported first.
            requireSession()
            sharing.queueEdit(
                view(parent),
                SyncEdit.create(
                    randomId(), randomId(), parent.id(), randomId(),
                    typed, "", null, oneShot
                )
            )
            return
        }
        val item = position.createKid()
        // A one-shot item is flagged to be removed once fulfilled.
        if (oneShot) item.setRemoveOnFulfill(true)
        // A new private item is explicitly marked incomplete at the current time.
        position.setCompleted(item, false, MilliDate(currentTimeMillis()))
        // A null name opens in-place editing. A given name is applied at once without entering
        // edit mode.
        if (name == null) position.startEditing(item) else position.setName(item, name)
    }

    fun sort(order: SortOrder) {
        finishEditing()
        // Choosing the order that is already active sets it to null, so a second tap clears the
        // sort.
        position.setSortOrder(if (position.current().sortOrder() === order) null else order)
    }

    fun toggleShowCompleted() {
        finishEditing()
        position.toggleShowCompleted()
    }

    fun setDueDate(before: Long?, after: Long?) {
        val item = position.current()
        // Unchanged due dates, as judged by sameDue, queue nothing and change nothing.
        if (SyncEdit.sameDue(before, after)) return
        if (isShared(item)) {
            sharing.queueEdit(view(item), SyncEdit.due(randomId(), item.id(), before, after))
        } else {
            // A null after clears the date on the current item.
            position.setDate(after?.let(::MilliDate))
        }
    }

    fun startEditing(item: Item) {
        finishEditing()
        // Shared items cannot enter in-place editing. Their names change through rename, which
        // queues an edit.
        if (isShared(item)) throw Item.Warning("Rename shared items with a name change.")
        position.startEditing(item)
    }
    fun editedItem() = if (position.isEditing()) position.editItem() else null
    fun finishEditing(name: String? = null) {
        // With no name given, the item keeps its current name, so calling this merely closes the
        // editor.
        editedItem()?.let { position.finishEditing(name ?: it.name()) }
    }

    fun rename(item: Item, name: String) = editText(item, "name", item.name(), name)
    fun setNote(note: String) = editText(item = position.current(), field = "note", before = position.current().note(), after = note)

    /** Applies a text change locally, or queues it as an edit for a shared item. */
    private fun editText(item: Item, field: String, before: String, after: String) {
        // Identical text is a no-op, so no empty edits are queued.
        if (after == before) return
        if (!isShared(item)) {
            // Any field other than "name" is written as the note of the current item, which is
            // what setNote targets.
            if (field == "name") position.setName(item, after) else position.setNote(after)
            return
        }
        // A session is demanded only when the wire size grows. Example: "ab" to "abc" needs a
        // session, while "abc" to "ab" can be queued signed out.
        if (WireJson.textBytes(after) > WireJson.textBytes(before)) requireSession()
        sharing.queueEdit(view(item), SyncEdit.content(randomId(), item.id(), field, before, after))
    }

    /**
     * Serialises the whole model, including sharing state, to a compact JSON string.
     */
    fun save() = StorageJson.model(model).toString()

    fun addChecklist(checklist: Item) {
        // Adds the checklist directly, with no shared-list check and no queued edit.
        position.current().addKid(checklist)
    }

    fun addBackup(backup: Model) {
        // Position merges the backup's checklists into the current location.
        position.importChecklists(backup)
    }

    fun up() {
        finishEditing()
        position.moveUp()
    }

    /** Replaces the model and resets the position to it. */
    fun restore(backup: Model) {
        // Old subscriptions and drafts go away with the old model, because sharing is read from
        // the model.
        model = backup
        position = Position(backup)
    }

    /** Pretty-printed JSON of the current list, or of the whole model at the root. */
    fun export(): String {
        finishEditing()
        val current = position.current()
        // Exports a copy, so the live item is not handed to the serializer.
        val copy = current.copyChecklist()
        // At the root, the copy is wrapped in a new Model so the output has the model format.
        // Otherwise only a checklist is written.
        val json = if (current.isRoot) StorageJson.model(Model(copy)) else StorageJson.checklist(copy)
        return pretty.encodeToString(JsonElement.serializer(), json)
    }

    /**
     * Parses an import file into a [Model] or a checklist without changing
     * anything. Importing into a shared list is refused.
     */
    fun readImport(text: String): Any {
        // The refusal happens before finishEditing, so a pending rename stays open when importing
        // into a shared list.
        if (isShared(position.current())) throw Item.Warning("Open a private list to import a file.")
        finishEditing()
        return try {
            // Valid JSON that is not an object is rejected with a message that is passed into the
            // warning.
            val json = Json.parseToJsonElement(text) as? JsonObject
                ?: throw JsonFormatException("Expected a JSON object.")
            if (StorageJson.isModel(json)) {
                // Returns either a Model or a checklist Item, so callers must check the type.
                // Nothing is added to the current model here.
                Model(StorageJson.model(json).root.copyChecklistForImport())
            } else StorageJson.checklist(json).copyChecklistForImport()
        } catch (error: JsonFormatException) {
            throw Item.Warning("This is not a MultiList file. ${error.message.orEmpty()}")
        } catch (error: SerializationException) {
            // Malformed JSON and decoding errors from the library become one generic warning.
            throw Item.Warning("This is not a MultiList file.")
        }
    }

    companion object {
        private const val CANNOT_LINK =
            "Only shared items can be added to a shared list, and not inside themselves."
        /**
         * Upper bound on requests planned for one sync run.
         */
        private const val SYNC_LIMIT = 64

        /**
         * Used only by export. save uses compact output.
         */
        private val pretty = Json { prettyPrint = true }

        fun load(saved: String?, sessions: SessionStore): Workspace {
            // With nothing saved, the workspace starts from a new Model around an empty root Item.
            if (saved == null) return Workspace(Model(Item()), sessions)
            // Parse and format errors are not caught here, so they propagate to the caller.
            val json = Json.parseToJsonElement(saved) as? JsonObject
                ?: throw JsonFormatException("Expected a JSON object.")
            return Workspace(StorageJson.model(json), sessions)
        }
    }
}
