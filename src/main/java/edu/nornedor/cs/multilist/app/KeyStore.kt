/*
 * Declares storage for sharing keys by origin: a key is looked up by origin (possibly null) and
 * saved against an origin.
 */
package edu.nornedor.cs.multilist.app

interface KeyStore {
  fun key(origin: String): String?
  fun saveKey(origin: String, key: String)
}
