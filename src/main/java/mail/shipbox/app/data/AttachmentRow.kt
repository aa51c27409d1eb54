package mail.shipbox.app.data

/**
 * One attachments row. storagePath is relative to the app's files directory
 * (MailRepository.attachmentFile resolves it).
 */
data class AttachmentRow(
    val id: String,
    val messageId: String,
    val filename: String?,
    val mimeType: String?,
    val sizeBytes: Long,
    val storagePath: String,
    val contentId: String?,
    val isInline: Boolean,
    val sha256Hex: String?,
)
