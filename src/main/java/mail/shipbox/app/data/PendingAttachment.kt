/*
 * Holds a file's name, optional MIME type, size in bytes and absolute path.
 */
package mail.shipbox.app.data

data class PendingAttachment(
    val filename: String,
    val mimeType: String?,
    val sizeBytes: Long,
    val absolutePath: String,
)
