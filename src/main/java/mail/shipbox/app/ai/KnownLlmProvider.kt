package mail.shipbox.app.ai

/** A provider offered in the Copilot picker: its slug, brand name, full chat URL and logo. */
data class KnownLlmProvider(
    val slug: String,
    val name: String,
    val chatUrl: String,
    val logoRes: Int,
)
