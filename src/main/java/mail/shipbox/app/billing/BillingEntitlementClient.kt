package mail.shipbox.app.billing

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.data.ProductionEndpoints

/**
 * Asks the relay whether a Play purchase token grants the subscription:
 *
 *   POST /v1/billing/verify { purchase_token, product_id, package_name }
 *     -> { state }   ("active" when the server accepted the purchase)
 *
 * The Play answer alone never counts: only the server's state does. Blocking; run it off the
 * main thread. A refusal (non-2xx) throws IOException.
 */
class BillingEntitlementClient(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    data class Result(val state: String)

    fun verify(token: String, productId: String): Result {
        val body = JSONObject()
            .put("purchase_token", token)
            .put("product_id", productId)
            .put("package_name", context.packageName)
        val request = Request.Builder()
            .url(ProductionEndpoints.HTTP + "/v1/billing/verify")
            .post(body.toString().toRequestBody(JSON_MEDIA))
        // The session token tells the relay which account the purchase belongs to.
        val accessToken = PreferencesStore(context).load().accessToken
        if (accessToken.isNotBlank()) request.header("Authorization", "Bearer $accessToken")
        client.newCall(request.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Verificação da assinatura: HTTP ${response.code}")
            }
            val json = JSONObject(responseBody)
            return Result(state = json.optString("state", "pending"))
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
