package mail.shipbox.app.data

/** Metadata of one agent run. */
data class AgentRun(
    val runId: String,
    val identityId: String,
    val accountId: String,
    val threadId: String?,
    val mode: String,
    val status: String,
    val providerKind: String?,
    val model: String?,
    val resultDraftId: String?,
    val errorCode: String?,
    val errorMessage: String?,
    val latencyMs: Int?,
    val toolsInvokedJson: String?,
    val createdAt: String?
)
