package mail.shipbox.app.data

/** Copilot guidance of one identity (the identity_brain row); every text field may be unset. */
data class IdentityBrain(
    val identityId: String,
    val tone: String? = null,
    val language: String? = null,
    val neverDo: String? = null,
    val signature: String? = null,
    val personalizationMarkdown: String? = null,
    val personalizationIncluded: Boolean = false,
)
