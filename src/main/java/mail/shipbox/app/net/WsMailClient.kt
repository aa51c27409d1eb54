/*
 * Keeps one WebSocket session to a mail relay for a single account and turns the relay's JSON
 * frames into messages stored through MailRepository. connect opens the socket and sends auth on
 * open. auth.ok triggers presence registration with the local mailbox list and an optional offline
 * public key. presence.ok with mx_ready starts a heartbeat thread and requests an offline buffer
 * drain. Live mail arrives as offer, chunks and complete, held in deliveries, while drained
 * buffers arrive sealed, are held in buffers and are decrypted on completion. The atomic flags and
 * heartbeat timestamp are shared by OkHttp callbacks, the heartbeat thread and the deadline
 * executor, and once ended is set connect does nothing again.
 */
package mail.shipbox.app.net

import android.os.SystemClock
import android.util.Log

import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import mail.shipbox.app.data.IdentityRow
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.OfflineBufferCrypto
import mail.shipbox.app.data.resolveSingleRecipientIdentity
import mail.shipbox.app.util.B64Url

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * OkHttp WebSocket client: auth -> presence -> inbound mail chunks and offline buffer drain.
 */
class WsMailClient(
    private val wsUrl: String,
    private val accessToken: String,
    private val mailbox: String,
    private val accountId: String,
    private val repository: MailRepository,
    private val listener: Listener,
) {
    /**
     * Callbacks run on whichever thread raised the event: the OkHttp reader thread, the heartbeat
     * thread or the shared deadline thread.
     */
    interface Listener {
        /**
         * Fired for a newly stored message, or for a duplicate that carries a late bounce;
         * recipientMailbox is the email of the resolved local identity.
         */
        fun onMessageStored(
            messageId: String,
            subject: String?,
            from: String,
            recipientMailbox: String,
            lateBounce: MailRepository.LateBounce?,
        )
        /**
         * heartbeatIntervalS is the sanitized value, so a non-positive server value arrives here
         * as 25.
         */
        fun onAuthOk(sessionId: String, scopes: List<String>, heartbeatIntervalS: Int)
        /**
         * mailboxes holds the server-confirmed addresses lowercased, or the local presence list
         * when the server sent none.
         */
        fun onPresenceOk(mxReady: Boolean, mailboxes: List<String> = emptyList())
        /**
         * Raised only from dropSession, with a close code and reason, a failure message or a
         * timeout text; disconnect and closeQuietly never trigger it.
         */
        fun onDisconnected(reason: String?)
        /**
         * Reports non-fatal problems such as bad frames or rejected chunks, as well as failures
         * that end the session.
         */
        fun onError(message: String?)
        /** Diagnostic log line; ignored by default. */
        fun onLog(line: String) { }
    }

    /**
     * A read timeout of zero disables the per-read limit, so an idle socket waiting for frames is
     * not closed by OkHttp; liveness comes from the 20 s pings and the presence heartbeat.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile because the heartbeat thread reads it while callbacks and callers replace it; null
     * after any teardown, which isLive relies on.
     */
    @Volatile private var webSocket: WebSocket? = null
    /**
     * One-way latch set by disconnect, closeQuietly or the first dropSession; callbacks and the
     * readiness deadline check it so nothing runs after teardown.
     */
    private val ended = AtomicBoolean(false)
    private val open = AtomicBoolean(false)
    /**
     * Set on auth.ok; gates presence unregister, FCM registration, drain requests and the
     * heartbeat loop.
     */
    private val authenticated = AtomicBoolean(false)
    private val mxReady = AtomicBoolean(false)
    /**
     * Defaults used until auth.ok supplies server values.
     */
    private val heartbeatIntervalS = AtomicInteger(25)
    private val heartbeatTimeoutS = AtomicInteger(60)
    /**
     * elapsedRealtime of the last positive presence reply; 0 means none yet, which
     * heartbeatExpired treats as expired.
     */
    private val lastHeartbeatOkMs = AtomicLong(0L)
    private var heartbeatThread: Thread? = null
    /**
     * Handle for the 60 s readiness deadline, cancelled once presence is ready or the session
     * ends.
     */
    private var readinessTimeout: ScheduledFuture<*>? = null

    /**
     * Only the first call per instance opens a socket; after open or any teardown the call returns
     * without doing anything.
     */
    fun connect() {
        if (open.get() || ended.get()) return
        listener.onLog("WS connect $wsUrl")
        val req = Request.Builder().url(wsUrl).build()
        webSocket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // The caller may have ended the session while the handshake was in flight, so the
                // new socket is dropped instead of authenticated.
                if (ended.get()) {
                    ws.cancel()
                    return
                }
                open.set(true)
                listener.onLog("WS open")
                // Auth is the first frame sent; every later step waits for auth.ok in handleFrame.
                ws.send(ProtocolFrames.auth(accessToken))
            }

            override fun onMessage(ws: WebSocket, text: String) {
                if (ended.get()) return
                handleFrame(ws, text)
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                if (ended.get()) return
                listener.onLog("WS closing $code $reason")
                // Answers the peer's close with a normal close so the handshake finishes and
                // onClosed runs dropSession.
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                // No ended check is needed here, because dropSession's compare-and-set makes it a
                // no-op after any earlier teardown.
                dropSession("closed $code $reason")
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (ended.get()) return
                // Records the failure text as lastError first, because the status update inside
                // dropSession carries no error.
                repository.updateNodeStatus(
                    accountId, connected = false, mxReady = false,
                    lastError = t.message,
                )
                listener.onError("WS failure: ${t.message}")
                dropSession(t.message)
            }
        })
        // If presence has not reported mx_ready with a fresh heartbeat within 60 s of connect, the
        // session is dropped; presence.ok cancels this task when ready.
        readinessTimeout = deadlines.schedule(Runnable {
            if (!ended.get() && !isMxReady()) {
                dropSession("session readiness timeout")
            }
        }, 60, TimeUnit.SECONDS)
    }

    fun disconnect() {
        // ended is set first, so callbacks arriving during teardown return early and onClosed's
        // dropSession does not notify the listener.
        ended.set(true)
        readinessTimeout?.cancel(false)
        try {
            // Unregister is only sent after authentication, before the close frame; send errors
            // are ignored so teardown always continues.
            if (authenticated.get()) {
                webSocket?.send(ProtocolFrames.presenceUnregister(presenceMailboxes()))
            }
        } catch (_: Exception) {
        }
        stopHeartbeat()
        webSocket?.close(1000, "client disconnect")
        webSocket = null
        open.set(false)
        authenticated.set(false)
        mxReady.set(false)
        lastHeartbeatOkMs.set(0L)
        repository.updateNodeStatus(accountId, false, false)
    }

    fun isConnected(): Boolean = open.get() && authenticated.get()

    /** True while a socket exists and the session has not ended. */
    fun isLive(): Boolean = !ended.get() && webSocket != null

    /** True after presence reported mx_ready and the last heartbeat is still fresh. */
    fun isMxReady(): Boolean = mxReady.get() && !heartbeatExpired()

    /**
     * Blank tokens and calls made before auth.ok are dropped rather than queued, so the caller has
     * to register again after onAuthOk.
     */
    fun registerFcmToken(token: String) {
        if (token.isBlank() || !authenticated.get()) return
        webSocket?.send(ProtocolFrames.fcmRegister(token))
        listener.onLog("fcm.register sent")
    }

    fun signal(state: String) {
        // Needs only an open socket, not authentication; send errors are swallowed.
        if (!open.get()) return
        try {
            webSocket?.send(ProtocolFrames.sessionSignal(state))
        } catch (_: Exception) {
        }
    }

    /** Ask server to drain offline buffers for the presence mailboxes. */
    fun requestBufferDrain() {
        if (!open.get() || !authenticated.get()) return
        try {
            webSocket?.send(ProtocolFrames.bufferDrainRequest(presenceMailboxes()))
            listener.onLog("buffer.drain.request sent")
        } catch (e: Exception) {
            listener.onLog("buffer.drain.request failed ${e.message}")
        }
    }

    /** Like disconnect but cancels the socket without unregistering or updating node status. */
    fun closeQuietly() {
        // cancel drops the socket at once with no close frame, so the server sees no unregister.
        ended.set(true)
        readinessTimeout?.cancel(false)
        stopHeartbeat()
        try {
            webSocket?.cancel()
        } catch (_: Exception) {
        }
        webSocket = null
        open.set(false)
        authenticated.set(false)
        mxReady.set(false)
        lastHeartbeatOkMs.set(0L)
    }

    /**
     * Example: timeout 60 gives 60000 ms; last 100000 and now 160001 means expired. Values below
     * 15 s are raised to 15 s.
     */
    private fun heartbeatExpired(): Boolean {
        val last = lastHeartbeatOkMs.get()
        if (last == 0L) return true
        val timeoutMs = heartbeatTimeoutS.get().coerceAtLeast(15) * 1000L
        return SystemClock.elapsedRealtime() - last > timeoutMs
    }

    private fun dropSession(reason: String?) {
        // Only the first caller among onClosed, onFailure, the watchdog and the readiness deadline
        // tears down and notifies; later calls return here.
        if (!ended.compareAndSet(false, true)) return
        readinessTimeout?.cancel(false)
        // The field is cleared before cancel so concurrent readers see no socket while it is being
        // torn down.
        val ws = this.webSocket
        this.webSocket = null
        ws?.cancel()
        open.set(false)
        authenticated.set(false)
        mxReady.set(false)
        lastHeartbeatOkMs.set(0L)
        stopHeartbeat()
        repository.updateNodeStatus(accountId, false, false)
        listener.onDisconnected(reason)
    }

    private fun identityForMailbox(address: String): IdentityRow? =
        repository.findIdentityByEmailAny(
            address.trim().removePrefix("<").removeSuffix(">")
        )

    /** Mailboxes registered for presence (primary + all verified aliases). */
    private fun presenceMailboxes(): List<String> {
        // Insertion order keeps the primary first and duplicates collapse.
        val set = linkedSetOf<String>()
        if (mailbox.contains("@")) {
            set.add(mailbox.trim().lowercase())
        }
        try {
            // Cross-account addresses are added as returned; if that listing throws, this
            // account's verified identities are used instead, and errors there are ignored.
            repository.listVerifiedEmailsAcrossAccounts().forEach { set.add(it) }
        } catch (_: Exception) {
            try {
                repository.listIdentities(accountId)
                    .filter { it.relayMailboxVerified }
                    .map { it.email.trim().lowercase() }
                    .filter { it.contains("@") }
                    .forEach { set.add(it) }
            } catch (_: Exception) {
            }
        }
        // Falls back to the raw mailbox even without an "@", so the list is never empty.
        return if (set.isEmpty()) listOf(mailbox) else set.toList()
    }

    private fun handleFrame(ws: WebSocket, text: String) {
        // Unparseable frames are reported and dropped without closing the session.
        val frame = try {
            ProtocolFrames.parse(text)
        } catch (e: Exception) {
            listener.onError("bad frame: ${e.message}")
            return
        }
        val type = frame.optString("type")
        // A missing payload becomes an empty object, so every opt lookup below falls back to its
        // default.
        val payload = frame.optJSONObject("payload") ?: JSONObject()

        when (type) {
            "auth.ok" -> {
                authenticated.set(true)
                // A new auth resets readiness; only presence.ok can set it again.
                mxReady.set(false)
                val sessionId = payload.optString("session_id")
                val hb = payload.optInt("heartbeat_interval_s", 25)
                val hbTimeout = payload.optInt("heartbeat_timeout_s", 60)
                heartbeatIntervalS.set(if (hb > 0) hb else 25)
                heartbeatTimeoutS.set(if (hbTimeout > 0) hbTimeout else 60)
                val scopes = mutableListOf<String>()
                payload.optJSONArray("scopes")?.let { a ->
                    for (i in 0 until a.length()) scopes.add(a.getString(i))
                }
                // Stores the session id but still marks the node as disconnected until presence
                // confirms mx_ready.
                repository.updateNodeStatus(
                    accountId,
                    connected = false,
                    mxReady = false,
                    sessionId = sessionId,
                )
                listener.onAuthOk(sessionId, scopes, heartbeatIntervalS.get())
                // A missing offline key does not block presence; registration is then sent with a
                // null key.
                val offlinePub = try {
                    OfflineBufferCrypto.publicKeyB64Url(repository.filesDir(), accountId)
                } catch (e: Exception) {
                    listener.onLog("offline pubkey error ${e.message}")
                    null
                }
                ws.send(ProtocolFrames.presenceRegister(presenceMailboxes(), offlinePub))
            }

            "presence.ok" -> {
                val ready = payload.optBoolean("mx_ready", false)
                mxReady.set(ready)
                if (ready) {
                    readinessTimeout?.cancel(false)
                    // Starts the heartbeat clock so isMxReady holds right away and the readiness
                    // deadline is no longer needed.
                    lastHeartbeatOkMs.set(SystemClock.elapsedRealtime())
                }
                val mailboxes = mutableListOf<String>()
                payload.optJSONArray("mailboxes")?.let { a ->
                    for (i in 0 until a.length()) {
                        val m = a.optString(i).trim()
                        if (m.contains("@")) mailboxes.add(m.lowercase())
                    }
                }
                if (mailboxes.isEmpty()) mailboxes.addAll(presenceMailboxes())
                repository.updateNodeStatus(
                    accountId,
                    connected = ready,
                    mxReady = ready,
                    heartbeat = ready,
                )
                listener.onPresenceOk(ready, mailboxes)
                // Ready sessions start heartbeats and ask for a drain; a not-ready reply closes
                // normally, which ends in dropSession through onClosed.
                if (ready) {
                    startHeartbeat()
                    try {
                        ws.send(ProtocolFrames.bufferDrainRequest(presenceMailboxes()))
                        listener.onLog("buffer.drain.request after presence.ok")
                    } catch (_: Exception) {
                    }
                } else {
                    stopHeartbeat()
                    ws.close(1000, "mx_ready false")
                }
            }

            "presence.heartbeat.ok" -> {
                // online is treated as true when absent; only an explicit false expires presence
                // and closes the socket.
                if (!payload.optBoolean("online", true)) {
                    mxReady.set(false)
                    repository.updateNodeStatus(accountId, false, false)
                    listener.onLog("heartbeat.ok online=false")
                    ws.close(1000, "presence expired")
                } else {
                    // Refreshes the timestamp read by heartbeatExpired and isMxReady, and restores
                    // readiness.
                    lastHeartbeatOkMs.set(SystemClock.elapsedRealtime())
                    mxReady.set(true)
                    repository.updateNodeStatus(
                        accountId, true, true, heartbeat = true,
                    )
                }
            }

            "mail.offer" -> onOffer(ws, frame, payload)
            "mail.chunk" -> onChunk(ws, payload)
            "mail.complete" -> onComplete(ws, payload)
            "mail.abort" -> {
                val deliveryId = payload.optString("delivery_id")
                // Discards any partial chunks for the delivery; no reply is sent.
                deliveries.remove(deliveryId)
                listener.onLog("mail.abort $deliveryId ${payload.optString("reason")}")
            }
            "error" -> {
                val msg = payload.optString("message")
                listener.onError("server error: $msg")
            }
            "ping" -> ws.send(ProtocolFrames.frame("pong", JSONObject()))
            "auth.err" -> {
                val code = payload.optString("code")
                val msg = payload.optString("message")
                listener.onError("auth.err $code: $msg")
                repository.updateNodeStatus(accountId, false, false, lastError = "$code $msg")
                // 4401 is an application-range close code; dropSession runs from onClosed
                // afterwards.
                ws.close(4401, "auth failed")
            }
            "buffer.ack.ok" -> listener.onLog("$type $payload")
            "buffer.offer" -> onBufferOffer(payload)
            "buffer.chunk" -> onBufferChunk(payload)
            "buffer.complete" -> onBufferComplete(ws, payload)
            "buffer.drain.empty", "buffer.drain.start", "buffer.drain.end" -> {
                listener.onLog("$type $payload")
            }
            else -> listener.onLog("ignore type=$type")
        }
    }

    /**
     * Missing chunk_count defaults to 1, and a size of 0 means no declared size. A repeated offer
     * with the same id replaces the buffer and its chunks.
     */
    private fun onOffer(ws: WebSocket, msg: JSONObject, payload: JSONObject) {
        val deliveryId = payload.optString("delivery_id")
        val mailFrom = payload.optString("mail_from")
        val rcpt = mutableListOf<String>()
        payload.optJSONArray("rcpt_to")?.let { a ->
            for (i in 0 until a.length()) rcpt.add(a.getString(i))
        }
        val size = payload.optLong("size_bytes", 0)
        val chunkCount = payload.optInt("chunk_count", 1)
        val receivedAt = if (payload.has("received_at")) payload.optString("received_at") else null

        // 25 MiB limit for a single delivery.
        if (size > MAX_DELIVERY_BYTES) {
            ws.send(ProtocolFrames.offerReject(deliveryId, "too_large", 552,
                if (msg.has("id")) msg.optString("id") else null))
            return
        }

        deliveries[deliveryId] = DeliveryBuf(
            mailFrom = mailFrom,
            rcptTo = rcpt,
            receivedAt = receivedAt,
            total = chunkCount,
            expectedSize = size,
        )
        listener.onLog("mail.offer $deliveryId size=$size chunks=$chunkCount")
        ws.send(ProtocolFrames.offerAccept(deliveryId, if (msg.has("id")) msg.optString("id") else null))
    }

    private fun onChunk(ws: WebSocket, payload: JSONObject) {
        val deliveryId = payload.optString("delivery_id")
        // Chunks for an unknown or removed delivery are ignored without an ack.
        val buf = deliveries[deliveryId] ?: return
        val index = payload.optInt("index")
        val total = payload.optInt("total")
        val encoding = payload.optString("encoding")
        if (encoding != "base64url") {
            listener.onError("unsupported chunk encoding $encoding")
            return
        }
        // The bound is the chunk's total when positive, otherwise the offered count; with an offer
        // of 3 chunks and total 0, index 3 is rejected.
        val bound = if (total > 0) total else buf.total
        if (index < 0 || (bound > 0 && index >= bound)) {
            listener.onError("chunk index $index out of range for $deliveryId")
            return
        }
        // The frame's total, even 0, replaces the offered count; onComplete then derives the count
        // from the highest index held.
        buf.total = total
        val raw = B64Url.decode(payload.optString("data"))
        val limit = if (buf.expectedSize > 0) buf.expectedSize else MAX_DELIVERY_BYTES
        // The slot being written is excluded so a resent index replaces bytes instead of adding
        // them. With a limit of 1000 and 600 bytes held, a new 500-byte chunk gives 1100 and drops
        // the delivery.
        if (heldBytesExcluding(buf.chunks, index) + raw.size > limit) {
            deliveries.remove(deliveryId)
            listener.onError("delivery $deliveryId exceeds declared size")
            return
        }
        buf.chunks[index] = raw
        ws.send(ProtocolFrames.chunkAck(deliveryId, index))
    }

    private fun onComplete(ws: WebSocket, payload: JSONObject) {
        val deliveryId = payload.optString("delivery_id")
        val sha256 = payload.optString("sha256")
        val sizeBytes = payload.optLong("size_bytes")
        // The delivery is removed before assembly, so after a retry ack nothing is held and it
        // must be offered again from the start.
        val buf = deliveries.remove(deliveryId)
        if (buf == null) {
            listener.onError("mail.complete for unknown delivery $deliveryId")
            ws.send(ProtocolFrames.mailAck(deliveryId, "retry", sha256, false, null, "unknown_delivery"))
            return
        }
        try {
            // Example: total 0 with chunks 0, 1 and 2 held gives 3.
            val total = if (buf.total > 0) buf.total else (buf.chunks.keys.maxOrNull() ?: -1) + 1
            val size = buf.chunks.values.sumOf { it.size }
            val bytes = ByteArray(size)
            var offset = 0
            for (i in 0 until total) {
                // A gap in the indices throws, which ends in a retry ack.
                val part = buf.chunks[i] ?: error("missing chunk $i/$total")
                System.arraycopy(part, 0, bytes, offset, part.size)
                offset += part.size
            }
            // A size_bytes of 0 skips the length check.
            if (sizeBytes > 0 && size.toLong() != sizeBytes) {
                error("size mismatch $size != $sizeBytes")
            }
            // Stores under the resolved identity's account, which can differ from this client's
            // accountId.
            val ident = resolveSingleRecipientIdentity(buf.rcptTo, ::identityForMailbox)
                ?: error("delivery must resolve to exactly one local mailbox")
            val result = repository.storeInbound(
                accountId = ident.accountId,
                identityId = ident.id,
                deliveryId = deliveryId,
                mailFrom = buf.mailFrom,
                rcptTo = buf.rcptTo,
                rawMime = bytes,
                serverSha256 = sha256,
                receivedAt = buf.receivedAt,
            )
            // The ok ack is sent before the listener runs, carrying the hash the repository
            // returned.
            ws.send(ProtocolFrames.mailAck(deliveryId, "ok", result.sha256, true))
            if (!result.duplicate || result.lateBounce != null) {
                val msg = repository.getMessage(result.messageId)
                listener.onMessageStored(
                    result.messageId,
                    msg?.subject,
                    msg?.fromAddr ?: buf.mailFrom,
                    ident.email,
                    result.lateBounce,
                )
            }
            listener.onLog("stored ${result.messageId} delivery=$deliveryId duplicate=${result.duplicate} sha=${result.sha256.take(12)}…")
        } catch (e: Exception) {
            Log.e(TAG, "store failed", e)
            listener.onError("store failed: ${e.message}")
            ws.send(ProtocolFrames.mailAck(
                deliveryId, "retry", sha256, false, null,
                e.message?.take(80) ?: "store_error",
            ))
        }
    }

    /**
     * Offers without a buffer_id are dropped, a missing mailbox falls back to this client's
     * mailbox, and unlike mail.offer no reply is sent.
     */
    private fun onBufferOffer(payload: JSONObject) {
        val bufferId = payload.optString("buffer_id")
        if (bufferId.isEmpty()) return
        val mailbox = payload.optString("mailbox").ifEmpty { this@WsMailClient.mailbox }
        buffers[bufferId] = BufferBuf(
            mailFrom = payload.optString("mail_from"),
            mailbox = mailbox,
            sha256 = payload.optString("sha256"),
            sizeBytes = payload.optLong("size_bytes"),
            total = payload.optInt("chunk_count", 1),
            ciphertextBytes = payload.optLong("ciphertext_bytes"),
        )
        listener.onLog("buffer.offer $bufferId size=${payload.optLong("size_bytes")}")
    }

    private fun onBufferChunk(payload: JSONObject) {
        val bufferId = payload.optString("buffer_id")
        val buf = buffers[bufferId] ?: return
        val index = payload.optInt("index")
        // Encoding defaults to base64url when absent, unlike live chunks, where it must be
        // present.
        val encoding = payload.optString("encoding", "base64url")
        if (encoding != "base64url") {
            listener.onError("unsupported buffer chunk encoding $encoding")
            return
        }
        if (index < 0 || (buf.total > 0 && index >= buf.total)) {
            listener.onError("buffer chunk index $index out of range for $bufferId")
            return
        }
        val raw = B64Url.decode(payload.optString("data"))
        // The size cap only applies when ciphertext_bytes is positive; buffer chunks get no
        // per-chunk ack.
        if (buf.ciphertextBytes > 0 &&
            heldBytesExcluding(buf.chunks, index) + raw.size > buf.ciphertextBytes
        ) {
            buffers.remove(bufferId)
            listener.onError("buffer $bufferId exceeds declared size")
            return
        }
        buf.chunks[index] = raw
    }

    /**
     * Sums as Long; with slots 0 and 1 holding 300 bytes each, excluding index 1 gives 300.
     */
    private fun heldBytesExcluding(chunks: Map<Int, ByteArray>, index: Int): Long =
        chunks.entries.sumOf { (i, part) -> if (i == index) 0L else part.size.toLong() }

    private fun onBufferComplete(ws: WebSocket, payload: JSONObject) {
        val bufferId = payload.optString("buffer_id")
        val sha256 = payload.optString("sha256")
        val buf = buffers.remove(bufferId)
        if (buf == null) {
            ws.send(ProtocolFrames.bufferAck(bufferId, "retry", null, "unknown_buffer"))
            return
        }
        try {
            // Sealed chunks are joined in index order, the same way as live deliveries.
            val total = if (buf.total > 0) buf.total else (buf.chunks.keys.maxOrNull() ?: -1) + 1
            val sealed = ByteArray(buf.chunks.values.sumOf { it.size })
            var offset = 0
            for (i in 0 until total) {
                val part = buf.chunks[i] ?: error("missing buffer chunk $i/$total")
                System.arraycopy(part, 0, sealed, offset, part.size)
                offset += part.size
            }
            val ident = resolveSingleRecipientIdentity(listOf(buf.mailbox), ::identityForMailbox)
                ?: error("unknown buffer mailbox")
            // This account's key is tried first, then every account's; distinct avoids trying the
            // same id twice, and open errors count as no match.
            val accountIds = listOf(accountId) + repository.listAccounts().map { it.id }
            var plain: ByteArray? = null
            for (candidate in accountIds.distinct()) {
                plain = runCatching {
                    OfflineBufferCrypto.open(repository.filesDir(), candidate, sealed)
                }.getOrNull()
                if (plain != null) break
            }
            if (plain == null) error("no matching offline buffer key")
            val computed = sha256Hex(plain)
            // The hash is checked on the decrypted bytes, case-insensitively; an empty sha256
            // skips the check.
            if (sha256.isNotEmpty() && !computed.equals(sha256, ignoreCase = true)) {
                error("sha mismatch after decrypt")
            }
            // The buffer id serves as the delivery id and the locally computed hash is passed as
            // the server hash.
            val result = repository.storeInbound(
                accountId = ident.accountId,
                identityId = ident.id,
                deliveryId = bufferId,
                mailFrom = buf.mailFrom,
                rcptTo = listOf(buf.mailbox),
                rawMime = plain,
                serverSha256 = computed,
                receivedAt = null,
            )
            ws.send(ProtocolFrames.bufferAck(bufferId, "ok", result.sha256))
            if (!result.duplicate || result.lateBounce != null) {
                val msg = repository.getMessage(result.messageId)
                listener.onMessageStored(
                    result.messageId,
                    msg?.subject,
                    msg?.fromAddr ?: buf.mailFrom,
                    ident.email,
                    result.lateBounce,
                )
            }
            listener.onLog("buffer drained $bufferId -> ${result.messageId}")
        } catch (e: Exception) {
            Log.e(TAG, "buffer drain failed", e)
            listener.onError("buffer drain failed: ${e.message}")
            // The retry reason is chosen by substring match on the exception text, so rewording
            // these error messages changes the reason sent to the server.
            val lower = (e.message ?: "").lowercase(Locale.ROOT)
            val reason = when {
                lower.contains("unknown buffer mailbox") -> "unknown_mailbox"
                lower.contains("no offline sealing keys")
                    || lower.contains("no matching offline buffer key") -> "missing_key"
                lower.contains("sha mismatch") -> "integrity"
                lower.contains("missing buffer chunk") -> "missing_chunk"
                lower.contains("sqlite") || lower.contains("database") ->
                    "local_storage"
                else -> "decrypt_failed"
            }
            ws.send(ProtocolFrames.bufferAck(bufferId, "retry", null, reason))
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters.
     */
    private fun sha256Hex(data: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(data).joinToString("") { b -> "%02x".format(b) }
    }

    private fun startHeartbeat() {
        // Any previous thread is stopped first, so only one heartbeat loop runs; the interval is
        // at least 5 s.
        stopHeartbeat()
        val intervalMs = heartbeatIntervalS.get().coerceAtLeast(5) * 1000L
        heartbeatThread = Thread {
            while (open.get() && authenticated.get() && !Thread.currentThread().isInterrupted) {
                try {
                    // The watchdog only fires after at least one positive reply. With a 25 s
                    // interval and 60 s timeout, a last reply at T is found stale on a check about
                    // 75 s later.
                    if (heartbeatExpired() && lastHeartbeatOkMs.get() != 0L) {
                        listener.onLog("heartbeat watchdog expired")
                        // dropSession calls stopHeartbeat, which interrupts this same thread;
                        // returning here ends the loop.
                        dropSession("heartbeat timeout")
                        return@Thread
                    }
                    webSocket?.send(ProtocolFrames.presenceHeartbeat(presenceMailboxes()))
                    // The loop also stops once open or authenticated is cleared, at the latest one
                    // interval later.
                    Thread.sleep(intervalMs)
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    listener.onLog("heartbeat error ${e.message}")
                    break
                }
            }
        }.apply {
            name = "shipbox-ws-hb"
            // As a daemon thread it does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    private fun stopHeartbeat() {
        // The interrupt wakes the sleep, and the InterruptedException exits the loop.
        heartbeatThread?.interrupt()
        heartbeatThread = null
    }

    /**
     * Holds one live delivery from offer to complete; chunks are keyed by index, total and
     * expectedSize start from the offer.
     */
    private data class DeliveryBuf(
        val mailFrom: String,
        val rcptTo: List<String>,
        val receivedAt: String?,
        val chunks: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap(),
        var total: Int = 0,
        var expectedSize: Long = 0,
    )

    /**
     * Holds one sealed offline buffer until buffer.complete; ciphertextBytes caps the bytes held
     * when positive.
     */
    private data class BufferBuf(
        val mailFrom: String,
        val mailbox: String,
        val sha256: String,
        val sizeBytes: Long,
        val chunks: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap(),
        var total: Int = 0,
        var ciphertextBytes: Long = 0,
    )

    /**
     * Keyed by delivery_id; entries last from offer until complete, abort or size overflow.
     */
    private val deliveries = ConcurrentHashMap<String, DeliveryBuf>()
    /**
     * Keyed by buffer_id, from buffer.offer until buffer.complete or size overflow.
     */
    private val buffers = ConcurrentHashMap<String, BufferBuf>()

    companion object {
        private const val TAG = "WsMailClient"
        /**
         * Used to reject oversized offers and as the chunk cap when an offer declares no size.
         */
        private const val MAX_DELIVERY_BYTES = 26_214_400L
        /**
         * One daemon scheduler is shared by every instance for readiness deadlines.
         */
        private val deadlines = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "shipbox-ws-deadline").apply { isDaemon = true }
        }
    }
}
