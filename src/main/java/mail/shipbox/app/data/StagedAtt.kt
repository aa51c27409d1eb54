/*
 * Pairs a pending attachment with its bytes, id and relative path.
 */
package mail.shipbox.app.data

internal data class StagedAtt(
    val pending: PendingAttachment,
    val bytes: ByteArray,
    val attId: String,
    val relPath: String,
)
