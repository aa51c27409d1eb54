/*
 * Stand-in for the LLM providers of ai/LlmProviders.kt: an OpenAI-style POST .../chat/completions
 * (no streaming) on every provider host. There is no model here: the reply is computed from the
 * request's messages, and usage counts are whitespace-separated words.
 */
package stubs

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import mail.shipbox.app.ai.LlmClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class LlmStandIn : HostStandIn {
    /** One received completion request, for assertions. */
    data class Call(val host: String, val path: String, val apiKey: String, val model: String, val messages: List<Pair<String, String>>)

    /** Keys a test marks as bad: the stand-in answers 401, as a provider does for a revoked key. */
    private val rejectedKeys = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    private val calls = CopyOnWriteArrayList<Call>()

    /** Models the stand-in serves, listed under each provider in the relay's /catalog.json. */
    val models = listOf(LlmClient.DEFAULT_XAI_MODEL)

    fun rejectKey(apiKey: String) {
        rejectedKeys += apiKey
    }

    fun calls(): List<Call> = calls.toList()

    fun reset() {
        rejectedKeys.clear()
        calls.clear()
    }

    override fun dispatch(request: RecordedRequest): MockResponse? {
        if (request.method != "POST" || !request.pathOnly().endsWith("/chat/completions")) return null
        val apiKey = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()
        if (apiKey.isEmpty() || apiKey in rejectedKeys) {
            return error(401, "invalid api key", "invalid_api_key")
        }
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
            ?: return error(400, "body is not JSON", "invalid_request")
        val model = body.optString("model")
        if (model.isBlank()) return error(400, "model required", "invalid_request")
        val messagesJson = body.optJSONArray("messages") ?: JSONArray()
        val messages = (0 until messagesJson.length()).mapNotNull { messagesJson.optJSONObject(it) }
            .map { it.optString("role") to it.optString("content") }
        if (messages.isEmpty()) return error(400, "messages required", "invalid_request")
        calls += Call(request.hostName(), request.pathOnly(), apiKey, model, messages)

        val reply = replyTo(messages)
        val response = JSONObject()
            .put("id", "chatcmpl-" + UUID.randomUUID().toString().replace("-", "").take(24))
            .put("object", "chat.completion")
            .put("created", System.currentTimeMillis() / 1000)
            .put("model", model)
            .put(
                "choices",
                JSONArray().put(
                    JSONObject()
                        .put("index", 0)
                        .put("message", JSONObject().put("role", "assistant").put("content", reply))
                        .put("finish_reason", "stop"),
                ),
            )
            .put(
                "usage",
                JSONObject()
                    .put("prompt_tokens", messages.sumOf { words(it.second) })
                    .put("completion_tokens", words(reply))
                    .put("total_tokens", messages.sumOf { words(it.second) } + words(reply)),
            )
        return jsonResponse(200, response.toString())
    }

    /**
     * A request that asks for an exact word (the connection test: "Reply with exactly the single
     * word PONG.") gets that word; any other gets a short reply naming the last user message's
     * first line of content and its length.
     */
    private fun replyTo(messages: List<Pair<String, String>>): String {
        val last = messages.lastOrNull { it.first == "user" }?.second ?: messages.last().second
        Regex("exactly the single word (\\S+?)[.!]?(\\s|$)", RegexOption.IGNORE_CASE).find(last)?.let {
            return it.groupValues[1]
        }
        val subject = last.lines()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
            ?.take(120)
            .orEmpty()
        return "Resposta a \"$subject\" (${words(last)} palavras lidas)."
    }

    private fun words(text: String): Int = text.split(Regex("\\s+")).count { it.isNotEmpty() }

    private fun error(code: Int, message: String, type: String): MockResponse =
        jsonResponse(code, JSONObject().put("error", JSONObject().put("message", message).put("code", type)).toString())
}
