package mail.shipbox.app.data

/**
 * A sending identity (From address) of an account, as identityFromCursor maps it. The identity
 * SELECTs read signature_text at index 5 and do not select created_at, so createdAt stays null.
 */
data class IdentityRow(
    val id: String,
    val accountId: String,
    val email: String,
    val displayName: String?,
    val isDefault: Boolean,
    val signatureText: String? = null,
    val relayMailboxVerified: Boolean = false,
    val createdAt: String? = null,
)
