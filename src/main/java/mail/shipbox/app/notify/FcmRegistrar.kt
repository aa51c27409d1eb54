/*
 * Keeps the device's FCM token in step with the server: onNewToken persists a changed token, parks
 * it for the WebSocket registration path and posts it over HTTP, while ackWakeHandled posts wake
 * confirmations. Both HTTP calls run on one daemon thread, so they execute one at a time in
 * submission order and never block the caller. Each request needs a stored access token and device
 * id, and is skipped without them. takePendingToken drains the parked token, falling back to the
 * persisted one, and wsRegisterFrame wraps a token for the socket.
 */
package mail.shipbox.app.notify

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import mail.shipbox.app.archive.ArchiveService
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.net.ProtocolFrames
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object FcmRegistrar {
    private const val TAG = "FcmRegistrar"
    /**
     * A single worker thread marked daemon, so queued tasks run strictly one after another.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "shipbox-fcm").apply { isDaemon = true }
    }
    /**
     * Holds at most one token for the socket path; a newer refresh overwrites an older unclaimed
     * one.
     */
    private val pendingForWs = AtomicReference<String?>(null)

    fun refreshAsync(context: Context) {
        io.execute {
            try {
                // The token lookup is asynchronous; null or blank results are dropped, and a
                // lookup failure or an unready Firebase is only logged.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token ->
                        if (!token.isNullOrBlank()) onNewToken(context.applicationContext, token)
                    }
                    .addOnFailureListener { e ->
                        Log.w(TAG, "FCM token unavailable (Firebase not configured?)", e)
                    }
            } catch (e: Exception) {
                Log.w(TAG, "FirebaseMessaging not ready", e)
            }
        }
    }

    fun onNewToken(context: Context, token: String) {
        val prefs = PreferencesStore(context)
        // An unchanged token returns early, with no recovery, no parking and no upload.
        if (prefs.fcmToken() == token) return
        // The token is persisted before the upload, so if HTTP fails takePendingToken can still
        // return it from preferences.
        prefs.setFcmToken(token)
        ArchiveService.recover(context)
        pendingForWs.set(token)
        io.execute {
            try {
                postTokenHttp(prefs, token)
            } catch (e: Exception) {
                Log.w(TAG, "HTTP fcm.register failed (WS path will retry)", e)
            }
        }
    }

    fun takePendingToken(context: Context): String? {
        val fromPrefs = PreferencesStore(context).fcmToken()?.trim().orEmpty()
        // getAndSet consumes the parked value, so after a refresh to token B the first call
        // returns B and later calls read B back from preferences.
        val pending = pendingForWs.getAndSet(null)
        // Prefer the in-memory pending token when present (just refreshed), else the
        // persisted one, else null.
        return when {
            !pending.isNullOrBlank() -> pending
            fromPrefs.isNotBlank()   -> fromPrefs
            else                     -> null
        }
    }

    /** Persisted FCM token, trimmed, or null when empty. */
    fun peekToken(context: Context): String? =
        PreferencesStore(context).fcmToken()?.trim().takeIf { !it.isNullOrEmpty() }

    /**
     * Confirms a handled wake to the server in the background.
     */
    fun ackWakeHandled(
        context: Context,
        wakeId: String,
    ) {
        val wid = wakeId.trim()
        // A blank or whitespace-only wake id sends nothing.
        if (wid.isEmpty()) return
        val app = context.applicationContext
        io.execute {
            try {
                postWakeAckHttp(PreferencesStore(app), wid)
            } catch (e: Exception) {
                Log.w(TAG, "fcm-wake-ack HTTP failed wake_id=$wid", e)
            }
        }
    }

    private fun postTokenHttp(prefs: PreferencesStore, token: String) {
        val cfg = prefs.load()
        // Unlike the wake ack, a missing session here returns without logging.
        if (cfg.accessToken.isBlank() || cfg.deviceId.isBlank()) return
        val body = JSONObject()
            .put("device_id", cfg.deviceId)
            .put("fcm_token", token)
            .toString()
            .toRequestBody(JSON)
        val req = Request.Builder()
            .url("${cfg.httpBase}/v1/device/fcm")
            .header("Authorization", "Bearer ${cfg.accessToken}")
            .post(body)
            .build()
        // use closes the response; a non-2xx code is only logged, and an I/O exception propagates
        // to the catch in the executor task.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "POST /v1/device/fcm HTTP ${resp.code}")
            } else {
                Log.i(TAG, "fcm token registered via HTTP")
            }
        }
    }

    private fun postWakeAckHttp(prefs: PreferencesStore, wakeId: String) {
        val cfg = prefs.load()
        if (cfg.accessToken.isBlank() || cfg.deviceId.isBlank()) {
            Log.w(TAG, "fcm-wake-ack skipped: missing session wake_id=$wakeId")
            return
        }
        val body = JSONObject()
            .put("device_id", cfg.deviceId)
            .put("wake_id", wakeId)
            .toString()
            .toRequestBody(JSON)
        val req = Request.Builder()
            .url("${cfg.httpBase}/v1/device/fcm-wake-ack")
            .header("Authorization", "Bearer ${cfg.accessToken}")
            .post(body)
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(
                    TAG,
                    "POST /v1/device/fcm-wake-ack HTTP ${resp.code} device_id=${cfg.deviceId} wake_id=$wakeId",
                )
            } else {
                Log.i(TAG, "fcm wake ack ok device_id=${cfg.deviceId} wake_id=$wakeId")
            }
        }
    }

    fun wsRegisterFrame(token: String): String = ProtocolFrames.fcmRegister(token)

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Allows 15 seconds to connect and 20 seconds per read, and is shared by both posts.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}
