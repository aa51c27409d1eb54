/*
 * Immutable per-account snapshot of connection and MX readiness, with optional session, error and
 * heartbeat strings.
 */
package mail.shipbox.app.data

data class NodeStatus(
    val accountId: String,
    val connected: Boolean,
    val mxReady: Boolean,
    val sessionId: String?,
    val lastError: String?,
    val lastHeartbeatAt: String?
)
