/*
 * Runs the sharing flows of Workspace against a stub SharingServer. Two workspaces take part:
 * owner publishes lists and reader attaches to them. Requests go out through the send and sync
 * helpers of the example caller, which hand each reply back the way a UI would. A fresh server is
 * started for every test and stopped after it, so no accounts or lists carry over from one test to
 * the next. Together the tests cover sign-up, sign-in, pairing codes, account usage, sign-out,
 * publishing, attaching, two-way sync and disconnecting.
 */
package edu.nornedor.cs.multilist.app

import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.sharing.NotSignedIn
import edu.nornedor.cs.multilist.sharing.SharingException
import example.MemorySessions
import example.kid
import example.send
import example.sync
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.SharingServer

class SharingJobsTest {
    /**
     * Port 0 is passed in, and the address below uses whatever port the server reports once it has
     * started.
     */
    private val server = SharingServer(0).also { it.start() }
    private val address = "http://localhost:${server.port}"
    /**
     * Each workspace has its own session store, so signing in on one workspace leaves the other
     * signed out.
     */
    private val owner = Workspace.load(null, MemorySessions())
    private val reader = Workspace.load(null, MemorySessions())

    @AfterEach
    fun stop() = server.stop()

    private fun signedUp(workspace: Workspace, email: String = "owner@example.com") {
        // Sign-up replies with a code; confirming with that code leaves the workspace signed in
        // for [email].
        val code = workspace.signUp(address, email, "secret").send().code!!
        workspace.confirm(address, email, code).send()
    }

    /** Publishes a list "Trip" with kids [kids] from [owner] and returns its link. */
    private fun published(vararg kids: String): String {
        signedUp(owner)
        owner.newItem(false, "Trip")
        owner.open(kid(owner.model.root, "Trip"))
        for (name in kids) owner.newItem(false, name)
        // Publishing shares the current list, which open has just set to Trip; the reply carries
        // the link a reader attaches with.
        return owner.publish(address).send().link
    }

    private fun attached(link: String): Item {
        // Attaching makes the shared list the current list, which is why the next line returns it.
        reader.attach(link).send()
        return reader.position.current()
    }

    @Test
    fun signUpAndConfirmSignIn() {
        signedUp(owner)
        assertEquals("owner@example.com", owner.signedIn(address))
        // A wrong confirmation code is refused with the server's message, not with an IOException.
        val wrong = assertThrows(SharingException::class.java) { reader.confirm(address, "owner@example.com", "x").send() }
        assertEquals("The code is not right.", wrong.message)
    }

    @Test
    fun signInChecksThePassword() {
        signedUp(owner)
        val wrong = assertThrows(SharingException::class.java) { reader.signIn(address, "owner@example.com", "guess").send() }
        assertEquals("Wrong email or password.", wrong.message)
        // A failed sign-in stores no session, so reader is still not signed in.
        assertNull(reader.signedIn(address))
        reader.signIn(address, "owner@example.com", "secret").send()
        assertEquals("owner@example.com", reader.signedIn(address))
    }

    @Test
    fun pairingCodeSignsInAnotherWorkspaceOnce() {
        signedUp(owner)
        val pairing = owner.pair(address)!!.send().pairing!!
        // The code is sent with blanks around it and still works; the owner's second use of the
        // same code is refused.
        reader.signInWithCode(address, " ${pairing.code} ").send()
        assertEquals("owner@example.com", reader.signedIn(address))
        assertThrows(SharingException::class.java) { owner.signInWithCode(address, pairing.code).send() }
    }

    @Test
    fun accountShowsTheSpaceThatListsUse() {
        published("Tent")
        val account = owner.account(address)!!.send().account!!
        assertEquals("owner@example.com", account.email)
        // Publishing a list with one kid uses some space, never more than the quota; reader, never
        // signed in, gets no account exchange at all.
        assertTrue(account.used in 1..account.quota)
        assertNull(reader.account(address))
    }

    @Test
    fun signOutEndsTheSessionAndTheServerForgetsIt() {
        val sessions = MemorySessions()
        val workspace = Workspace.load(null, sessions)
        signedUp(workspace)
        // The token is kept so that it can be stored again after signing out.
        val token = sessions.token(address)!!
        workspace.signOut(address)!!.send()
        assertNull(workspace.signedIn(address))
        // Once signed out, there is nothing left to end, so signOut returns null.
        assertNull(workspace.signOut(address))

        // The stale token makes the workspace look signed in again. The server has forgotten the
        // session, so the account request fails with NotSignedIn. Afterward the workspace is no
        // longer signed in.
        sessions.saveSession(address, token, "owner@example.com")
        assertThrows(NotSignedIn::class.java) { workspace.account(address)!!.send() }
        assertNull(workspace.signedIn(address))
    }

    @Test
    fun publishSharesTheCurrentListOnce() {
        owner.newItem(false, "Draft")
        owner.open(kid(owner.model.root, "Draft"))
        // Publishing needs a signed-in session for the server; Draft is refused, and the test
        // returns to the root, where published builds Trip.
        assertThrows(SignInRequired::class.java) { owner.publish(address) }
        owner.up()
        val link = published("Tent")
        // After publishing, the workspace remembers the link and the server, and the list's kids
        // count as shared.
        assertEquals(link, owner.publishedLink())
        assertEquals(address, owner.server())
        assertTrue(owner.isShared(kid(owner.position.current(), "Tent")))
        // Publishing the already shared Trip a second time is refused with a Warning.
        assertThrows(Item.Warning::class.java) { owner.publish(address) }
    }

    @Test
    fun attachOpensASharedListUnderTheCurrentList() {
        val list = attached(published("Tent", "Map"))
        // The attached list is linked under the reader's root, the current list at attach time,
        // and keeps the owner's kid order.
        assertSame(reader.model.root, list.parents().single())
        assertEquals(listOf("Tent", "Map"), list.orderedKids().map { it.name() })
        assertTrue(reader.isShared(list))
    }

    @Test
    fun syncCarriesCompletionAndNewItemsBothWays() {
        val list = attached(published("Tent", "Map"))
        val trip = owner.position.current()
        owner.tap(kid(trip, "Tent"))
        // This text is the notice a successful manual sync reports.
        assertEquals("Shared lists synced.", sync(owner))
        sync(reader)
        assertTrue(kid(list, "Tent").isComplete())

        // Attaching needed no account, but adding an item to a shared list requires reader to sign
        // in first.
        assertThrows(SignInRequired::class.java) { reader.newItem(false, "Rope") }
        signedUp(reader, "reader@example.com")
        reader.newItem(false, "Rope")
        reader.rename(kid(list, "Map"), "Old map")
        sync(reader)
        sync(owner)
        // Owner only sees reader's changes after reader syncs and then owner syncs; Rope comes
        // last because it was added last.
        assertEquals(listOf("Tent", "Old map", "Rope"), trip.orderedKids().map { it.name() })
    }

    @Test
    fun completingEveryItemCompletesTheSharedList() {
        val list = attached(published("Tent"))
        reader.tap(kid(list, "Tent"))
        sync(reader)
        sync(owner)
        // Completing the only kid travels up, so the owner's Trip and the reader's copy both
        // become complete.
        assertTrue(owner.position.current().isComplete())
        assertTrue(list.isComplete())
    }

    @Test
    fun removedItemLeavesTheOtherWorkspace() {
        val list = attached(published("Tent", "Map"))
        val trip = owner.position.current()
        // Map has no kids, so removing it without confirmation is allowed.
        owner.remove(listOf(kid(trip, "Map")), false)
        sync(owner)
        sync(reader)
        assertEquals(listOf("Tent"), list.orderedKids().map { it.name() })
    }

    @Test
    fun disconnectWaitsForPendingChanges() {
        val list = attached(published("Tent"))
        reader.tap(kid(list, "Tent"))
        // Disconnecting is refused while a tap waits to be synced. After a sync it returns the
        // server address, and the list stays as a private list.
        assertThrows(Item.Warning::class.java) { reader.disconnect() }
        sync(reader)
        assertEquals(address, reader.disconnect())
        assertNull(reader.server())
        assertFalse(reader.isShared(list))
        assertNotNull(reader.model.root.orderedKids().single())
    }

    @Test
    fun removalWaitingForSyncStillLoads() {
        val list = attached(published("Tent", "Map"))
        signedUp(reader, "reader@example.com")
        reader.remove(listOf(kid(list, "Map")), false)
        // The removal is saved before it has been synced, and the loaded copy already lacks Map.
        val loaded = Workspace.load(reader.save(), MemorySessions())
        assertEquals(listOf("Tent"), kid(loaded.model.root, "Trip").orderedKids().map { it.name() })
    }
}
