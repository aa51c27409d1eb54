package mail.shipbox.app.ui

import mail.shipbox.app.ai.LlmClient

/**
 * Any thrown error comes back as a failed Result rather than propagating.
 */
internal suspend fun testConnectionResult(base: String, key: String, model: String): Result<LlmClient.CompletionResult> =
    runCatching {
        LlmClient(base, key, model, 60000L, 1024).chat(
            listOf(LlmClient.ChatMessage(role = "user", content = "Reply with exactly the single word PONG.")),
        )
    }
