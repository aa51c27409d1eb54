package mail.shipbox.app.ai

import java.io.IOException

/** Raised for a non-2xx reply from the provider. */
class LlmHttpException(val statusCode: Int, val endpoint: String, val serverMessage: String) :
    IOException("LLM HTTP $statusCode at $endpoint: $serverMessage")
