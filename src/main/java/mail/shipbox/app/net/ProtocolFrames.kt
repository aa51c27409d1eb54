/*
 * Builds the JSON text frames that the client sends. frame wraps each one in the same envelope of
 * v, type, optional id and payload, and each builder fixes its type string and payload keys. Most
 * builders default to a constant id, so repeated frames of one kind share that id unless the
 * caller passes another. The offer frames take the caller's corrId, chunkAck sends no id, and
 * parse turns incoming text into a JSONObject.
 */
package mail.shipbox.app.net

import mail.shipbox.app.BuildConfig
import org.json.JSONArray
import org.json.JSONObject

object ProtocolFrames {
    /**
     * Stamped on every frame; auth also advertises protocol_min and protocol_max of 1.
     */
    const val V = 1

    fun frame(type: String, payload: JSONObject, id: String? = null): String =
        JSONObject().apply {
            put("v", V)
            put("type", type)
            // A null id leaves the key out entirely rather than sending JSON null.
            if (id != null) put("id", id)
            put("payload", payload)
        }.toString()

    /**
     * The token travels inside the JSON payload, and the app block reports the build's version
     * code and name.
     */
    fun auth(accessToken: String, id: String = "c-auth"): String = frame(
        "auth",
        JSONObject()
            .put("access_token", accessToken)
            .put("protocol_min", 1)
            .put("protocol_max", 1)
            .put("app", JSONObject().put("package", "mail.shipbox.app").put("version_code", BuildConfig.VERSION_CODE).put("version_name", BuildConfig.VERSION_NAME)),
        id,
    )

    fun presenceRegister(
        mailboxes: List<String>,
        devicePubkeyB64Url: String? = null,
        id: String = "c-pres",
    ): String {
        // Advertised limits: 65536 bytes is 64 KiB per chunk, and 26214400 bytes is 25 × 1024 ×
        // 1024, or 25 MiB per message.
        val caps = JSONObject()
            .put("max_chunk_bytes", 65536)
            .put("max_message_bytes", 26214400)
            .put("binary_chunks", false)
            .put("offline_buffer", true)
            .put("crypto", "x25519-sealed-v1")
        val payload = JSONObject()
            .put("mailboxes", JSONArray(mailboxes))
            .put("capabilities", caps)
            .put("presence_ttl_s", 60)
        // A blank or null key leaves out both the top-level device_pubkey and the crypto object;
        // otherwise the key appears in both places.
        if (!devicePubkeyB64Url.isNullOrBlank()) {
            payload.put("device_pubkey", devicePubkeyB64Url)
            payload.put(
                "crypto",
                JSONObject()
                    .put("algo", "x25519-sealed-v1")
                    .put("device_pubkey", devicePubkeyB64Url),
            )
        }
        return frame("presence.register", payload, id)
    }

    fun sessionSignal(state: String, id: String = "c-sig"): String = frame(
        "session.signal",
        JSONObject().put("state", state),
        id,
    )

    fun presenceHeartbeat(mailboxes: List<String>, id: String = "c-hb"): String = frame(
        "presence.heartbeat",
        JSONObject().put("mailboxes", JSONArray(mailboxes)),
        id,
    )

    fun presenceUnregister(mailboxes: List<String>, id: String = "c-unreg"): String = frame(
        "presence.unregister",
        JSONObject().put("mailboxes", JSONArray(mailboxes)),
        id,
    )

    /**
     * With a null corrId the frame carries no id.
     */
    fun offerAccept(deliveryId: String, corrId: String?): String = frame(
        "mail.offer.accept",
        JSONObject().put("delivery_id", deliveryId),
        corrId,
    )

    /**
     * corrId has no default and follows smtpCode, so it must be passed by name when smtpCode is
     * omitted.
     */
    fun offerReject(
        deliveryId: String,
        reason: String,
        smtpCode: Int = 550,
        corrId: String?,
    ): String = frame(
        "mail.offer.reject",
        JSONObject().put("delivery_id", deliveryId).put("reason", reason).put("smtp_code", smtpCode),
        corrId,
    )

    /**
     * Sent with no id at all.
     */
    fun chunkAck(deliveryId: String, index: Int): String = frame(
        "mail.chunk.ack",
        JSONObject().put("delivery_id", deliveryId).put("index", index),
        null,
    )

    fun mailAck(
        deliveryId: String,
        status: String,
        sha256: String?,
        storedLocally: Boolean,
        smtpCode: Int? = null,
        reason: String? = null,
        id: String = "c-ack",
    ): String {
        // Null optional fields are left out of the payload instead of being sent as JSON null.
        val p = JSONObject()
            .put("delivery_id", deliveryId)
            .put("status", status)
            .put("stored_locally", storedLocally)
        if (sha256 != null) p.put("sha256", sha256)
        if (smtpCode != null) p.put("smtp_code", smtpCode)
        if (reason != null) p.put("reason", reason)
        return frame("mail.ack", p, id)
    }

    fun bufferAck(
        bufferId: String,
        status: String,
        sha256: String? = null,
        reason: String? = null,
        id: String = "c-buf-ack",
    ): String {
        val p = JSONObject()
            .put("buffer_id", bufferId)
            .put("status", status)
        if (sha256 != null) p.put("sha256", sha256)
        if (reason != null) p.put("reason", reason)
        return frame("buffer.ack", p, id)
    }

    fun fcmRegister(fcmToken: String, id: String = "c-fcm"): String = frame(
        "fcm.register",
        JSONObject().put("fcm_token", fcmToken),
        id,
    )

    /**
     * The default empty list still sends "mailboxes": [].
     */
    fun bufferDrainRequest(mailboxes: List<String> = emptyList(), id: String = "c-buf-drain"): String = frame(
        "buffer.drain.request",
        JSONObject().put("mailboxes", JSONArray(mailboxes)),
        id,
    )

    /**
     * Throws JSONException on text that is not a JSON object, and does not check v or type.
     */
    fun parse(text: String): JSONObject = JSONObject(text)
}
