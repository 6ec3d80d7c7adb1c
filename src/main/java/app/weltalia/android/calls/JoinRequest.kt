package app.weltalia.android.calls

/**
 * Parametrii primiți de la WebView ca să intre în ecranul de apel nativ.
 */
data class JoinRequest(
    val appId: String,
    val channel: String,
    val token: String,
    val uid: Int,
    val video: Boolean,
    val nickname: String,
    val lang: String,
)
