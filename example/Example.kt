/*
 * An example caller of the library: it does a UI's part and no more. It keeps sessions in memory,
 * drives a Workspace on a few lists, saves and loads it back, and with a server address as its
 * argument shares a list with a second Workspace through that server.
 */
package example

import edu.nornedor.cs.multilist.app.SessionStore
import edu.nornedor.cs.multilist.app.Workspace
import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.sharing.SharingClient
import edu.nornedor.cs.multilist.sharing.SharingException
import java.io.IOException

/** The sessions a caller keeps; this one forgets them when the program ends. */
class MemorySessions : SessionStore {
    private val sessions = HashMap<String, kotlin.Pair<String, String>>()
    override fun token(origin: String) = sessions[origin]?.first
    override fun email(origin: String) = sessions[origin]?.second
    override fun saveSession(origin: String, token: String, email: String) {
        sessions[origin] = token to email
    }
    override fun removeSession(origin: String) {
        sessions.remove(origin)
    }
}

/** Sends the exchange's request and hands the reply to it, as a UI does. */
fun <T : Workspace.Exchange> T.send(): T {
    val response = try {
        SharingClient.send(request)
    } catch (error: IOException) {
        abandon()
        throw error
    }
    finish(response.status, response.body)
    return this
}

/** Runs a manual sync of [workspace] and returns what it reports. */
fun sync(workspace: Workspace): String? {
    val run = workspace.startSync(true, System.currentTimeMillis())!!
    while (true) {
        val request = run.next() ?: break
        try {
            val response = SharingClient.send(request)
            run.receive(response.status, response.body)
        } catch (error: IOException) {
            run.fail()
        }
    }
    val report = workspace.finishSync(run)
    return report.warning(true) ?: report.notice(true)
}

fun show(item: Item, depth: Int = 0) {
    for (kid in item.orderedKids()) {
        println("  ".repeat(depth + 1) + (if (kid.isComplete) "[x] " else "[ ] ") + kid.name())
        show(kid, depth + 1)
    }
}

fun kid(list: Item, name: String) = list.orderedKids().first { it.name() == name }

fun main(args: Array<String>) {
    val sessions = MemorySessions()
    var workspace = Workspace.load(null, sessions)
    workspace.newItem(false, "Groceries")
    workspace.open(kid(workspace.model.root, "Groceries"))
    for (name in listOf("Milk", "Bread", "Breakfast")) workspace.newItem(false, name)
    workspace.open(kid(workspace.position.current(), "Breakfast"))
    workspace.newItem(false, "Eggs")
    workspace.tap(kid(workspace.position.current(), "Eggs"))
    workspace.up()
    workspace.tap(kid(workspace.position.current(), "Milk"))

    workspace = Workspace.load(workspace.save(), sessions)
    println("Saved and loaded back:")
    show(workspace.model.root)
    val server = args.firstOrNull() ?: return

    val email = "reader@example.com"
    val password = "correct horse"
    val code = workspace.signUp(server, email, password).send().code!!
    workspace.confirm(server, email, code).send()
    try {
        workspace.signIn(server, email, "wrong").send()
    } catch (error: SharingException) {
        println("Signing in with a wrong password: ${error.message}")
    }
    println("Signed in as ${workspace.signedIn(server)}")
    val groceries = kid(workspace.model.root, "Groceries")
    workspace.open(groceries)
    val link = workspace.publish(server).send().link
    println("Published Groceries at $link")

    val other = Workspace.load(null, MemorySessions())
    other.attach(link).send()
    workspace.tap(kid(groceries, "Bread"))
    println("First workspace: ${sync(workspace)}")
    println("Second workspace: ${sync(other)}")
    println("The second workspace's lists:")
    show(other.model.root)
}
