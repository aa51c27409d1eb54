package mail.shipbox.app.archive

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Base64
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import mail.shipbox.app.data.OfflineBufferCrypto
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the web dashboard from this device: for each linked profile it takes the dashboard's
 * addresses, stores the mail sealed to this device, answers the pending requests from the mail kept
 * here and sends the web outbox. Started from a visible screen it keeps polling until stopped;
 * started from the background it serves what is pending and stops.
 */
class ArchiveService : Service() {
    private val io = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "shipbox-archive").apply { isDaemon = true } }
    private val stopped = AtomicBoolean(false)
    /** Set once a foreground start asked the service to stay. */
    private val staying = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val stay = intent?.getBooleanExtra(EXTRA_FOREGROUND, false) == true
        // A service already polling needs no second loop; it only serves the new start at once.
        if (stay && staying.getAndSet(true)) {
            io.execute(::pass)
            return START_NOT_STICKY
        }
        io.execute { loop(stay, startId) }
        return START_NOT_STICKY
    }

    private fun loop(stay: Boolean, startId: Int) {
        pass()
        if (stopped.get()) return
        // A background start ends here unless a foreground start made the service stay.
        if (!stay) {
            if (!staying.get()) stopSelf(startId)
            return
        }
        if (ArchiveProfiles(this).enabled()) io.schedule({ loop(true, startId) }, POLL_SECONDS, TimeUnit.SECONDS)
        else stopSelf()
    }

    private fun pass() {
        val profiles = ArchiveProfiles(this)
        if (!profiles.enabled()) return
        val status = getSharedPreferences("shipbox.archive.status", MODE_PRIVATE)
        val linked = runCatching { profiles.all().filter { it.accountId != null } }
            .onFailure { Log.w(TAG, "archive profiles unreadable", it) }
            .getOrDefault(emptyList())
        for (profile in linked) {
            if (stopped.get()) return
            try {
                val count = synchronize(profile)
                status.edit().remove(profile.id).putLong(profile.id + ".updated", System.currentTimeMillis())
                    .putInt(profile.id + ".count", count).apply()
            } catch (e: Exception) {
                Log.w(TAG, "archive sync failed profile=${profile.id}", e)
                status.edit().putString(profile.id, e.message ?: "Não foi possível sincronizar. Tente novamente.").apply()
            }
        }
    }

    /** One round with the dashboard; returns how many addresses it serves from this device. */
    private fun synchronize(profile: ArchiveProfile): Int {
        val client = ArchiveClient(this, profile)
        val repository = ArchiveRepository.get(this)
        val sync = client.call("/v1/archive/sync", StorageSnapshot.capabilities(this))
        val resources = sync.optJSONArray("resources") ?: JSONArray()
        repository.manifest(profile, resources)

        val mail = sync.optJSONArray("mail") ?: JSONArray()
        val stored = JSONArray()
        for (index in 0 until mail.length()) {
            val item = mail.getJSONObject(index)
            // One mail that cannot be opened or does not match its hash stays on the dashboard
            // unacknowledged; the others are still stored.
            runCatching {
                val sealed = Base64.decode(item.getString("sealed_base64"), Base64.NO_WRAP)
                repository.store(profile, item, OfflineBufferCrypto.open(filesDir, profile.id, sealed))
            }.onSuccess { stored.put(item.getString("id")) }
                .onFailure { Log.w(TAG, "archive mail not stored", it) }
        }
        if (stored.length() > 0) client.call("/v1/archive/mail/ack", JSONObject().put("ids", stored))

        val requests = sync.optJSONArray("requests") ?: JSONArray()
        for (index in 0 until requests.length()) {
            val request = requests.getJSONObject(index)
            val answer = try {
                JSONObject().put("ok", true).put("status", 200).put("result", repository.request(profile, request))
            } catch (e: Exception) {
                val code = when (e) {
                    is ArchiveConflict -> 409
                    is NoSuchElementException -> 404
                    is IllegalArgumentException -> 422
                    else -> 500
                }
                JSONObject().put("ok", false).put("status", code).put("error", e.message ?: "O aparelho não concluiu o pedido.")
            }
            client.call("/v1/archive/requests/${request.getString("id")}", answer)
        }
        repository.drainOutbox(profile, client::call)
        return resources.length()
    }

    override fun onDestroy() {
        stopped.set(true)
        io.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "ArchiveService"
        private const val EXTRA_FOREGROUND = "foreground"
        private const val POLL_SECONDS = 5L

        fun start(context: Context, foreground: Boolean = true) {
            context.startService(Intent(context, ArchiveService::class.java).putExtra(EXTRA_FOREGROUND, foreground))
        }

        /**
         * Serves the dashboard again after boot, a network change or a new push token. True when
         * there is nothing to serve or the service started; false when Android refused the start.
         */
        fun recover(context: Context): Boolean {
            val profiles = ArchiveProfiles(context)
            if (!profiles.enabled() || !profiles.hasLinkedProfile()) return true
            return runCatching { start(context, false) }
                .onFailure { Log.w(TAG, "Archive recovery deferred by Android", it) }
                .isSuccess
        }

        /** New mail was announced: fetch what the dashboard holds for this device now. */
        fun receiveNewMail(context: Context) {
            if (ArchiveProfiles(context).enabled()) start(context, false)
        }
    }
}
