/*
 * Receives call engine events for the plugin or the call screen; every method has an empty
 * default, so an implementer overrides only what it needs.
 */
package app.weltalia.android.calls

// EX GAMING - evenimentele motorului de apel catre UI (plugin sau activitate).
interface CallEvents
{
  fun onRemoteVideo(uid: Int, on: Boolean)
  {
  }

  fun onStatus(reconnecting: Boolean)
  {
  }

  fun onTokenWillExpire()
  {
  }

  fun onConnected()
  {
  }

  fun onEnded()
  {
  }
}
