package mail.shipbox.app.data

/**
 * The active session as PreferencesStore keeps it: relay endpoints, the mailbox, its tokens and
 * the local account and device ids. The field order is the one SessionBootstrap's positional
 * copy calls rely on.
 */
data class SessionConfig(
    val httpBase: String,
    val wsUrl: String,
    val submissionHost: String,
    val submissionPort: Int,
    val mxHost: String,
    val mxPort: Int,
    val mailbox: String,
    val accessToken: String,
    val adminToken: String,
    val accountId: String?,
    val deviceId: String,
)
