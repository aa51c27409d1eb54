/*
 * Checks AI provider settings by sending a single short chat request, with the default timeout and
 * token limits, on the IO dispatcher. Afterwards it re-enables the button and shows a success or
 * failure toast.
 */
package mail.shipbox.app.ui

import android.widget.Toast
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mail.shipbox.app.R
import mail.shipbox.app.ai.AgentOrchestrator
import mail.shipbox.app.ai.LlmClient

    internal suspend fun SettingsActivity.testLlmConnection(
        btn: MaterialButton,
        baseUrl: String,
        apiKey: String,
        model: String,
    ) {
        val result =
            withContext(Dispatchers.IO) {
                // runCatching turns any thrown error into a failed result. The reply text is never
                // inspected, so any call that does not throw counts as success.
                runCatching {
                    LlmClient(
                        baseUrl = baseUrl,
                        apiKey = apiKey,
                        model = model,
                        timeoutMs = LlmClient.DEFAULT_TIMEOUT_MS,
                        maxTokens = LlmClient.DEFAULT_MAX_TOKENS,
                    ).chat(
                        listOf(LlmClient.ChatMessage("user", "Reply with exactly the single word PONG.")),
                    )
                }
            }
        // The button is re-enabled on both outcomes, after withContext has returned to the
        // caller's dispatcher.
        btn.isEnabled = true
        val exc = result.exceptionOrNull()
        if (exc == null) {
            Toast.makeText(this@testLlmConnection, R.string.settings_ai_test_ok, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(
                this@testLlmConnection,
                getString(R.string.settings_ai_test_fail, AgentOrchestrator.mapExceptionToError(exc).second),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
