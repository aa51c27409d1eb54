package mail.shipbox.app.data

/** Agent policy of an identity plus computed allowance flags. */
data class AgentPolicy(
    val identityId: String,
    val aiEnabled: Boolean = false,
    /** off | draft | auto */
    val mode: String = "off",
    val providerKind: String? = null,
    val providerConfigId: String? = null,
    val requirePayloadPreview: Boolean = false,
    val promptTemplateVersion: String? = null,
    val maxThreadChars: Int? = null,
    val maxFtsSnippets: Int? = null,
    val maxSnippetChars: Int? = null
) {
    /** True when AI is enabled and the mode allows a run (draft or auto). */
    fun allowsCopilot(): Boolean = aiEnabled && mode in setOf("draft", "auto")

    /** True when draft-only generation is allowed. */
    fun createsDraft(): Boolean = aiEnabled && mode == "draft"

    /** True when full autonomous send is allowed. */
    fun sendsAutomatically(): Boolean = aiEnabled && mode == "auto"
}
