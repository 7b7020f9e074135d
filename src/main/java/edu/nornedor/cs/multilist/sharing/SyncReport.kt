/*
 * Combines the results of one sync run and turns them into user-facing text. warning picks at most
 * one message by priority. notice reports success only when a manual sync produced no warning.
 */
package edu.nornedor.cs.multilist.sharing

/** One completed sync across every changed list and its user-facing outcome. */
class SyncReport(
  val changed: Boolean,
  val conflict: Boolean,
  val unavailable: Boolean,
  val error: String?,
  val reasons: Set<String> = emptySet()
) {
  val signInNeeded get() = reasons.contains("signIn")

  fun warning(manual: Boolean): String? =
      when {
        // A conflict outranks every error. rejected uses the first matching reason in its fixed
        // order, so reasons {"oneShot", "quota"} give the quota text.
        conflict -> rejected()
        // The signed-out message shows even on automatic syncs. Other errors and unavailable lists
        // are reported only when manual is true.
        error == SIGNED_OUT -> error
        manual && error != null -> error
        manual && unavailable -> "A shared list is unavailable. Its local copy was kept."
        else -> null
      }

  private fun rejected(): String {
    val why =
        when {
          reasons.contains("signIn") -> " because you are not signed in. Sign in, then add them again."
          reasons.contains("quota") -> " because the account's space on the server is used up. Ask the server's operator for more."
          reasons.contains("listLimit") -> " because the list has reached the server's size limit."
          reasons.contains("textLimit") -> " because a name or note is longer than the server allows."
          reasons.contains("serverFull") -> " because the server is full."
          reasons.contains("oneShot") -> " because a one-shot item cannot be reopened."
          else -> "."
        }
    return "Some shared edits were rejected$why Review saved edits from the menu."
  }

  fun notice(manual: Boolean) = if (manual && warning(manual) == null) "Shared lists synced." else null
}
