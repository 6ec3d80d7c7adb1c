/*
 * Keeps two records in private SharedPreferences: the last incoming call and a one-shot pending
 * action from the notification. Both are timestamped, and reading treats old entries as absent.
 */
package app.weltalia.android.calls

import android.content.Context
import android.content.SharedPreferences

// EX GAMING - apelul primit persistat nativ.
object CallStore
{
  private const val PREFS = "exg_calls"

  private fun prefs(c: Context): SharedPreferences =
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun saveIncoming(c: Context, call: IncomingCall)
  {
    // Overwrites any earlier call and stamps it with the current time.
    prefs(c).edit()
      .putString("id", call.callId)
      .putString("user", call.userId)
      .putString("nick", call.nickname)
      .putBoolean("video", call.video)
      .putString("sig", call.sig)
      .putString("lang", call.lang)
      .putLong("at", System.currentTimeMillis())
      .apply()
  }

  fun incoming(c: Context): IncomingCall?
  {
    val p = prefs(c)
    val id = p.getString("id", null) ?: return null
    // Treated as expired after 60 seconds; for example, a call saved at t and read at t+61 s gives
    // null even though its data is still stored. A missing timestamp reads as 0 and so always
    // counts as expired.
    if (System.currentTimeMillis() - p.getLong("at", 0) > 60_000L) return null
    return IncomingCall(
      id,
      p.getString("user", "") ?: "",
      p.getString("nick", "EX") ?: "EX",
      p.getBoolean("video", false),
      p.getString("sig", "") ?: "",
      p.getString("lang", "ro") ?: "ro"
    )
  }

  fun clearIncoming(c: Context)
  {
    // Removing the id alone is enough, because incoming returns null without it.
    prefs(c).edit().remove("id").apply()
  }

  // Actiunea luata din notificare, consumata o singura data.
  fun setPending(c: Context, action: String, callId: String)
  {
    prefs(c).edit()
      .putString("pa", action)
      .putString("pc", callId)
      .putLong("pt", System.currentTimeMillis())
      .apply()
  }

  // Returneaza actiunea doar daca e mai noua de 90 s; o sterge oricum.
  fun takePending(c: Context): Pair<String, String>?
  {
    val p = prefs(c)
    // If either key is missing, the result is null and nothing is removed.
    val action = p.getString("pa", null) ?: return null
    val callId = p.getString("pc", null) ?: return null
    // Strictly under 90000 ms counts as fresh.
    val fresh = System.currentTimeMillis() - p.getLong("pt", 0) < 90_000L

    p.edit().remove("pa").remove("pc").apply()
    return if (fresh) action to callId else null
  }
}
