/*
 * Sends a one-message chat asking for the word PONG with the default timeout and token limit,
 * wrapping any thrown error in a failed Result.
 */
package mail.shipbox.app.ui

import mail.shipbox.app.ai.LlmClient

internal suspend fun testConnectionResult(base: String, key: String, model: String): Result<LlmClient.CompletionResult> =
    runCatching {
        LlmClient(base, key, model, LlmClient.DEFAULT_TIMEOUT_MS, LlmClient.DEFAULT_MAX_TOKENS).chat(
            listOf(LlmClient.ChatMessage(role = "user", content = "Reply with exactly the single word PONG.")),
        )
    }
