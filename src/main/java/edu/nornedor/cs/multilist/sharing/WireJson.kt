/*
 * Provides strict field accessors over kotlinx.serialization JSON trees. Each getter demands the
 * exact JSON type and throws JsonFormatException naming the key when a field is missing or
 * mistyped, rather than coercing. Strings must be quoted. Booleans and integers must be unquoted.
 */
package edu.nornedor.cs.multilist.sharing

import edu.nornedor.cs.multilist.model.Id
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.put

/**
 * Rejects leading zeros, plus signs, fractions and exponents. "-0" and "12" match, but "012" and
 * "1e3" do not.
 */
private val integerLiteral = Regex("-?(0|[1-9][0-9]*)")

/**
 * A null id writes a JSON null rather than omitting the key.
 */
fun JsonObjectBuilder.put(key: String, id: Id?): JsonElement? = put(key, id?.toString())

fun integer(element: JsonElement) =
    if (element is JsonPrimitive && !element.isString && integerLiteral.matches(element.content)) {
      // Digits beyond the Long range, such as 9223372036854775808, match the pattern but
      // toLongOrNull returns null, so long_ throws.
      element.content.toLongOrNull()
    } else null

@Throws(JsonFormatException::class)
fun JsonElement.asObject() =
    this as? JsonObject ?: throw JsonFormatException("Expected an object.")

@Throws(JsonFormatException::class)
fun JsonElement.asString() =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw JsonFormatException("Expected a string.")

@Throws(JsonFormatException::class)
private fun JsonObject.field(key: String) =
    this[key] ?: throw JsonFormatException("Missing field $key.")

@Throws(JsonFormatException::class)
fun JsonObject.obj(key: String) =
    field(key) as? JsonObject ?: throw JsonFormatException("Expected an object for $key.")

@Throws(JsonFormatException::class)
fun JsonObject.arr(key: String) =
    field(key) as? JsonArray ?: throw JsonFormatException("Expected an array for $key.")

fun JsonObject.str(key: String) =
    (field(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw JsonFormatException("Expected a string for $key.")

@Throws(JsonFormatException::class)
fun JsonObject.bool(key: String) =
    (field(key) as? JsonPrimitive)
        ?.takeIf { !it.isString }
        ?.booleanOrNull
        ?: throw JsonFormatException("Expected true or false for $key.")

@Throws(JsonFormatException::class)
fun JsonObject.optBool(key: String) = containsKey(key) && bool(key)

@Throws(JsonFormatException::class)
fun JsonObject.long_(key: String) =
    integer(field(key)) ?: throw JsonFormatException("Expected an integer for $key.")

/**
 * A missing key and an explicit JSON null are treated alike.
 */
fun JsonObject.isNull(key: String) = this[key] == null || this[key] is JsonNull
