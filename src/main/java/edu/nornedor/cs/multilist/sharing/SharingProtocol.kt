/*
 * Builds the HTTP requests for a list-sharing server and turns its status codes and JSON bodies
 * into values or SharingException errors. Addresses typed by the user go through the private
 * Address class, which splits them with a regex and reduces them to an origin of scheme,
 * lowercased host and non-default port. Links are then built as origin plus ROOT_PATH plus an id.
 * Request builders only return HttpRequest values; the caller sends them and passes the status and
 * body to a matching reader such as session, account, pairing or snapshot, which checks errors
 * through accountResponse or response.
 */
package edu.nornedor.cs.multilist.sharing

import edu.nornedor.cs.multilist.model.Id
import edu.nornedor.cs.multilist.model.Sharing
import edu.nornedor.cs.multilist.model.isCanonicalId
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Requests and response handling for the MultiList sharing server. */
object SharingProtocol {
    const val ROOT_PATH = "/multilist/"
    const val ACCOUNT_PATH = "/multilist/account"
    const val APP_PATH = "/multilist/app/"
    const val MAX_RESPONSE = 32 * 1024 * 1024
    const val MAX_ERROR_RESPONSE = 2 * 1024

    @JvmStatic
    @Throws(SharingException::class)
    fun origin(input: String): String {
        val address = Address.parse(input)
        if (!address.path.isNullOrEmpty() && address.path != "/")
            throw SharingException("Enter a server address, without an item link.")
        return address.origin()
    }

    @JvmStatic
    @Throws(SharingException::class)
    fun originOfLink(input: String): String {
        val address = Address.parse(input)
        val path = address.path
        // The path is checked before origin(), so a link with a wrong path is reported as not a
        // share link even when its scheme is also wrong.
        if (path == null || !path.startsWith(ROOT_PATH) || !isCanonicalId(path.substring(ROOT_PATH.length)))
            throw SharingException("Enter a MultiList share link.")
        return address.origin()
    }

    /** Normalize a share link to its origin and parsed id. */
    @JvmStatic
    fun canonicalLink(input: String): String {
        val trimmed = input.trim()
        return link(originOfLink(trimmed), Id.parse(trimmed.substring(trimmed.lastIndexOf('/') + 1)))
    }

    @JvmStatic
    fun link(origin: String, id: Id): String = "$origin$ROOT_PATH$id"

    /** Create a new remote copy. */
    @JvmStatic
    fun publish(
        link: String,
        token: String?,
        graph: Sharing.Snapshot,
    ): HttpRequest = HttpRequest("PUT", link, token, WireJson.snapshot(graph).toString())

    /** Publish a list the server already holds, with an empty body. */
    @JvmStatic
    fun publishExisting(link: String, token: String?): HttpRequest =
        HttpRequest("PUT", link, token, "{}")

    /** The sign-up page of the web application. */
    @JvmStatic
    fun signUpPage(origin: String): String = "$origin$APP_PATH#signup"

    @JvmStatic
    fun signUp(origin: String, email: String, password: String): HttpRequest =
        accountRequest(origin, "/signup", buildJsonObject {
            put("email", email)
            put("password", password)
        })

    @JvmStatic
    fun confirm(origin: String, email: String, code: String): HttpRequest =
        accountRequest(origin, "/verify", buildJsonObject {
            put("email", email)
            put("code", code)
        })

    @JvmStatic
    fun signIn(origin: String, email: String, password: String): HttpRequest =
        accountRequest(origin, "/signin", buildJsonObject {
            put("email", email)
            put("password", password)
        })

    @JvmStatic
    fun signOut(origin: String, token: String): HttpRequest =
        HttpRequest("POST", "$origin${ROOT_PATH}account/signout", token, "{}")

    @JvmStatic
    fun pair(origin: String, token: String): HttpRequest =
        HttpRequest("POST", "$origin${ROOT_PATH}account/pair", token, "{}")

    @JvmStatic
    fun redeem(origin: String, code: String): HttpRequest =
        accountRequest(origin, "/redeem", buildJsonObject { put("code", code) })

    @JvmStatic
    @Throws(SharingException::class)
    fun pairing(status: Int, body: String) = parsing {
        // parsing turns JSON format and serialization errors into one SharingException; "minutes"
        // is read as a long and truncated with toInt.
        val json = accountResponse(status, body)
        Pairing(json.str("code"), json.long_("minutes").toInt())
    }

    @JvmStatic
    fun account(origin: String, token: String): HttpRequest =
        HttpRequest("GET", "$origin$ACCOUNT_PATH", token, null)

    /**
     * Account calls made through here carry no token, and the path is appended to ACCOUNT_PATH,
     * e.g. origin + "/multilist/account/signup".
     */
    private fun accountRequest(
        origin: String,
        path: String,
        body: JsonObject,
    ): HttpRequest {
        return HttpRequest("POST", "$origin$ACCOUNT_PATH$path", null, body.toString())
    }

    @JvmStatic
    fun confirmationCode(status: Int, body: String): String? = parsing {
        (accountResponse(status, body)["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    @JvmStatic
    @Throws(SharingException::class)
    fun session(status: Int, body: String) = parsing {
        val json = accountResponse(status, body)
        Session(json.str("token"), json.obj("account").account())
    }

    @JvmStatic
    @Throws(SharingException::class)
    fun account(status: Int, body: String) = parsing {
        accountResponse(status, body).obj("account").account()
    }

    private fun JsonObject.account(): Account =
        Account(str("email"), long_("quota"), long_("used"))

    /**
     * Checks run in order: 401, or a 403 asking to sign in, first; then 429; then any other
     * non-2xx status, each preferring the server's message. The body is parsed only on a 2xx
     * status, and parse errors are left to the caller's parsing wrapper.
     */
    private fun accountResponse(status: Int, body: String): JsonObject {
        if (status == 401 || body.asksToSignIn(status))
            throw NotSignedIn(body.serverMessage("Sign in again."))
        if (status == 429)
            throw SharingException(body.serverMessage("Too many attempts. Try again in a few minutes."))
        if (status !in 200..299)
            throw SharingException(body.serverMessage("The server rejected the request ($status)."))
        val element = Json.parseToJsonElement(body)
        return element as? JsonObject ?: throw JsonFormatException("Expected a JSON object.")
    }

    @JvmStatic
    fun fetch(link: String): HttpRequest = HttpRequest("GET", link, null, null)

    /** Send pending operations and the last sync cursor, if any. */
    @JvmStatic
    @JvmOverloads
    fun sync(
        link: String,
        operations: List<Sharing.Action>,
        token: String?,
        cursor: String? = null,
    ): HttpRequest {
        val body = buildJsonObject {
            // The "cursor" key is left out entirely when cursor is null, so a first sync sends
            // only the operations; the endpoint is the list link plus "/sync".
            put("operations", WireJson.actions(operations))
            if (cursor != null) put("cursor", cursor)
        }
        return HttpRequest("POST", "$link/sync", token, body.toString())
    }

    @JvmStatic
    @Throws(SharingException::class)
    fun snapshot(status: Int, body: String) = parsing { WireJson.snapshot(response(status, body)) }

    @JvmStatic
    @Throws(SharingException::class)
    fun response(status: Int, body: String): JsonObject {
        if (status == 401 || body.asksToSignIn(status))
            throw NotSignedIn(body.serverMessage("Sign in again."))
        if (status == 403)
            throw SharingException(body.serverMessage("The server did not allow this."))
        if (status == 404 || status == 410) throw ChecklistUnavailable()
        if (status == 409)
            throw SharingException(
                body.serverMessage("The server's copy of this list has changed. Sync and try again."),
            )
        if (status == 413)
            throw SharingException(body.serverMessage("The request exceeds the server's size limits."))
        if (status == 429)
            throw SharingException("The server is busy. Try syncing again shortly.")
        if (status !in 200..299) throw SharingException("The server rejected the request ($status).")
        return parsing {
            val element = Json.parseToJsonElement(body)
            element as? JsonObject ?: throw JsonFormatException("Expected a JSON object.")
        }
    }

    /** A 403 asks for a new sign-in only when its body carries a boolean `signIn` set to true. */
    private fun String.asksToSignIn(status: Int): Boolean {
        // Only a JSON boolean true counts: the string "true" fails the isString test, and null
        // content reads "null". A body that is not JSON gives false.
        if (status != 403) return false
        return try {
            val signIn = (Json.parseToJsonElement(this) as? JsonObject)?.get("signIn")
            signIn is JsonPrimitive && !signIn.isString && signIn.content == "true"
        } catch (e: SerializationException) {
            false
        }
    }

    private fun String.serverMessage(fallback: String): String =
        try {
            ((Json.parseToJsonElement(this) as? JsonObject)?.get("message") as? JsonPrimitive)
                ?.takeIf { it.isString }?.content ?: fallback
        } catch (e: SerializationException) {
            fallback
        }

    /** Translate every malformed-response parser error into one application failure. */
    private inline fun <T> parsing(read: () -> T): T {
        return try {
            read()
        } catch (e: JsonFormatException) {
            throw SharingException("The server sent an invalid response.")
        } catch (e: SerializationException) {
            throw SharingException("The server sent an invalid response.")
        }
    }

    /**
     * path is null only for an address with a scheme, no authority and a path not starting with
     * "/", e.g. "localhost:8080".
     */
    private class Address(
        val scheme: String?,
        val authority: String?,
        val path: String?,
        val query: String?,
        val fragment: String?,
    ) {
        fun origin(): String {
            // The server regex allows a bracketed literal or dot-separated labels with an optional
            // trailing dot, then an optional ":" and digits, so user info such as "user@host"
            // fails the match. A missing or empty port gives -1. Digits too large for Int give 0,
            // which is rejected like an explicit 0, as is anything above 65535.
            val parts = server.matchEntire(authority.orEmpty())
            val port = parts?.groupValues?.get(2).orEmpty().let {
                if (it.isEmpty()) -1 else it.toIntOrNull() ?: 0
            }
            if (parts == null || query != null || fragment != null || port == 0 || port > 65_535)
                throw SharingException("Enter an HTTPS server address.")
            val host = parts.groupValues[1].lowercase()
            val https = scheme.equals("https", true)
            // The host is already lowercased, so "LOCALHOST" qualifies; a missing scheme fails
            // both tests and is rejected.
            val localOrigin = scheme.equals("http", true) &&
                (host == "10.0.2.2" || host == "127.0.0.1" || host == "localhost")
            if (!https && !localOrigin)
                throw SharingException("Use HTTPS for a remote sharing server.")
            val defaultPort = if (https) 443 else 80
            return (if (https) "https://" else "http://") + host +
                if (port == -1 || port == defaultPort) "" else ":$port"
        }

        companion object {
            /**
             * Group 2 is the scheme, 4 the authority, 5 the path, 7 the query and 9 the fragment;
             * the path group can match empty, so parse reads it with !!.
             */
            private val referenceRegex =
                Regex("(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?")

            /** Syntax checks for the scheme and the characters allowed in an address. */
            private val schemeRegex = Regex("[A-Za-z][A-Za-z0-9+.-]*")
            /**
             * Allows only unreserved, reserved and "%" characters, so spaces or non-ASCII text are
             * rejected.
             */
            private val charactersRegex = Regex("[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*")
            val server = Regex(
                "(\\[[0-9A-Fa-f:.]+\\]|[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.?)(?::([0-9]*))?",
            )

            fun parse(input: String): Address {
                val text = input.trim()
                val parts = referenceRegex.matchEntire(text)!!.groups
                val scheme = parts[2]?.value
                val authority = parts[4]?.value
                val path = parts[5]!!.value
                if (!charactersRegex.matches(text) ||
                    scheme != null && !schemeRegex.matches(scheme) ||
                    scheme != null && authority == null && path.isEmpty() ||
                    authority != null && authority.isEmpty() && path.isEmpty() && scheme != null)
                    throw SharingException("Enter a valid MultiList address.")
                val isAbsolute = scheme != null
                val hasAuthority = authority != null
                val isAbsolutePath = path.startsWith("/")
                return Address(
                    scheme,
                    authority,
                    if (isAbsolute && !hasAuthority && !isAbsolutePath) null else path,
                    parts[7]?.value,
                    parts[9]?.value,
                )
            }
        }
    }
}
