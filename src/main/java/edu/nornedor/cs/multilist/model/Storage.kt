/*
 * Converts models and checklists to and from JSON text or org.json objects, and is exposed to Java
 * as static methods. Encoding asks StorageJson for a kotlinx JsonObject, then prints it as text or
 * converts it with toOrg. Decoding goes the other way, through parse or toKotlin, and then into
 * StorageJson. Each decoder turns JsonFormatException and SerializationException into org.json's
 * JSONException, so callers catch one exception type.
 */
package edu.nornedor.cs.multilist.model

import edu.nornedor.cs.multilist.sharing.JsonFormatException
import edu.nornedor.cs.multilist.sharing.toKotlin
import edu.nornedor.cs.multilist.sharing.toOrg
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and writes stored documents.
 *
 * A document is either a model or a checklist. Both carry the root item and the full set of items;
 * only a model carries sharing information. Reading a model reconstructs in-memory sync state exactly
 * when the document has a "sharing" section.
 *
 * The document structure and validation live in [StorageJson] and [WireJson].
 */
object Storage {
    /** Storage format version written into every document. */
    const val VERSION = 1

    /**
     * Shared by checklistText and backupText; modelText instead uses JsonObject.toString, which
     * gives compact output.
     */
    private val pretty = Json { prettyPrint = true }

    /** A model as compact JSON text. */
    @JvmStatic
    fun modelText(model: Model): String = StorageJson.model(model).toString()

    /** A checklist as pretty-printed JSON text. */
    @JvmStatic
    @Throws(IOException::class)
    fun checklistText(checklist: Item): String =
        pretty.encodeToString(JsonElement.serializer(), StorageJson.checklist(checklist))

    /** A model as pretty-printed JSON text. */
    @JvmStatic
    @Throws(IOException::class)
    fun backupText(model: Model): String =
        pretty.encodeToString(JsonElement.serializer(), StorageJson.model(model))

    /** Decode a model from JSON text. */
    @JvmStatic
    @Throws(JSONException::class)
    fun model(text: String): Model = try {
        // Both parsing and decoding can fail here, and both kinds of failure reach the catches
        // below.
        StorageJson.model(parse(text))
    } catch (e: JsonFormatException) {
        // Only the message is passed on to the JSONException.
        throw JSONException(e.message)
    } catch (e: SerializationException) {
        // kotlinx raises SerializationException when the text is not valid JSON.
        throw JSONException(e.message)
    }

    /** Decode either document kind from JSON text. */
    @JvmStatic
    @Throws(JSONException::class)
    fun document(text: String): Any = try {
        // The document kind is checked on the parsed object before it is decoded as a model or a
        // checklist.
        val json = parse(text)
        // The result is a Model when "kind" is "model" and an Item otherwise, so the caller must
        // test its type. The header is checked here and again inside the chosen decoder.
        if (StorageJson.isModel(json)) StorageJson.model(json) else StorageJson.checklist(json)
    } catch (e: JsonFormatException) {
        throw JSONException(e.message)
    } catch (e: SerializationException) {
        throw JSONException(e.message)
    }

    /**
     * Valid JSON whose top level is an array or a primitive is rejected as a format error.
     */
    private fun parse(text: String): JsonObject =
        Json.parseToJsonElement(text) as? JsonObject
            ?: throw JsonFormatException("Expected a JSON object.")

    /** The document for [model]; includes sharing information. */
    @JvmStatic
    @Throws(JSONException::class)
    fun model(model: Model): JSONObject = StorageJson.model(model).toOrg()

    /** The exported document for [checklist]; never contains sharing information. */
    @JvmStatic
    @Throws(JSONException::class)
    fun checklist(checklist: Item): JSONObject = StorageJson.checklist(checklist).toOrg()

    /** Whether [json] is a model (carries sharing state) rather than a checklist. */
    @JvmStatic
    @Throws(JSONException::class)
    fun isModel(json: JSONObject): Boolean = try {
        // A bad header throws here instead of returning false, because StorageJson.isModel checks
        // the header first.
        StorageJson.isModel(json.toKotlin())
    } catch (e: JsonFormatException) {
        throw JSONException(e.message)
    } catch (e: SerializationException) {
        throw JSONException(e.message)
    }

    /** Decode a model from its JSON form. @throws JSONException on malformed input. */
    @JvmStatic
    @Throws(JSONException::class)
    fun model(json: JSONObject): Model = try {
        // The conversion with toKotlin and the decoding can each throw, and both cases are mapped
        // below.
        StorageJson.model(json.toKotlin())
    } catch (e: JsonFormatException) {
        throw JSONException(e.message)
    } catch (e: SerializationException) {
        throw JSONException(e.message)
    }

    /** Decode a checklist from its JSON form. @throws JSONException on malformed input. */
    @JvmStatic
    @Throws(JSONException::class)
    fun checklist(json: JSONObject): Item = try {
        // This fails on model documents and on any document that has a "sharing" key.
        StorageJson.checklist(json.toKotlin())
    } catch (e: JsonFormatException) {
        throw JSONException(e.message)
    } catch (e: SerializationException) {
        throw JSONException(e.message)
    }
}
