/*
 * Keeps one WebSocket mail session alive inside an Android service, driven by start intents whose
 * actions stop, restart, signal or drain the current client. Connect work and most client calls
 * run on a single daemon thread, while reconnect timing runs through a main-looper handler; the
 * atomic flags connecting, stopped and replacing coordinate the two. connectBlocking reuses a
 * ready or live client unless forced; otherwise it closes the old one, renews the access token and
 * builds a WsMailClient. That client's listener publishes phases to PresenceSnapshot, posts mail
 * notifications and schedules backoff reconnects. A network callback nudges a live client or
 * triggers a throttled reconnect, and companion helpers wrap the intents and answer whether an
 * account or mailbox is bound.
 */
package mail.shipbox.app.net

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import mail.shipbox.app.archive.ArchiveService
import mail.shipbox.app.archive.StorageBackgroundPermission
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.data.SessionBootstrap
import mail.shipbox.app.notify.FcmRegistrar
import mail.shipbox.app.notify.NotificationHelper
import mail.shipbox.app.notify.PushApp
import mail.shipbox.app.util.AccessToken
import mail.shipbox.app.worker.AutoCopilotWorker
import mail.shipbox.app.worker.OutboxWorker

class MailPresenceService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lets only one connect attempt run at a time: connectInternal claims it with compareAndSet
     * and releases it in a finally block.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * Set by ACTION_STOP and onDestroy, cleared by a restart or a plain start; connect, reconnect
     * and network paths check it first and do nothing while it is set.
     */
    private val stopped = AtomicBoolean(false)
    /** Set while an old client is closed on purpose, so its disconnect does not trigger a reconnect. */
    private val replacing = AtomicBoolean(false)
    /**
     * Connect work and queued client signals run here one at a time in submission order; the
     * daemon flag keeps this thread from holding the process open.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "shipbox-presence").apply { isDaemon = true } }
    /**
     * Volatile because it is written on the io thread and read from main-thread and network
     * callbacks.
     */
    @Volatile private var client: WsMailClient? = null
    /**
     * Counts scheduled reconnects for the backoff. It is reset by auth.ok, by an mx-ready
     * presence, by a restart and by an available network.
     */
    private var reconnectAttempt = 0
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Wall-clock time of the last reconnect started by the network callback, used for its 8-second
     * throttle.
     */
    private var lastNetworkReconnectAt = 0L

    /**
     * Posted with a delay by scheduleReconnect. Stop, restart, destroy and every new schedule
     * remove it first, so at most one is pending.
     */
    private val reconnectRunnable = Runnable {
        connectInternal()
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "receive service onCreate device_id=${PreferencesStore(this).deviceId()} (START_STICKY / dataSync)")
        // The network callback is registered once per service instance and unregistered in
        // onDestroy.
        registerNetworkCallback()
        ArchiveService.recover(this)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start except a stop pokes ArchiveService first: with a wake id it receives new
        // mail, without one it recovers. A failure is only logged, because Android may refuse the
        // work in the background.
        if (intent?.action != ACTION_STOP) {
            runCatching {
                val wakeId = intent?.getStringExtra(EXTRA_WAKE_ID)
                if (wakeId.isNullOrBlank()) ArchiveService.recover(this)
                else ArchiveService.receiveNewMail(this)
            }.onFailure { Log.w(TAG, "Archive recovery deferred by Android", it) }
        }
        // A null or unrecognized action falls through to the plain start below.
        when (intent?.action) {
            ACTION_STOP -> {
                // Stopped is set before the teardown is queued, so a pending reconnect or the old
                // client's onDisconnected does nothing. The disconnect runs on io after any
                // connect already in progress.
                stopped.set(true)
                handler.removeCallbacks(reconnectRunnable)
                io.execute {
                    client?.signal("stopping")
                    client?.disconnect()
                    client = null
                }
                PresenceSnapshot.publish(this@MailPresenceService, PresenceSnapshot.Phase.STOPPED, presenceBound = false)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_RESTART -> {
                // Clears the stop flag and the backoff, then forces a new client even when the
                // current one is mx-ready.
                stopped.set(false)
                handler.removeCallbacks(reconnectRunnable)
                reconnectAttempt = 0
                val wakeId = intent?.getStringExtra(EXTRA_WAKE_ID).orEmpty()
                Log.i(TAG, "receive service restart device_id=${PreferencesStore(this).deviceId()} wake_id=${wakeId.ifBlank { "-" }}")
                connectInternal(force = true)
                return restartPolicy()
            }
            ACTION_SIGNAL -> {
                // A signal intent without a state extra leaves the client untouched.
                val state = intent?.getStringExtra(EXTRA_STATE) ?: return restartPolicy()
                io.execute { client?.signal(state) }
                return restartPolicy()
            }
            ACTION_DRAIN -> {
                // An mx-ready client drains its buffer and is told foreground, a merely live
                // client only gets the foreground signal, and with no client nothing happens; no
                // connect is started here.
                io.execute {
                    val current = client
                    if (current != null && current.isMxReady()) {
                        current.requestBufferDrain()
                        current.signal("foreground")
                    } else if (current != null && current.isLive()) {
                        current.signal("foreground")
                    }
                }
                return restartPolicy()
            }
        }
        // A plain start clears the stop flag and connects without force, so a ready client is
        // reused rather than replaced.
        stopped.set(false)
        val wakeId = intent?.getStringExtra(EXTRA_WAKE_ID).orEmpty()
        Log.i(TAG, "receive service start device_id=${PreferencesStore(this).deviceId()} wake_id=${wakeId.ifBlank { "-" }}")
        connectInternal()
        return restartPolicy()
    }

    /**
     * Android recreates the service after killing it only when the background storage permission
     * is granted.
     */
    private fun restartPolicy(): Int =
        if (StorageBackgroundPermission.granted(this)) START_STICKY else START_NOT_STICKY

    private fun connectInternal(force: Boolean = false) {
        if (stopped.get()) return
        io.execute {
            // A request that arrives while another connect runs is dropped, not queued. Any
            // exception from connectBlocking schedules a backoff reconnect on the main thread.
            if (!connecting.compareAndSet(false, true)) return@execute
            try {
                connectBlocking(force)
            } catch (e: Exception) {
                Log.e(TAG, "connect failed", e)
                handler.post { scheduleReconnect() }
            } finally {
                connecting.set(false)
            }
        }
    }

    private fun connectBlocking(force: Boolean) {
        if (stopped.get()) return
        val store = PreferencesStore(this)
        // Without bootstrap the service stops quietly and publishes no phase.
        if (!store.isBootstrapped()) {
            handler.post { stopSelf() }
            return
        }
        var s = store.load()
        // An incomplete stored session clears the wake notification, publishes STOPPED and stops
        // the service instead of retrying.
        if (s.accessToken.isBlank() || s.mailbox.isBlank() || s.accountId == null) {
            Log.w(TAG, "not bootstrapped; stopping")
            NotificationHelper(this).cancelWake()
            PresenceSnapshot.publish(this, PresenceSnapshot.Phase.STOPPED, presenceBound = false)
            handler.post { stopSelf() }
            return
        }

        val existing = client
        // Unless forced, an mx-ready client is kept. It gets the foreground signal and a buffer
        // drain, and READY is published again.
        if (existing != null && existing.isMxReady() && !force) {
            existing.signal("foreground")
            existing.requestBufferDrain()
            PresenceSnapshot.publish(this@MailPresenceService, PresenceSnapshot.Phase.READY, presenceBound = true, accountId = s.accountId)
            NotificationHelper(this).cancelWake()
            return
        }
        // Unless forced, a live client that is not yet mx-ready is left alone to finish its
        // handshake.
        if (existing != null && existing.isLive() && !force) {
            return
        }
        // The replacing flag surrounds the close, so the old client's onDisconnected neither
        // publishes RECONNECTING nor schedules a reconnect.
        replacing.set(true)
        existing?.closeQuietly()
        client = null
        replacing.set(false)
        // A forced restart of a ready session keeps READY showing instead of dropping back to
        // CONNECTING.
        if (PresenceSnapshot.phase() != PresenceSnapshot.Phase.READY) {
            PresenceSnapshot.publish(this@MailPresenceService, PresenceSnapshot.Phase.CONNECTING, presenceBound = false, accountId = s.accountId)
        }
        try {
            // A failed renewal is only logged, and the session loaded above is used unchanged.
            s = SessionBootstrap.renewAccessToken(this)
        } catch (e: Exception) {
            Log.w(TAG, "token renew skipped", e)
        }
        // With no token or account after renewal, the service publishes STOPPED but stays running
        // and retries with backoff.
        if (s.accessToken.isBlank() || s.accountId == null) {
            NotificationHelper(this@MailPresenceService).cancelWake()
            PresenceSnapshot.publish(this@MailPresenceService, PresenceSnapshot.Phase.STOPPED, presenceBound = false, accountId = s.accountId)
            handler.post { scheduleReconnect() }
            return
        }

        val repo = MailRepository(this)
        val push = PushApp(this)
        val accountId = s.accountId
        // The node is recorded as neither connected nor mx-ready before the new client starts.
        repo.updateNodeStatus(accountId, connected = false, mxReady = false)

        val wsClient = WsMailClient(
            wsUrl = s.wsUrl,
            accessToken = s.accessToken,
            mailbox = s.mailbox,
            accountId = accountId,
            repository = repo,
            listener = object : WsMailClient.Listener {
                override fun onAuthOk(sessionId: String, scopes: List<String>, heartbeatIntervalS: Int) {
                    // A successful auth restarts the backoff from its first step.
                    reconnectAttempt = 0
                    Log.i(
                        TAG,
                        "WS up auth.ok device_id=${PreferencesStore(this@MailPresenceService).load().deviceId} " +
                            "session=$sessionId scopes=$scopes hb=${heartbeatIntervalS}s",
                    )
                }

                override fun onPresenceOk(mxReady: Boolean, mailboxes: List<String>) {
                    Log.i(
                        TAG,
                        "WS up presence.ok device_id=${PreferencesStore(this@MailPresenceService).load().deviceId} " +
                            "mx_ready=$mxReady mailboxes=${mailboxes.size}",
                    )
                    // When mx-ready, the backoff resets and READY is published with the mailbox
                    // list. The FCM token is refreshed, an already cached token is sent over the
                    // socket, and the outbox is queued. Otherwise the phase goes to RECONNECTING
                    // with no mailboxes while the socket stays open.
                    if (mxReady) {
                        reconnectAttempt = 0
                        client?.signal("foreground")
                        NotificationHelper(this@MailPresenceService).cancelWake()
                        PresenceSnapshot.publish(
                            this@MailPresenceService,
                            PresenceSnapshot.Phase.READY,
                            presenceBound = true,
                            accountId = accountId,
                            mailboxes = mailboxes,
                        )
                        FcmRegistrar.refreshAsync(this@MailPresenceService)
                        FcmRegistrar.peekToken(this@MailPresenceService)?.let { client?.registerFcmToken(it) }
                        OutboxWorker.enqueue(this@MailPresenceService)
                    } else {
                        NotificationHelper(this@MailPresenceService).cancelWake()
                        PresenceSnapshot.publish(
                            this@MailPresenceService,
                            PresenceSnapshot.Phase.RECONNECTING,
                            presenceBound = false,
                            accountId = accountId,
                            mailboxes = emptyList(),
                        )
                    }
                }

                override fun onMessageStored(
                    messageId: String,
                    subject: String?,
                    from: String,
                    recipientMailbox: String,
                    lateBounce: MailRepository.LateBounce?,
                ) {
                    Log.i(TAG, "new mail stored message_id=$messageId — notifying user")
                    // Ordinary mail gets a new-mail notification and an AutoCopilot run. A late
                    // bounce gets only a bounce notification for the sent message.
                    if (lateBounce == null) {
                        push.newMail(messageId, recipientMailbox, from, subject)
                        AutoCopilotWorker.runAsync(this@MailPresenceService, messageId)
                    } else {
                        push.lateBounce(lateBounce.sentMessageId, lateBounce.recipients)
                    }
                    // The broadcast is sent in both cases and restricted to this app's package;
                    // the message_id extra is added only for ordinary mail.
                    sendBroadcast(
                        Intent(ACTION_MAIL_STORED).setPackage(packageName).apply {
                            if (lateBounce == null) putExtra("message_id", messageId)
                        },
                    )
                }

                override fun onDisconnected(reason: String?) {
                    Log.w(TAG, "disconnected: $reason")
                    // A stopped or replaced client publishes nothing, so STOPPED or READY stays.
                    if (!stopped.get() && !replacing.get()) {
                        PresenceSnapshot.publish(
                            this@MailPresenceService,
                            PresenceSnapshot.Phase.RECONNECTING,
                            presenceBound = false,
                            accountId = accountId,
                        )
                    }
                    // A stopped or replaced client stops here and schedules no reconnect.
                    if (stopped.get() || replacing.get()) return
                    val cur = PreferencesStore(this@MailPresenceService).load()
                    // If the stored session was cleared meanwhile, the service stops instead of
                    // reconnecting.
                    if (cur.accessToken.isBlank() || cur.accountId == null) {
                        NotificationHelper(this@MailPresenceService).cancelWake()
                        handler.post { stopSelf() }
                        return
                    }
                    // An auth-related close reason, such as a reason containing 4401, resets the
                    // backoff only when the stored token has really expired, so the renewal in
                    // connectBlocking gets full retries.
                    if (reason?.contains("4401") == true ||
                        reason?.contains("auth", ignoreCase = true) == true ||
                        reason?.contains("token expired", ignoreCase = true) == true
                    ) {
                        NotificationHelper(this@MailPresenceService).cancelWake()
                        if (AccessToken.isExpired(cur.accessToken)) {
                            reconnectAttempt = 0
                        }
                    }
                    if (reconnectAttempt >= 8) {
                        NotificationHelper(this@MailPresenceService).cancelWake()
                    }
                    handler.post { scheduleReconnect() }
                }

                override fun onError(message: String?) {
                    Log.e(TAG, message)
                }

                override fun onLog(line: String) {
                    Log.d(TAG, line)
                }
            },
        )
        client = wsClient
        wsClient.connect()
    }

    private fun scheduleReconnect() {
        // Once five reconnects are scheduled without a reset, no more are scheduled. An open or
        // ready client also makes scheduling unnecessary.
        if (stopped.get() || reconnectAttempt >= 5) return
        if (client?.isMxReady() == true || client?.isLive() == true) return
        // The base delay is 1000 ms shifted by the attempt number, capped at a shift of 4 and at
        // 15000 ms. Attempt 1 gives 2000, attempt 3 gives 8000, and attempt 4 gives 16000, capped
        // to 15000; the jitter then spreads ±20%, so attempt 1 waits 1600 to 2400 ms.
        reconnectAttempt++
        val base = 1_000L shl reconnectAttempt.coerceAtMost(4)
        val max = base.coerceAtMost(15_000L)
        val jitter = (max * 0.8).toLong()..(max * 1.2).toLong()
        // nextLong excludes its upper bound, so the +1 makes jitter.last reachable.
        val delayMs = Random.Default.nextLong(jitter.first, jitter.last + 1)
        handler.removeCallbacks(reconnectRunnable)
        handler.postDelayed(reconnectRunnable, delayMs)
        PresenceSnapshot.publish(this@MailPresenceService, PresenceSnapshot.Phase.RECONNECTING, presenceBound = false)
        Log.i(TAG, "reconnect in ${delayMs}ms attempt=$reconnectAttempt")
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (stopped.get()) return
                ArchiveService.recover(this@MailPresenceService)
                // A live or ready client only receives a network_ok signal on io; no reconnect is
                // started.
                if (client?.isMxReady() == true || client?.isLive() == true) {
                    io.execute { client?.signal("network_ok") }
                    return
                }
                val now = System.currentTimeMillis()
                // Network-driven reconnects are throttled to one per 8 s. For example, a second
                // onAvailable 5000 ms after the last one returns here.
                if (now - lastNetworkReconnectAt < 8_000L) return
                lastNetworkReconnectAt = now
                Log.i(TAG, "network available; ensuring session")
                reconnectAttempt = 0
                // The pending backoff run is removed on the main thread, where it was posted,
                // before an unforced connect starts.
                handler.post {
                    handler.removeCallbacks(reconnectRunnable)
                    connectInternal(force = false)
                }
            }

            override fun onLost(network: Network) {
                Log.w(TAG, "network lost")
                io.execute { client?.signal("network_lost") }
            }
        }
        runCatching {
            // Only networks that have the internet capability trigger these callbacks.
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                cb,
            )
            networkCallback = cb
        }.onFailure { Log.w(TAG, "network callback not registered", it) }
    }

    override fun onDestroy() {
        // Stopped is set first so the final disconnect schedules nothing. shutdownNow then
        // discards queued io tasks and interrupts any running one.
        stopped.set(true)
        handler.removeCallbacks(reconnectRunnable)
        networkCallback?.let { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
        }
        networkCallback = null
        client?.disconnect()
        client = null
        PresenceSnapshot.publish(this@MailPresenceService, PresenceSnapshot.Phase.STOPPED, presenceBound = false)
        io.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "MailPresenceService"
        const val ACTION_RESTART = "mail.shipbox.app.RESTART_PRESENCE"

        fun recover(context: Context) {
            // startService can throw when Android forbids a background start, so recovery only
            // logs the failure.
            runCatching { start(context) }
                .onFailure { Log.w(TAG, "Receive recovery deferred by Android", it) }
        }
        const val ACTION_SIGNAL = "mail.shipbox.app.SIGNAL_PRESENCE"
        const val ACTION_DRAIN = "mail.shipbox.app.DRAIN_BUFFER"
        const val ACTION_STOP = "mail.shipbox.app.STOP_PRESENCE"
        const val ACTION_MAIL_STORED = "mail.shipbox.app.MAIL_STORED"
        private const val EXTRA_STATE = "state"
        private const val EXTRA_WAKE_ID = "wake_id"

        /**
         * Each helper below sends an intent through startService, so the work happens in
         * onStartCommand on the service's side.
         */
        fun start(context: Context) {
            context.startService(Intent(context, MailPresenceService::class.java))
        }

        fun startFromWake(context: Context, wakeId: String) {
            context.startService(Intent(context, MailPresenceService::class.java).putExtra(EXTRA_WAKE_ID, wakeId))
        }

        fun restart(context: Context) {
            context.startService(Intent(context, MailPresenceService::class.java).setAction(ACTION_RESTART))
        }

        fun restartFromWake(context: Context, wakeId: String) {
            context.startService(
                Intent(context, MailPresenceService::class.java)
                    .setAction(ACTION_RESTART)
                    .putExtra(EXTRA_WAKE_ID, wakeId),
            )
        }

        fun signal(context: Context, state: String) {
            context.startService(
                Intent(context, MailPresenceService::class.java)
                    .setAction(ACTION_SIGNAL)
                    .putExtra(EXTRA_STATE, state),
            )
        }

        fun requestBufferDrain(context: Context) {
            context.startService(Intent(context, MailPresenceService::class.java).setAction(ACTION_DRAIN))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, MailPresenceService::class.java).setAction(ACTION_STOP))
        }

        /**
         * Returns true when the snapshot is bound to this account, or is bound and any local
         * identity's email is registered in it. Otherwise it asks the repository about the node,
         * and any failure counts as false. A null account id is always false.
         */
        fun presenceBound(context: Context, accountId: String?): Boolean {
            if (accountId == null) return false
            if (PresenceSnapshot.isPresenceBound()) {
                if (PresenceSnapshot.boundAccountId() == accountId) return true
                val local = runCatching {
                    MailRepository(context).listIdentities(accountId).map { it.email }
                }.getOrNull().orEmpty()
                if (local.any { PresenceSnapshot.isMailboxRegistered(it) }) return true
            }
            return runCatching {
                MailRepository(context).isPresenceBoundFromNode(accountId)
            }.getOrDefault(false)
        }

        fun mailboxReceiving(email: String?): Boolean {
            // A mailbox counts as receiving only while the snapshot is bound and that email is
            // registered in it.
            if (!PresenceSnapshot.isPresenceBound()) return false
            return PresenceSnapshot.isMailboxRegistered(email)
        }
    }
}
