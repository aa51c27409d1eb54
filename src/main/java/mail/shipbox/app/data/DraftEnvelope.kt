package mail.shipbox.app.data

// The envelope of a saved draft: the From identity/account plus the
// serialized recipients.
data class DraftEnvelope(
    val accountId: String,
    val identityId: String?,
    val from: String,
    val recipientsJson: String,
)
