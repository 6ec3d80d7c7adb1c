package app.weltalia.android.calls

// EX GAMING - apel entrant primit din FCM data.
data class IncomingCall(
  val callId: String,
  val userId: String,
  val nickname: String,
  val video: Boolean,
  val sig: String,      // din payload FCM data
  val lang: String
)
