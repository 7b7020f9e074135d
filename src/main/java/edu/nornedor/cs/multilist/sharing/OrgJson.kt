/*
 * Moves JSON between org.json and kotlinx.serialization by printing one library's tree to text and
 * parsing that text with the other library. The decoding wrapper turns kotlinx decoding failures
 * and JsonFormatException into org.json's JSONException, so callers catch a single exception type.
 */
package edu.nornedor.cs.multilist.sharing

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Converts from [org.json] to [kotlinx.serialization.json].
 */
fun JSONObject.toKotlin(): JsonObject = Json.parseToJsonElement(toString()).jsonObject

/**
 * Converts from [kotlinx.serialization.json] to [org.json]. Throws [JSONException] in case of a
 * format error.
 */
@Throws(JSONException::class)
fun JsonObject.toOrg(): JSONObject = JSONObject(toString())

/**
 * Converts from [kotlinx.serialization.json] to [org.json]. Throws [JSONException] in case of a
 * format error.
 */
@Throws(JSONException::class)
fun JsonArray.toOrg(): JSONArray = JSONArray(toString())

/**
 * Executes the given [decode] function. If it throws a [JsonFormatException] or a [SerializationException], this
 * instead throws a [JSONException] with the same message. Returns the value [decode] returns if this doesn't have to
 * throw a [JSONException].
 */
@Throws(JSONException::class)
internal fun<T> decoding(decode: () -> T): T = try {
	// Any other exception thrown by decode, including a JSONException, passes through unchanged.
	decode()
} catch (e: JsonFormatException) {
	// Only the message is carried over, and the original exception is not attached as a cause.
	throw JSONException(e.message)
} catch (e: SerializationException) {
	throw JSONException(e.message)
}
