/*
 * Declares lookup, save and removal of a session token and signed-in email, each operation keyed
 * by an origin string.
 */
package edu.nornedor.cs.multilist.app

/**
 * The per-origin session registry: the session token and the signed-in email for each origin.
 * Kept as an interface so callers can be tested with an in-memory fake.
 */
interface SessionStore {
    fun token(origin: String): String?
    fun email(origin: String): String?
    fun saveSession(origin: String, token: String, email: String)
    fun removeSession(origin: String)
}
