/*
 * Adapts WireJson, which works on kotlinx.serialization trees, to org.json JSONObject and
 * JSONArray. Encoders convert WireJson's result with toOrg. Decoders convert their input with
 * toKotlin and then call WireJson. Each decoder catches both JsonFormatException and
 * SerializationException and rethrows either as JSONException with the same message, so callers
 * need handle only one exception type. @JvmStatic exposes every method as a static method to Java
 * callers.
 */
package edu.nornedor.cs.multilist.sharing

import edu.nornedor.cs.multilist.model.Id
import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.model.Sharing
import kotlinx.serialization.SerializationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** JSONObject/JSONArray boundary over WireJson; parse failures surface as JSONException. */
object Wire {
  /**
   * Delegates with no exception mapping, unlike the decoders.
   */
  @JvmStatic fun textBytes(text: String) = WireJson.textBytes(text)

  @JvmStatic
  @Throws(JSONException::class)
  fun id(id: String): Id =
      try {
        WireJson.id(id)
      } catch (e: JsonFormatException) {
        // Only the message is carried over. The original exception is not attached as a cause, so
        // its stack trace is lost.
        throw JSONException(e.message)
      } catch (e: SerializationException) {
        throw JSONException(e.message)
      }

  /**
   * Encoders declare JSONException but catch nothing. Any exception from WireJson or toOrg leaves
   * unchanged.
   */
  @JvmStatic
  @Throws(JSONException::class)
  fun snapshot(snapshot: Sharing.Snapshot): JSONObject = WireJson.snapshot(snapshot).toOrg()

  @JvmStatic
  @Throws(JSONException::class)
  fun records(snapshot: Sharing.Snapshot, items: Iterable<Item>): JSONObject =
      WireJson.records(snapshot, items).toOrg()

  @JvmStatic
  @Throws(JSONException::class)
  fun storedGraph(graph: Sharing.Snapshot): JSONObject = WireJson.storedGraph(graph).toOrg()

  @JvmStatic
  @Throws(JSONException::class)
  fun snapshot(json: JSONObject): Sharing.Snapshot =
      try {
        WireJson.snapshot(json.toKotlin())
      } catch (e: JsonFormatException) {
        throw JSONException(e.message)
      } catch (e: SerializationException) {
        throw JSONException(e.message)
      }

  @JvmStatic
  @Throws(JSONException::class)
  fun download(reply: JSONObject, baseline: Sharing.Snapshot?): Sharing.Snapshot =
      try {
        WireJson.download(reply.toKotlin(), baseline)
      } catch (e: JsonFormatException) {
        throw JSONException(e.message)
      } catch (e: SerializationException) {
        throw JSONException(e.message)
      }

  @JvmStatic
  @Throws(JSONException::class)
  fun storedGraph(json: JSONObject): Sharing.Snapshot =
      try {
        WireJson.storedGraph(json.toKotlin())
      } catch (e: JsonFormatException) {
        throw JSONException(e.message)
      } catch (e: SerializationException) {
        throw JSONException(e.message)
      }

  @JvmStatic
  @Throws(JSONException::class)
  fun actions(operations: List<Sharing.Action>): JSONArray = WireJson.actions(operations).toOrg()

  @JvmStatic
  @Throws(JSONException::class)
  fun operation(action: Sharing.Action): JSONObject = WireJson.operation(action).toOrg()

  /**
   * Follows the same pattern as the other decoders: convert the object, decode it, and map both
   * failure types to JSONException.
   */
  @JvmStatic
  @Throws(JSONException::class)
  fun checkoff(json: JSONObject): Sharing.Checkoff =
      try {
        WireJson.checkoff(json.toKotlin())
      } catch (e: JsonFormatException) {
        throw JSONException(e.message)
      } catch (e: SerializationException) {
        throw JSONException(e.message)
      }

  @JvmStatic
  @Throws(JSONException::class)
  fun action(json: JSONObject): Sharing.Action =
      try {
        WireJson.action(json.toKotlin())
      } catch (e: JsonFormatException) {
        throw JSONException(e.message)
      } catch (e: SerializationException) {
        throw JSONException(e.message)
      }
}
