package mail.shipbox.app.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP client for the relay's device session:
 *
 *   POST /v1/device/register { domain, primary_email, device_id, relay_user_id? }
 *     -> { user_id, mailbox, access_token }
 *
 *   POST /v1/device/refresh { domain, primary_email, device_id }   (bearer: the token to renew)
 *     -> { access_token, user_id?, mailbox? }
 *
 * The access token is the relay's JWT (exp, sub, email, scopes); the app reads it unverified
 * through util.AccessToken. Calls block, so run them off the main thread.
 */
class DeviceRegisterClient(
    private val httpBase: String,
    private val accessToken: String = "",
    private val client: OkHttpClient = defaultClient(),
) {
    data class Registration(
        val userId: String,
        val mailbox: String,
        val accessToken: String,
    )

    /**
     * A null or blank relayUserId is left out, so the relay creates a new user; adding a domain
     * passes the existing one, so both domains stay under one relay user.
     */
    fun register(
        domain: String,
        primaryEmail: String,
        deviceId: String,
        relayUserId: String?,
    ): Registration {
        val body = JSONObject()
            .put("domain", domain)
            .put("primary_email", primaryEmail)
            .put("device_id", deviceId)
        if (!relayUserId.isNullOrBlank()) body.put("relay_user_id", relayUserId)
        val json = postJson("/v1/device/register", body, accessToken)
        // user_id, mailbox and access_token are required; a missing one throws JSONException.
        return Registration(
            userId = json.getString("user_id"),
            mailbox = json.getString("mailbox"),
            accessToken = json.getString("access_token"),
        )
    }

    /** Renews [accessToken] for the same device and mailbox; it is also the bearer of the call. */
    fun refresh(
        domain: String,
        primaryEmail: String,
        deviceId: String,
        accessToken: String,
    ): Registration {
        val body = JSONObject()
            .put("domain", domain)
            .put("primary_email", primaryEmail)
            .put("device_id", deviceId)
        val json = postJson("/v1/device/refresh", body, accessToken)
        return Registration(
            userId = json.optString("user_id"),
            mailbox = json.optString("mailbox", primaryEmail),
            accessToken = json.getString("access_token"),
        )
    }

    private fun postJson(path: String, body: JSONObject, bearer: String): JSONObject {
        val request = Request.Builder()
            .url(httpBase.trim().trimEnd('/') + path)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .apply { if (bearer.isNotBlank()) header("Authorization", "Bearer $bearer") }
            .build()
        // The message names HTTP, so DomainSetupActivity tells a server refusal from a network
        // failure.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Registro do dispositivo HTTP ${response.code}: ${responseBody.take(240)}")
            }
            return JSONObject(responseBody)
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** Redirects are not followed, so the bearer token only goes to httpBase. */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
    }
}
