/*
 * Holds one mail account's identifiers and address as an immutable value.
 */
package mail.shipbox.app.data

/**
 * Defaults dnsState to "live" when the caller omits it.
 */
data class Account(
    val id: String,
    val domain: String,
    val localPart: String,
    val displayName: String?,
    val primaryEmail: String,
    val relayUserId: String?,
    val deviceId: String?,
    val dnsState: String = "live"
)
