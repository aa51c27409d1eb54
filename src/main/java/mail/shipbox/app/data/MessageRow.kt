/*
 * Carries one stored message as plain values: id, account, folder and thread, addresses, headers,
 * text and HTML bodies, hash, size, times and read or starred flags.
 */
package mail.shipbox.app.data

data class MessageRow(
    val id: String,
    val accountId: String,
    val folder: String,
    val threadId: String,
    val fromAddr: String,
    val toAddrs: String,
    val subject: String?,
    val snippet: String?,
    val bodyText: String?,
    val bodyHtml: String?,
    val isRead: Boolean,
    val isStarred: Boolean,
    val deliveryId: String?,
    val sha256Hex: String?,
    val sizeBytes: Long,
    val receivedAt: String?,
    val sentAt: String?,
    // Timestamp used for ordering messages.
    val sortAt: String,
    val messageIdHeader: String?,
    val hasAttachments: Boolean = false,
    val inReplyTo: String? = null,
    val referencesHeader: String? = null,
    val ccAddrs: String? = null,
    // Identity the message belongs to; null when none is set.
    val identityId: String? = null,
)
