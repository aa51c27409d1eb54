/*
 * Holds one LLM provider's settings, optionally scoped to an identity and account; the trailing
 * tuning fields default to null.
 */
package mail.shipbox.app.data

data class LlmProviderConfig(
    val id: String,
    val identityId: String?,
    val accountId: String?,
    val kind: String,
    val displayName: String?,
    val baseUrl: String?,
    val model: String?,
    val secretRef: String,
    val extraHeadersJson: String? = null,
    val timeoutMs: Int? = null,
    val maxTokens: Int? = null,
)
