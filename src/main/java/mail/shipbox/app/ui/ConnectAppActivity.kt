/*
 * Links this device's archive profiles to a web account, either by scanning a QR code or by
 * opening a browser login and polling until the pending request is linked. Each flow (connect,
 * authenticate, synchronize) checks and sets the shared busy flag and runs network calls on the IO
 * dispatcher. On success it enables profiles, schedules the worker, starts the service and calls
 * refresh. refresh rebuilds the screen from a status preferences file, and a listener on that file
 * re-runs it when background sync writes new values. awaitConnection is called again on create,
 * new intent and resume, and the polling job keeps at most one poll active.
 */
package mail.shipbox.app.ui

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mail.shipbox.app.R
import mail.shipbox.app.archive.AppConnectionLink
import mail.shipbox.app.archive.AppWebConnection
import mail.shipbox.app.archive.ArchiveClient
import mail.shipbox.app.archive.ArchiveProfiles
import mail.shipbox.app.archive.ArchiveService
import mail.shipbox.app.archive.ArchiveWorker
import mail.shipbox.app.archive.StorageBackgroundPermission
import mail.shipbox.app.data.PreferencesStore

class ConnectAppActivity : AppCompatActivity() {

    /**
     * Per-profile sync results read by refresh: an error string under the profile id, a timestamp
     * under id + ".updated" and a count under id + ".count".
     */
    private val syncStatus by lazy {
        getSharedPreferences("shipbox.archive.status", MODE_PRIVATE)
    }

    /**
     * Any key change triggers a refresh, skipped while busy so the progress text of a running flow
     * is not replaced mid-operation.
     */
    private val statusListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        runOnUiThread { if (!busy) refresh() }
    }

    private lateinit var status: TextView
    private lateinit var scan: MaterialButton
    private lateinit var web: MaterialButton
    /**
     * Shared guard for synchronize, authenticate and connect, so only one of them runs at a time;
     * it also silences the preferences listener.
     */
    private var busy = false
    private var polling: Job? = null

    /**
     * A cancelled scan yields null contents and is ignored.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::connect)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyFromPrefs(PreferencesStore(this))
        setContentView(R.layout.activity_connect_app)
        SafeArea.apply(this)
        status = findViewById(R.id.connectionStatus)
        scan = findViewById(R.id.btnScanConnection)
        scan.setOnClickListener {
            scanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Leia o QR code do dashboard ShipBox")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }
        web = findViewById(R.id.btnWebConnection)
        web.setOnClickListener { authenticate() }
        // Flips the enabled flag and reads it back; enabling schedules the worker and starts the
        // service, and disabling only stops the service.
        findViewById<MaterialButton>(R.id.btnPauseConnection).setOnClickListener {
            val profiles = ArchiveProfiles(this)
            profiles.enable(!profiles.enabled())
            if (profiles.enabled()) {
                ArchiveWorker.schedule(this)
                ArchiveService.start(this)
            } else {
                stopService(Intent(this, ArchiveService::class.java))
            }
            refresh()
        }
        findViewById<MaterialButton>(R.id.btnFinishConnection).setOnClickListener {
            // CLEAR_TOP with SINGLE_TOP reuses an inbox instance already in the task instead of
            // stacking a new one.
            startActivity(
                Intent(this, InboxActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            finish()
        }
        findViewById<MaterialButton>(R.id.btnRetryConnection).setOnClickListener { synchronize() }
        findViewById<MaterialButton>(R.id.btnBackgroundStorage).setOnClickListener {
            StorageBackgroundPermission.request(this)
        }
        // Registered before the first refresh and unregistered in onDestroy, so the listener lives
        // exactly as long as this activity.
        syncStatus.registerOnSharedPreferenceChangeListener(statusListener)
        refresh()
        // Resumes polling for a web login request stored earlier, for example after the activity
        // was recreated.
        awaitConnection()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
        awaitConnection()
    }

    override fun onResume() {
        super.onResume()
        // Returns early until onCreate has bound the views that refresh writes to.
        if (!::status.isInitialized) return
        refresh()
        awaitConnection()
    }

    override fun onDestroy() {
        syncStatus.unregisterOnSharedPreferenceChangeListener(statusListener)
        super.onDestroy()
    }

    private fun synchronize() {
        if (busy) return
        busy = true
        status.text = "Sincronizando seus endereços…"
        findViewById<MaterialButton>(R.id.btnRetryConnection).isEnabled = false
        // On failure the loop stops at the first profile whose activate throws; profiles already
        // activated stay activated.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ArchiveProfiles(applicationContext).all().filter { it.accountId != null }.forEach { profile ->
                        ArchiveClient(applicationContext, profile).activate()
                    }
                }
                ArchiveProfiles(this@ConnectAppActivity).enable(true)
                ArchiveWorker.schedule(this@ConnectAppActivity)
                ArchiveService.start(this@ConnectAppActivity)
                busy = false
                refresh()
            } catch (e: Exception) {
                // Example: an exception with message "timeout" shows "Sua conta está vinculada.
                // timeout".
                status.text = "Sua conta está vinculada. " + (e.message
                    ?: "Não foi possível sincronizar. Tente novamente.")
            } finally {
                busy = false
                findViewById<MaterialButton>(R.id.btnRetryConnection).isEnabled = true
            }
        }
    }

    private fun refresh() {
        val profiles = ArchiveProfiles(this)
        // With no linked profile the screen keeps its initial not-connected layout, and no other
        // view is touched.
        if (profiles.all().none { it.accountId != null }) return
        findViewById<TextView>(R.id.connectionTitle).text = "Aplicativo conectado"
        findViewById<TextView>(R.id.connectionDescription).text =
            "Sua conta está conectada neste aparelho."
        val connected = profiles.all().filter { it.accountId != null }
        // The first stored error in profile order wins; a profile without an entry contributes
        // nothing.
        val error = connected.firstNotNullOfOrNull { syncStatus.getString(it.id, null) }
        // Every linked profile must have a positive timestamp; a missing key reads as 0 and counts
        // as not yet synced.
        val synchronized = connected.all {
            syncStatus.getLong(it.id + ".updated", 0) > 0
        }
        val count = connected.sumOf { syncStatus.getInt(it.id + ".count", 0) }
        // Order matters: paused beats an error, which beats not-yet-synced. Example: two enabled,
        // synced profiles with counts 3 and 2 and no errors show "5 endereço(s)…".
        status.text = when {
            !profiles.enabled() -> "Sua conta está vinculada. Sincronização pausada."
            error != null -> "Sua conta está vinculada. $error"
            !synchronized -> "Sua conta está vinculada. Sincronizando os endereços deste aparelho…"
            count == 0 -> "Conta conectada. Os endereços confirmados neste aparelho aparecerão no Web."
            else -> "$count endereço(s) sincronizado(s). Seus e-mails continuam guardados neste aparelho."
        }
        val backgroundGranted = StorageBackgroundPermission.granted(this)
        // The battery-permission button and the appended hint appear together, only while sync is
        // enabled and the permission is missing.
        findViewById<MaterialButton>(R.id.btnBackgroundStorage).visibility =
            if (profiles.enabled() && !backgroundGranted) View.VISIBLE else View.GONE
        if (profiles.enabled() && !backgroundGranted) {
            status.append(
                "\n\nPara manter seus e-mails disponíveis pelo Web com a tela apagada, permita " +
                    "o funcionamento em segundo plano. O Android pedirá sua autorização de bateria."
            )
        }
        findViewById<MaterialButton>(R.id.btnFinishConnection).visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.btnRetryConnection).visibility = View.VISIBLE
        scan.text = "Ler outro QR code"
        // Once linked, the web login button is hidden and scanning is offered only for another
        // code.
        web.visibility = View.GONE
        findViewById<MaterialButton>(R.id.btnPauseConnection).apply {
            visibility = View.VISIBLE
            text = if (profiles.enabled()) "Pausar sincronização" else "Retomar sincronização"
        }
    }

    private fun authenticate() {
        if (busy) return
        busy = true
        web.isEnabled = false
        scan.isEnabled = false
        status.text = "Abrindo sua conta…"
        lifecycleScope.launch {
            try {
                val pending = withContext(Dispatchers.IO) {
                    // Prepares a profile for the fixed dashboard origin, creates a pending
                    // connection for it and registers that connection with the server. Only after
                    // that is the browser opened with the URL-encoded code.
                    val profile = ArchiveProfiles(applicationContext).prepare("https://app.dashboard.example")
                    val connection = AppWebConnection(applicationContext).create(profile)
                    ArchiveClient(applicationContext, profile).startConnection(connection)
                    connection
                }
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://app.dashboard.example/dashboard/?connect_app=${Uri.encode(pending.code)}"
                )))
                status.text = "Aguardando login…"
                // busy is cleared in finally, so the poll runs independently of this job. A poll
                // still running for an earlier request is stopped, so the new one is polled.
                polling?.cancel()
                awaitConnection()
            } catch (e: Exception) {
                status.text = e.message ?: "Não foi possível abrir sua conta. Tente novamente."
            } finally {
                busy = false
                web.isEnabled = true
                scan.isEnabled = true
            }
        }
    }

    private fun awaitConnection() {
        // Returns when a poll is already active, when no request is pending, or when the pending
        // request's profile id matches no stored profile.
        if (polling?.isActive == true) return
        val connection = AppWebConnection(this).pending() ?: return
        val profile = ArchiveProfiles(this).all().firstOrNull { it.id == connection.profileId } ?: return
        // Poll every two seconds until the web login links this device or the request expires.
        polling = lifecycleScope.launch {
            // expiresAt is compared in epoch seconds. Example: expiresAt 300 s ahead allows at
            // most about 150 rounds of the 2-second delay, fewer when requests are slow.
            while (System.currentTimeMillis() / 1000 < connection.expiresAt) {
                try {
                    // A null result means the login has not linked yet. A non-null profile is the
                    // linked one, which is then activated.
                    val linked = withContext(Dispatchers.IO) {
                        ArchiveClient(applicationContext, profile).connectionStatus(connection)
                    }
                    if (linked != null) {
                        withContext(Dispatchers.IO) {
                            ArchiveClient(applicationContext, linked).activate()
                            ArchiveProfiles(applicationContext).enable(true)
                        }
                        AppWebConnection(this@ConnectAppActivity).clear()
                        ArchiveWorker.schedule(this@ConnectAppActivity)
                        // The service is started only while the activity is at least STARTED; the
                        // worker is scheduled in either case.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            ArchiveService.start(this@ConnectAppActivity)
                        }
                        refresh()
                        return@launch
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the job ends the loop instead of being reported
                    // as a failed poll and retried.
                    throw e
                } catch (e: Exception) {
                    // Errors do not end polling; the loop shows the message and tries again after
                    // the delay until expiry.
                    status.text = e.message ?: "A conexão não respondeu. Vamos tentar novamente…"
                }
                delay(2_000)
            }
            // Clearing the expired request stops later awaitConnection calls from resuming it.
            AppWebConnection(this@ConnectAppActivity).clear()
            status.text = "O login expirou. Toque em Entrar ou criar conta para tentar novamente."
        }
    }

    private fun connect(raw: String) {
        // Parse errors are shown without setting busy, so the user can scan again at once.
        if (busy) return
        val link = try {
            AppConnectionLink.parse(raw)
        } catch (e: Exception) {
            status.text = e.message ?: "Este QR code não é do ShipBox."
            return
        }
        // A scanned code supersedes any web login in progress, so its poll is cancelled and its
        // pending request cleared.
        polling?.cancel()
        AppWebConnection(this).clear()
        busy = true
        scan.isEnabled = false
        web.isEnabled = false
        status.text = "Conectando…"
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val profiles = ArchiveProfiles(applicationContext)
                    // Reuses a profile only when the origin matches and both account ids are equal
                    // and non-null; otherwise a profile is prepared for the link's origin.
                    val profile = profiles.all().firstOrNull {
                        it.origin == link.origin && it.accountId != null && it.accountId == link.accountId
                    } ?: profiles.prepare(link.origin)
                    // The profile returned by pair is the one activated, not the profile passed
                    // in.
                    ArchiveClient(applicationContext, profile).pair(link.code)
                        .let { ArchiveClient(applicationContext, it).activate() }
                    profiles.enable(true)
                }
                ArchiveWorker.schedule(this@ConnectAppActivity)
                ArchiveService.start(this@ConnectAppActivity)
                refresh()
            } catch (e: Exception) {
                status.text = e.message ?: "Não foi possível conectar. Tente ler um novo QR."
            } finally {
                busy = false
                scan.isEnabled = true
                web.isEnabled = true
            }
        }
    }
}
