/*
 * Runs a sync over several batches, one request at a time. The caller calls next, sends the
 * request, then calls receive with the reply or fail if no reply arrived, and repeats until next
 * returns null. It then calls finish to apply the collected results. Each receive or fail appends
 * one Update for the batch at index updates.size, so every call must follow a next that returned a
 * request. A batch that fails with pending actions stops the run. An unavailable list, or a failed
 * batch with no actions, lets later batches proceed.
 */
package edu.nornedor.cs.multilist.sharing

import edu.nornedor.cs.multilist.model.Id
import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.model.Sharing
import kotlinx.serialization.json.JsonObject

internal const val SIGNED_OUT = "Your sign-in has ended. Sign in again to add to shared lists."

/** A stateful, Android-free sync exchange that keeps independent server failures separate. */
class SyncRun(batches: List<Sharing.SyncBatch>, private val token: String?) {
  private val batches = ArrayList(batches)
  private val updates = ArrayList<Update>()
  private var stopped = false
  var signedOut = false
    private set

  fun next(): HttpRequest? {
    // The run ends once it is stopped or every batch has an Update. Null tells the caller to call
    // finish.
    if (stopped || updates.size == batches.size) return null
    val batch = batches[updates.size]
    return SharingProtocol.sync(batch.subscription.url, batch.actions(), token, batch.cursor)
  }

  fun receive(status: Int, body: String) {
    val batch = batches[updates.size]
    val update = Update(batch.subscription)
    updates.add(update)
    try {
      read(batch, update, SharingProtocol.response(status, body))
    } catch (_: ChecklistUnavailable) {
      update.unavailable = true
    } catch (_: NotSignedIn) {
      // signedOut stays set for the rest of the run. In finish, every failed batch therefore
      // reports the sign-in message, including batches that failed for other reasons.
      signedOut = true
      failed(batch, update)
    } catch (_: SharingException) {
      failed(batch, update)
    } catch (_: JsonFormatException) {
      failed(batch, update)
    }
  }

  fun fail() {
    val batch = batches[updates.size]
    val update = Update(batch.subscription)
    updates.add(update)
    failed(batch, update)
  }

  private fun failed(batch: Sharing.SyncBatch, update: Update) {
    update.failed = true
    update.outcomes.clear()
    update.reasons.clear()
    update.snapshot = null
    // Stopping after a failed batch that carried actions means later batches send nothing in this
    // run. A failed batch without actions does not block them.
    if (batch.actions().isNotEmpty()) stopped = true
  }

  @Throws(JsonFormatException::class)
  private fun read(batch: Sharing.SyncBatch, update: Update, body: JsonObject) {
    update.snapshot = WireJson.download(body, batch.baseline)
    update.cursor = WireJson.id(body.str("cursor")).toString()
    // Each sent operation must get exactly one receipt. An unknown or repeated opId fails remove,
    // and ids left over fail the final check. For example, actions a and b with receipts a, a
    // throw on the second a, and the whole batch counts as failed.
    val operations = batch.actions().mapTo(HashSet()) { it.opId() }
    for (element in body.arr("outcomes")) {
      val outcome = element.asObject()
      val opId = WireJson.id(outcome.str("opId"))
      val status = outcome.str("status")
      if (!operations.remove(opId)) throw JsonFormatException("Invalid sync receipt.")
      when (status) {
        "accepted" -> update.outcomes[opId] = status
        "conflict" -> {
          update.conflict = true
          update.outcomes[opId] = status
        }
        "removed" -> {
          update.conflict = true
          update.outcomes[opId] = status
        }
        "forbidden" -> {
          update.conflict = true
          // A forbidden receipt may carry no reason. Otherwise the reason is kept for SyncReport
          // to pick its wording.
          if (!outcome.isNull("reason")) update.reasons.add(outcome.str("reason"))
          update.outcomes[opId] = status
        }
        else -> throw JsonFormatException("Invalid sync status.")
      }
    }
    if (operations.isNotEmpty()) throw JsonFormatException("Missing sync receipts.")
  }

  fun finish(sharing: Sharing, localRoot: Item): SyncReport {
    var changed = false
    var unavailable = false
    var conflict = false
    var error: String? = null
    val reasons = LinkedHashSet<String>()
    for (update in updates) {
      // Results for subscriptions no longer subscribed when finish runs are dropped without
      // effect.
      if (!sharing.isSubscribed(update.subscription)) continue
      if (update.unavailable) {
        // changed is set even if forget returns false, while unavailable follows forget's result.
        unavailable = unavailable or sharing.forget(update.subscription)
        changed = true
        continue
      }
      if (update.failed) {
        error =
            if (signedOut) SIGNED_OUT else "Could not sync. Pending edits are saved on this device."
        continue
      }
      try {
        changed =
            changed or
                sharing.acceptSync(
                    localRoot,
                    update.subscription,
                    checkNotNull(update.snapshot),
                    update.outcomes,
                    update.cursor)
        conflict = conflict or update.conflict
        reasons.addAll(update.reasons)
      } catch (e: Item.Warning) {
        // A warning from one list overwrites any earlier error message but does not stop the
        // remaining lists from being applied.
        error = e.message
      }
    }
    // Pruning runs once, after all lists are applied, and only when some list changed.
    if (changed) sharing.pruneDetached(localRoot)
    return SyncReport(changed, conflict, unavailable, error, reasons)
  }

  private class Update(val subscription: Sharing.Subscription) {
    var cursor: String? = null
    val outcomes = LinkedHashMap<Id, String>()
    val reasons = LinkedHashSet<String>()
    var conflict = false
    var unavailable = false
    var failed = false
    var snapshot: Sharing.Snapshot? = null
  }
}
