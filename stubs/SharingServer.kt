/*
 * Stand-in for the MultiList sharing server, which no registry serves: a small working
 * replacement that listens on this machine only. It keeps, in memory, one graph of every shared
 * item with its version, the published lists (roots of that graph), and an account table. Lists
 * are decoded, edited and encoded with the library's own WireJson and SyncEdit, so edits sent by
 * one client reach the others. Sign-in is a plain stand-in: the confirmation code of a new account
 * is printed on this console, and also returned in the sign-up reply.
 * Run: the port is the first argument (8080 without one).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import edu.nornedor.cs.multilist.model.Id
import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.model.Sharing
import edu.nornedor.cs.multilist.model.SyncEdit
import edu.nornedor.cs.multilist.model.randomId
import edu.nornedor.cs.multilist.sharing.JsonFormatException
import edu.nornedor.cs.multilist.sharing.WireJson
import edu.nornedor.cs.multilist.sharing.arr
import edu.nornedor.cs.multilist.sharing.asObject
import edu.nornedor.cs.multilist.sharing.str
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val server = SharingServer(args.firstOrNull()?.toInt() ?: 8080)
    server.start()
    println("Sharing server stand-in at http://localhost:${server.port}")
}

/** The sharing server stand-in on the loopback address at [port] (0 picks a free one). */
class SharingServer(port: Int) {
    private class Reply(val status: Int, val body: JsonObject) : Exception()

    private class Account(val email: String, val password: String, var code: String?)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val accounts = HashMap<String, Account>()
    /** Session tokens to the email of their account; pairing codes to it and their expiry time. */
    private val tokens = HashMap<String, String>()
    private val pairings = HashMap<String, kotlin.Pair<String, Long>>()

    /** Every shared item, by id, and its version; a list is an item published as a root. */
    private val items = LinkedHashMap<Id, Item>()
    private val versions = LinkedHashMap<Id, Id>()
    private val lists = LinkedHashMap<Id, String>()
    private val retiredLinks = HashSet<Id>()
    /** Changes with every change to the graph. */
    private var cursor = randomId()

    val port: Int get() = http.address.port

    init {
        http.createContext(PREFIX) { exchange -> handle(exchange) }
    }

    fun start() = http.start()

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange.requestMethod, exchange.requestURI.path.removePrefix(PREFIX), exchange)
        } catch (reply: Reply) {
            reply
        } catch (_: JsonFormatException) {
            error(400, "The request is not valid.")
        } catch (_: SerializationException) {
            error(400, "The request is not valid.")
        } catch (_: IllegalArgumentException) {
            error(400, "The request is not valid.")
        }
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, exchange: HttpExchange): Reply {
        val parts = path.split('/')
        return when {
            method == "GET" && path == "account" -> ok(buildJsonObject { put("account", account(signedIn(exchange))) })
            method == "POST" && parts.size == 2 && parts[0] == "account" -> accountCall(parts[1], exchange)
            method == "GET" && parts.size == 1 -> ok(WireJson.snapshot(list(Id.parseOrNull(parts[0]))))
            method == "PUT" && parts.size == 1 -> publish(WireJson.id(parts[0]), exchange)
            method == "POST" && parts.size == 2 && parts[1] == "sync" -> sync(Id.parseOrNull(parts[0]), exchange)
            else -> error(404, "Not found.")
        }
    }

    // Accounts. -------------------------------------------------------------------------------

    private fun accountCall(call: String, exchange: HttpExchange): Reply {
        val body = body(exchange)
        return when (call) {
            "signup" -> {
                val email = body.str("email")
                val known = accounts[email]
                if (known != null && known.code == null) throw error(409, "This email already has an account.")
                val code = SecureRandom().nextInt(1_000_000).toString().padStart(6, '0')
                accounts[email] = Account(email, body.str("password"), code)
                println("Confirmation code for $email: $code")
                ok(buildJsonObject { put("code", code) })
            }
            "verify" -> {
                val account = accounts[body.str("email")]
                if (account?.code == null || account.code != body.str("code")) throw error(403, "The code is not right.")
                account.code = null
                session(account.email)
            }
            "signin" -> {
                val account = accounts[body.str("email")]
                if (account == null || account.password != body.str("password")) throw error(403, "Wrong email or password.")
                if (account.code != null) throw error(403, "Confirm the email address first.")
                session(account.email)
            }
            "redeem" -> {
                val (email, expires) = pairings.remove(body.str("code")) ?: throw error(403, "This code is not valid.")
                if (System.currentTimeMillis() > expires) throw error(403, "This code has expired.")
                session(email)
            }
            "signout" -> {
                token(exchange)?.let(tokens::remove)
                ok(JsonObject(emptyMap()))
            }
            "pair" -> {
                val code = randomId().toString()
                pairings[code] = signedIn(exchange) to System.currentTimeMillis() + PAIRING_MINUTES * 60_000L
                ok(buildJsonObject {
                    put("code", code)
                    put("minutes", PAIRING_MINUTES)
                })
            }
            else -> error(404, "Not found.")
        }
    }

    private fun session(email: String): Reply {
        val token = randomId().toString()
        tokens[token] = email
        return ok(buildJsonObject {
            put("token", token)
            put("account", account(email))
        })
    }

    /** The account's storage: the bytes of the lists it published. */
    private fun account(email: String) = buildJsonObject {
        put("email", email)
        put("quota", QUOTA)
        put("used", lists.filterValues { it == email }.keys.sumOf { WireJson.snapshot(list(it)).toString().length.toLong() })
    }

    private fun token(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    /** The email of the request's session; null without a token, refused with a wrong one. */
    private fun session(exchange: HttpExchange): String? {
        val token = token(exchange) ?: return null
        return tokens[token] ?: throw error(401, "Your sign-in has ended. Sign in again.")
    }

    private fun signedIn(exchange: HttpExchange) = session(exchange) ?: throw error(401, "Sign in first.")

    // Lists. ----------------------------------------------------------------------------------

    private fun list(root: Id?): Sharing.Snapshot {
        if (root == null || root !in lists) throw error(404, "This shared list is unavailable.")
        return Sharing.Snapshot(root, items, versions)
    }

    /**
     * Publishes the list [root]: a new list's items join the graph, while items the server already
     * holds keep the server's state. An empty body publishes an item the server holds.
     */
    private fun publish(root: Id, exchange: HttpExchange): Reply {
        val email = signedIn(exchange)
        val body = body(exchange)
        if (body.isNotEmpty()) {
            val graph = WireJson.snapshot(body)
            if (graph.root != root) throw error(400, "The list does not match its link.")
            val fresh = graph.items.filterKeys { it !in items }
            items.putAll(fresh)
            for (id in fresh.keys) versions[id] = graph.versions.getValue(id)
            for (item in fresh.values) {
                for (kid in item.orderedKids()) {
                    val links = item.linkIds(kid)
                    item.detachKid(kid)
                    for (link in links) item.addSharedKid(items.getValue(kid.id()), link)
                }
            }
        }
        if (root !in items) throw error(404, "This shared list is unavailable.")
        lists.putIfAbsent(root, email)
        cursor = randomId()
        return ok(WireJson.snapshot(list(root)))
    }

    /** Applies the operations in order and answers with the list, a cursor and an outcome each. */
    private fun sync(id: Id?, exchange: HttpExchange): Reply {
        val graph = list(id)
        val email = session(exchange)
        val outcomes = buildJsonArray {
            for (element in body(exchange).arr("operations")) {
                val action = WireJson.action(element.asObject())
                val (status, reason) = apply(graph, action, email != null)
                if (status == "accepted") cursor = randomId()
                add(buildJsonObject {
                    put("opId", action.opId().toString())
                    put("status", status)
                    if (reason != null) put("reason", reason)
                })
            }
        }
        return ok(buildJsonObject {
            put("snapshot", WireJson.snapshot(graph))
            put("cursor", cursor.toString())
            put("outcomes", outcomes)
        })
    }

    /** The outcome of one action, with the reason of a refusal. */
    private fun apply(graph: Sharing.Snapshot, action: Sharing.Action, signedIn: Boolean): kotlin.Pair<String, String?> {
        if (action is Sharing.Checkoff) {
            val item = items[action.itemId]
            if (item == null || item !in graph.items.getValue(graph.root).reachableItems()) return "removed" to null
            if (!action.completed && item.removeWhenComplete()) return "forbidden" to "oneShot"
            if (action.completed && item.hasIncompleteKids()) return "conflict" to null
            item.applyCompletionIds(action.applyTo(item.completionIds(versions[item.id()])))
            versions[item.id()] = action.opId
            item.parents().forEach { refresh(it, action.opId) }
            return "accepted" to null
        }
        val edit = action as SyncEdit
        val grows = edit.kind == SyncEdit.Kind.CONTENT && WireJson.textBytes(edit.after!!) > WireJson.textBytes(edit.before!!)
        if (!signedIn && (edit.kind == SyncEdit.Kind.CREATE || edit.kind == SyncEdit.Kind.ADD || grows)) {
            return "forbidden" to "signIn"
        }
        val status = edit.apply(graph, retiredLinks)
        if (status == "accepted") edit.parentId?.let { refresh(items.getValue(it), edit.opId) }
        return status to null
    }

    /** Makes [item] complete exactly when its kids are, and its parents after it. */
    private fun refresh(item: Item, opId: Id) {
        val complete = item.childrenComplete()
        if (complete == item.isComplete() || item.removeWhenComplete() && item.isComplete()) return
        item.applyCompletionIds(if (complete) setOf(Sharing.inferredCompletionId(opId, item.id())) else emptySet())
        item.parents().forEach { refresh(it, opId) }
    }

    // Replies. --------------------------------------------------------------------------------

    private fun body(exchange: HttpExchange): JsonObject =
        Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString()).asObject()

    private fun ok(body: JsonObject) = Reply(200, body)

    private fun error(status: Int, message: String) = Reply(status, buildJsonObject { put("message", message) })

    private companion object {
        const val PREFIX = "/multilist/"
        const val QUOTA = 10_000_000L
        const val PAIRING_MINUTES = 10
    }
}
