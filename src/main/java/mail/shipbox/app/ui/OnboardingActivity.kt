/*
 * Runs the domain setup screen. It loads the DNS records the relay expects for the mailbox domain,
 * shows one card per record with copy buttons, and checks those records against the relay until
 * they pass. Network calls run on one background executor, and each result is posted back to the
 * main-thread handler, which drops it once the activity is destroyed. Shared flags such as
 * monitoring, checkInFlight and recordsLoading feed renderVerificationState, which rebuilds the
 * status text, button, spinner, note and timer after each change. While monitoring, a 20-second
 * poll repeats loadRecords or runCheck and a one-second timer refreshes elapsed time, and
 * finishing a live domain refreshes the device token before opening the inbox.
 */
package mail.shipbox.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import mail.shipbox.app.R
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.net.DeviceRegisterClient
import mail.shipbox.app.net.DnsApiClient
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.notify.NotificationHelper

/**
 * Domain onboarding: DNS records to publish for the mailbox domain.
 * Client-side auto-polling keeps checking while DNS propagates; this screen
 * shows how long verification has been running and when it last checked.
 * Once the domain is live, the device token is refreshed before going to the inbox.
 */
class OnboardingActivity : AppCompatActivity() {

    private lateinit var prefs: PreferencesStore
    private lateinit var repo: MailRepository
    private lateinit var verification: DnsVerificationStore
    /**
     * All UI updates and both repeating runnables go through this main-looper handler, and
     * onDestroy clears every pending message on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs record loads, checks, token refreshes and DNS state writes one at a
     * time, in the order they are submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    private var domain: String = ""
    private var records: List<DnsApiClient.DnsRecord> = emptyList()
    /**
     * Keyed by the lowercase literals set in applyCheckResult, while cards look entries up by
     * rec.kind as it stands.
     */
    private var lastChecks: Map<String, DnsApiClient.RecordCheck> = emptyMap()
    /**
     * Both 'live' and 'verified' mean ready, and every other value counts as not ready.
     */
    private var domainState: String = "pending"
    private var accountId: String? = null
    private var fromSettings: Boolean = false
    private var mockMode: Boolean = false
    /**
     * Restored in onCreate from a stored start time, set by the verify button, and cleared once
     * the domain goes live.
     */
    private var monitoring: Boolean = false
    /**
     * Together with recordsLoading, this keeps at most one check and one record load outstanding,
     * so the poller's requests never overlap.
     */
    private var checkInFlight: Boolean = false
    private var recordsLoading: Boolean = false
    /**
     * Either error string switches the status to its reconnecting wording and is appended to the
     * note while monitoring.
     */
    private var checkIssue: String? = null
    private var recordsIssue: String? = null
    private var pollRunnable: Runnable? = null
    private var timerRunnable: Runnable? = null
    /**
     * Kept apart from pollRunnable so startPolling can refuse to schedule a second poll loop.
     */
    private var polling: Boolean = false
    /**
     * Set first in onDestroy, and every posted callback checks it so that results arriving after
     * teardown touch no views.
     */
    private var destroyed: Boolean = false

    private lateinit var cards: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var progressLabel: TextView
    private lateinit var stateLabel: TextView
    private lateinit var btnVerify: MaterialButton
    private lateinit var noteLabel: TextView
    private lateinit var timerLabel: TextView
    private lateinit var verifySpinner: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the screen is opened from the domain-ready notification, that notification is
        // dismissed.
        if (intent.getBooleanExtra(EXTRA_FROM_DOMAIN_READY, false)) {
            NotificationHelper(this).cancelDomainReady()
        }
        setContentView(R.layout.activity_onboarding)
        SafeArea.apply(this)

        prefs = PreferencesStore(this)
        repo = MailRepository(this)
        // Arriving from the notification behaves like arriving from settings, so back and skip
        // just finish instead of marking onboarding done.
        fromSettings = intent.getBooleanExtra(EXTRA_FROM_SETTINGS, false) ||
            intent.getBooleanExtra(EXTRA_FROM_DOMAIN_READY, false)

        // Until bootstrap is done, hand off to domain setup and return before binding views or
        // starting network work.
        if (!prefs.isBootstrapped()) {
            startActivity(Intent(this, DomainSetupActivity::class.java))
            finish()
            return
        }

        val cfg = prefs.load()
        domain = cfg.mailbox.substringAfter("@", "").ifBlank { "seudominio.com" }
        accountId = cfg.accountId
        verification = DnsVerificationStore(this)
        // A stored start time above zero means verification was already running for this account
        // and domain, so monitoring resumes across restarts.
        monitoring = verification.startedAt(accountId, domain) > 0L

        findViewById<TextView>(R.id.onboardingSubtitle).text =
            getString(R.string.onboarding_subtitle, domain)

        cards = findViewById(R.id.dnsCards)
        progress = findViewById(R.id.dnsProgress)
        // The bar starts with four steps and is resized by updateProgress once records exist.
        progress.max = RECORD_COUNT
        progressLabel = findViewById(R.id.dnsProgressLabel)
        stateLabel = findViewById(R.id.dnsStateLabel)
        btnVerify = findViewById(R.id.btnVerify)
        noteLabel = findViewById(R.id.dnsNote)
        timerLabel = findViewById(R.id.dnsVerificationTimer)
        verifySpinner = findViewById(R.id.dnsVerifySpinner)
        noteLabel.text = getString(R.string.dns_live_note)
        updateProgress(0)
        // The first render happens before any load, so the progress reads 0 of 4.
        renderVerificationState()

        val skipBtn = findViewById<MaterialButton>(R.id.btnSkipOnboarding)
        // From settings, the provider shortcuts are hidden, generic panel text is shown, and skip
        // only closes the screen.
        if (fromSettings) {
            skipBtn.setText(R.string.dns_back_settings)
            skipBtn.setOnClickListener { finish() }
            findViewById<View>(R.id.dnsProviderScroll).visibility = View.GONE
            findViewById<TextView>(R.id.dnsProviderTitle).setText(R.string.dns_panel_generic_title)
            findViewById<TextView>(R.id.dnsProviderHint).setText(R.string.dns_panel_generic_hint)
        } else {
            // Skipping still marks onboarding done, through complete.
            skipBtn.setOnClickListener { complete(skipped = true) }

            // Each shortcut opens a DNS provider's dashboard in a browser, and the third puts the
            // domain into the URL path.
            findViewById<MaterialButton>(R.id.btnCloudflare).setOnClickListener {
                openUrl("https://dash.cloudflare.com/?to=/:account/:zone/dns")
            }
            findViewById<MaterialButton>(R.id.btnHostinger).setOnClickListener {
                openUrl("https://hpanel.hostinger.com/domains")
            }
            findViewById<MaterialButton>(R.id.btnGodaddy).setOnClickListener {
                openUrl("https://dcc.godaddy.com/control/portfolio/$domain/settings?tab=dns")
            }
            findViewById<MaterialButton>(R.id.btnOtherDns).setOnClickListener {
                Toast.makeText(this, R.string.dns_live_note, Toast.LENGTH_LONG).show()
            }
        }

        btnVerify.setOnClickListener { onVerifyClicked() }

        // Outside settings, back leaves onboarding either way, but counts as skipped unless the
        // domain is ready.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (fromSettings) finish() else {
                    if (domainState == "live" || domainState == "verified") {
                        complete(skipped = false)
                    } else {
                        complete(skipped = true)
                    }
                }
            }
        })

        // This first load sets recordsLoading, so the onStart that follows does not start a second
        // one.
        loadRecords()
    }

    private fun openUrl(url: String) {
        try {
            // startActivity throws when no app can handle the view intent; the URL is then shown
            // in a toast instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, url, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Resumes work that onStop paused: restarts the poll, fires an immediate check (or a load
        // if none is loaded and none is running), and restarts the timer through
        // renderVerificationState.
        if (monitoring && domainState != "live" && domainState != "verified") {
            startPolling()
            if (records.isNotEmpty()) runCheck() else if (!recordsLoading) loadRecords()
            renderVerificationState()
        }
    }

    override fun onStop() {
        // Only the repeating runnables stop here; background work already submitted still finishes
        // and posts its result.
        stopTimer()
        stopPolling()
        super.onStop()
    }

    override fun onDestroy() {
        // The flag is set before the handler is cleared, so a callback posted later by a running
        // task still bails out; shutdownNow interrupts the current task.
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        stopPolling()
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * An incomplete response is thrown by ensureFourRecords and handled like any failure: records
     * are cleared, cards removed and an error shown. While monitoring, polling goes on after
     * either outcome, so a later tick retries the load.
     */
    private fun loadRecords() {
        if (destroyed || recordsLoading) return
        recordsLoading = true
        recordsIssue = null
        renderVerificationState()
        // Config is read fresh on each call, so a changed relay base takes effect on the next
        // load.
        val cfg = prefs.load()
        io.execute {
            try {
                val r = DnsApiClient(cfg.httpBase).fetchRecords(domain)
                val merged = ensureFourRecords(r.records)
                handler.post {
                    if (destroyed) return@post
                    records = merged
                    recordsLoading = false
                    mockMode = r.dnsMock
                    inflateCards()
                    renderVerificationState()
                    // Monitoring restored in onCreate waits for records; now that they exist,
                    // start the poll and check immediately.
                    if (monitoring) {
                        startPolling()
                        runCheck()
                    }
                }
            } catch (e: Exception) {
                handler.post {
                    if (destroyed) return@post
                    recordsLoading = false
                    recordsIssue = humanRecordsError(e)
                    records = emptyList()
                    inflateCards()
                    renderVerificationState()
                    if (monitoring) startPolling()
                }
            }
        }
    }

    /** Fails unless the relay returned all of MX, SPF, DKIM and DMARC. */
    private fun ensureFourRecords(fromServer: List<DnsApiClient.DnsRecord>): List<DnsApiClient.DnsRecord> {
        // Kinds are compared in lowercase, so 'MX' satisfies 'mx'; extra kinds such as ownership
        // pass through, and duplicates are not rejected.
        val expected = listOf("mx", "spf", "dkim", "dmarc")
        val have = fromServer.map { it.kind.lowercase(Locale.ROOT) }.toSet()
        if (have.containsAll(expected)) return fromServer
        throw IllegalArgumentException("relay returned incomplete DNS records")
    }

    /** Card title from the record's `label`; falls back to the explanation for its kind. */
    private fun humanTitleFor(rec: DnsApiClient.DnsRecord): String {
        // A label that equals the DNS type or kind, equals 'MX', or starts with 'TXT' is passed
        // over. For example, an spf record labelled 'TXT record' gets the spf explanation, and an
        // unknown kind with no explanation shows the kind itself.
        val label = rec.label.trim()
        if (label.isNotEmpty() &&
            !label.equals(rec.type, ignoreCase = true) &&
            !label.equals(rec.kind, ignoreCase = true) &&
            !label.startsWith("TXT", ignoreCase = true) &&
            !label.equals("MX", ignoreCase = true)
        ) {
            return label
        }
        return explainFor(rec.kind).ifBlank { rec.kind }
    }

    /** Optional second line below the title telling what still needs to happen. */
    private fun applyCardHint(hint: TextView, check: DnsApiClient.RecordCheck?) {
        // Because && binds tighter than ||, the hint hides when the check passed, or when there is
        // no check and monitoring is off.
        if (check != null && check.ok || (check == null && !monitoring)) {
            hint.visibility = View.GONE
            hint.text = ""
            return
        }
        // While monitoring, the wording says the app is waiting or retrying rather than asking the
        // user to act.
        if (monitoring) {
            hint.visibility = View.VISIBLE
            hint.text = getString(
                when {
                    check?.status == "error" -> R.string.dns_auto_lookup_retry
                    check?.status == "fail" -> R.string.dns_auto_value_waiting
                    else -> R.string.dns_auto_record_waiting
                }
            )
            return
        }
        // Outside monitoring, a failed or missing check asks the user to add or adjust the record.
        when (check?.status) {
            "missing" -> {
                hint.visibility = View.VISIBLE
                hint.text = getString(R.string.dns_hint_missing)
            }
            "fail" -> {
                hint.visibility = View.VISIBLE
                hint.text = getString(R.string.dns_hint_adjust)
            }
            else -> {
                hint.visibility = View.VISIBLE
                hint.text = getString(R.string.dns_hint_adjust)
            }
        }
    }

    private fun applyValueActionLabel(button: MaterialButton, check: DnsApiClient.RecordCheck?) {
        button.setText(
            if (!monitoring && check != null && !check.ok && check.status == "fail") {
                R.string.dns_replace_short
            } else {
                R.string.dns_copy_short
            }
        )
    }

    /**
     * Rebuilds every card from records. The badge, hint and value label come from lastChecks, so a
     * rebuild after a check keeps the current statuses.
     */
    private fun inflateCards() {
        val inflater = LayoutInflater.from(this)
        cards.removeAllViews()
        for ((i, rec) in records.withIndex()) {
            val view = inflater.inflate(R.layout.item_dns_card, cards, false)
            // The shown type prefers rec.type and falls back to the kind, upper-cased; a blank
            // type with kind 'dkim' gives 'DKIM'.
            val kindUpper = (if (rec.type.isBlank()) rec.kind else rec.type).uppercase(Locale.ROOT)

            view.findViewById<TextView>(R.id.dnsLabel).text = humanTitleFor(rec)
            view.findViewById<TextView>(R.id.dnsExplain).text =
                getString(R.string.dns_card_type_secondary, kindUpper)
            view.findViewById<TextView>(R.id.dnsTypeValue).text = kindUpper
            view.findViewById<TextView>(R.id.dnsNameValue).text = rec.name
            view.findViewById<TextView>(R.id.dnsValueValue).text = rec.value
            val priorityRow = view.findViewById<LinearLayout>(R.id.dnsPriorityRow)
            view.findViewById<TextView>(R.id.dnsPriorityValue).text = rec.priority?.toString().orEmpty()
            // The priority row appears only for records that carry a priority.
            priorityRow.visibility = if (rec.priority == null) View.GONE else View.VISIBLE

            val badge = view.findViewById<TextView>(R.id.dnsBadge)
            badge.text = badgeTextFor(lastChecks[rec.kind])
            badge.setTextColor(badgeColorFor(lastChecks[rec.kind]))
            badge.tag = "badge_$i"
            val hint = view.findViewById<TextView>(R.id.dnsHint)
            applyCardHint(hint, lastChecks[rec.kind])

            bindCopy(view.findViewById(R.id.btnCopyType), "Tipo", kindUpper)
            bindCopy(view.findViewById(R.id.btnCopyName), "Nome", rec.name)
            bindCopy(view.findViewById(R.id.btnCopyPriority), "Prioridade", rec.priority?.toString().orEmpty())
            bindCopy(view.findViewById(R.id.btnCopyValue), "Valor", rec.value)
            val valueButton = view.findViewById<MaterialButton>(R.id.btnCopyValue)
            applyValueActionLabel(valueButton, lastChecks[rec.kind])

            cards.addView(view)
        }
        // This repeats the per-card status pass so that new cards and later updates go through the
        // same code.
        applyBadgeColors()
    }

    private fun bindCopy(button: MaterialButton, label: String, value: String) {
        // Copies the raw value with the field label as the clip description and confirms with a
        // toast naming the field.
        button.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
            Toast.makeText(this, getString(R.string.dns_copied_field, label), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unknown kinds give an empty string, which humanTitleFor replaces with the kind itself.
     */
    private fun explainFor(kind: String): String = when (kind.lowercase(Locale.ROOT)) {
        "mx" -> getString(R.string.dns_explain_mx)
        "spf" -> getString(R.string.dns_explain_spf)
        "dkim" -> getString(R.string.dns_explain_dkim)
        "dmarc" -> getString(R.string.dns_explain_dmarc)
        "ownership" -> "Confirma que este domínio pertence a você."
        else -> ""
    }

    /**
     * With no records, retry the load. If not ready, start monitoring, store its start time and
     * check at once. If ready, refresh the device token and then complete.
     */
    private fun onVerifyClicked() {
        if (records.isEmpty()) {
            loadRecords()
            return
        }
        if (domainState != "live" && domainState != "verified") {
            monitoring = true
            verification.start(accountId, domain)
            startPolling()
            // Repaints the badges before the check returns, so they switch to the waiting wording
            // now that monitoring is on.
            applyBadgeColors()
            runCheck()
            return
        }
        refreshDeviceToken { complete(skipped = false) }
    }

    private fun runCheck() {
        if (destroyed || checkInFlight) return
        checkInFlight = true
        checkIssue = null
        renderVerificationState()
        val cfg = prefs.load()
        io.execute {
            try {
                // The user id is the account's relay user id when the repository has one, else the
                // raw account id, else a fixed onboarding id; a blank mailbox or admin token is
                // sent as null.
                val r = DnsApiClient(cfg.httpBase).check(
                    domain = domain,
                    userId = cfg.accountId?.let { repo.getAccount(it)?.relayUserId } ?: (cfg.accountId ?: "usr_onboarding"),
                    mailbox = cfg.mailbox.ifBlank { null },
                    adminToken = cfg.adminToken.ifBlank { null },
                    mark = true
                )
                handler.post {
                    if (destroyed) return@post
                    checkInFlight = false
                    applyCheckResult(r)
                }
            } catch (e: Exception) {
                handler.post {
                    if (destroyed) return@post
                    checkInFlight = false
                    // A failed check keeps the previous domainState and lastChecks and only
                    // records an error message for the UI.
                    checkIssue = humanCheckError(e)
                    renderVerificationState()
                }
            }
        }
    }

    private fun applyCheckResult(resp: DnsApiClient.CheckResponse) {
        if (destroyed) return
        // Stores the check time, so the timer's last-check text starts over from zero.
        verification.recordCheck(accountId, domain)
        domainState = resp.state
        // Ownership joins the map only when the relay returned it.
        lastChecks = mapOf(
            "mx" to resp.mx,
            "spf" to resp.spf,
            "dkim" to resp.dkim,
            "dmarc" to resp.dmarc
        ) + (resp.ownership?.let { mapOf("ownership" to it) } ?: emptyMap())
        applyBadgeColors()

        // Only the four shown records count, so a passing ownership check never fills in for a
        // failing record.
        val okCount = lastChecks.filterKeys { it != "ownership" }.values.count { it.ok }
        updateProgress(okCount)
        renderVerificationState()

        // The stored state folds 'verified' and all-green into 'live'; for example, state
        // 'pending' with allGreen true is stored as 'live'.
        val normalized = when {
            resp.state == "live" || resp.state == "verified" -> "live"
            resp.allGreen -> "live"
            else -> resp.state
        }
        // The write runs on the executor and ignores failures, so a storage error never changes
        // what the screen shows.
        accountId?.let { aid ->
            io.execute {
                try { repo.updateDnsState(aid, normalized) } catch (_: Exception) { }
            }
        }

        // The ready path ends monitoring for good: it clears the stored start time, stops polling
        // and rebinds the button to refresh the token and go to the inbox.
        if (resp.state == "live" || resp.state == "verified" || resp.allGreen) {
            domainState = "live"
            monitoring = false
            verification.finish(accountId, domain)
            renderVerificationState()
            stopPolling()
            btnVerify.isEnabled = true
            btnVerify.text = getString(R.string.btn_go_inbox)
            btnVerify.setOnClickListener { refreshDeviceToken { complete(skipped = false) } }
        } else if (monitoring) {
            // startPolling does nothing when a poll is already running or the activity is not
            // started.
            startPolling()
            renderVerificationState()
        } else {
            renderVerificationState()
        }
    }

    private fun refreshDeviceToken(onDone: () -> Unit) {
        val cfg = prefs.load()
        // With no account, access token or mailbox there is nothing to refresh, so onDone runs at
        // once.
        val aid = cfg.accountId ?: run {
            onDone()
            return
        }
        if (cfg.accessToken.isBlank() || cfg.mailbox.isBlank()) {
            onDone()
            return
        }
        // The button stays disabled with finishing text until the refresh posts back.
        btnVerify.isEnabled = false
        btnVerify.text = getString(R.string.dns_finishing)
        io.execute {
            val result = runCatching {
                DeviceRegisterClient(cfg.httpBase).refresh(
                    domain = domain,
                    primaryEmail = cfg.mailbox,
                    deviceId = cfg.deviceId,
                    accessToken = cfg.accessToken
                )
            }
            handler.post {
                if (destroyed) return@post
                // On success, the new token goes to both the repository and preferences, and the
                // presence service restarts to use it.
                result.onSuccess { reg ->
                    repo.storeAccessToken(aid, reg.accessToken)
                    prefs.save(cfg.copy(accessToken = reg.accessToken))
                    MailPresenceService.restart(this)
                }
                result.onFailure {
                    Toast.makeText(this, R.string.dns_token_refresh_failed, Toast.LENGTH_LONG).show()
                }
                // onDone runs after success and after failure alike, unless the activity was
                // destroyed in the meantime.
                onDone()
            }
        }
    }

    private fun applyBadgeColors() {
        for ((i, rec) in records.withIndex()) {
            // Cards are matched to records by index, the same order inflateCards used; indexes
            // without a card are skipped.
            val card = cards.getChildAt(i) ?: continue
            val check = lastChecks[rec.kind]
            card.findViewById<TextView>(R.id.dnsBadge)?.let { badge ->
                badge.text = badgeTextFor(check)
                badge.setTextColor(badgeColorFor(check))
                card.findViewById<TextView>(R.id.dnsHint)?.let { applyCardHint(it, check) }
                card.findViewById<MaterialButton>(R.id.btnCopyValue)?.let { applyValueActionLabel(it, check) }
            }
        }
    }

    private fun badgeTextFor(check: DnsApiClient.RecordCheck?): String =
        when {
            check != null && check.ok -> getString(R.string.dns_status_ok)
            monitoring && check?.status == "error" -> getString(R.string.dns_auto_lookup_retry_short)
            monitoring -> getString(R.string.dns_auto_waiting_short)
            check == null -> getString(R.string.dns_status_pending)
            else -> getString(R.string.dns_status_adjust)
        }

    private fun badgeColorFor(check: DnsApiClient.RecordCheck?): Int =
        if (check != null && (!monitoring || check.ok)) {
            if (check.ok) getColor(R.color.coffee_success)
            else if (check.status == "error") getColor(R.color.coffee_warn)
            else getColor(R.color.coffee_danger)
        } else {
            getColor(R.color.coffee_text_muted)
        }

    private fun updateProgress(okCount: Int) {
        // The total is the loaded record count, or four before loading, and the count is clamped
        // into 0..total; with four records, a count of 5 shows 4 of 4.
        val total = if (records.size > 0) records.size else RECORD_COUNT
        progress.max = total
        progress.progress = okCount.coerceIn(0, total)
        progressLabel.text = getString(R.string.onboarding_progress_total, okCount.coerceIn(0, total), total)
    }

    private fun renderVerificationState() {
        // Every status widget is derived here from the current flags, so callers invoke this after
        // changing any of them.
        val ready = domainState == "live" || domainState == "verified"
        val mode = DnsVerificationUi.mode(
            ready = ready,
            monitoring = monitoring,
            inFlight = checkInFlight,
            connectionIssue = checkIssue != null || recordsIssue != null
        )
        val statusText = when (mode) {
            DnsVerificationUi.Mode.READY -> getString(R.string.dns_state_active)
            DnsVerificationUi.Mode.SETUP -> getString(
                when {
                    recordsLoading -> R.string.dns_loading_records
                    recordsIssue != null -> R.string.dns_records_unavailable
                    else -> R.string.dns_state_pending
                }
            )
            DnsVerificationUi.Mode.VERIFYING -> getString(R.string.dns_checking)
            DnsVerificationUi.Mode.RECONNECTING -> getString(R.string.dns_auto_reconnecting)
            DnsVerificationUi.Mode.PROPAGATING -> {
                val missing = missingHumanTitles()
                if (missing.isEmpty()) getString(R.string.dns_auto_checking)
                else getString(R.string.dns_auto_pending, missing.joinToString(", "))
            }
        }
        stateLabel.text = statusText
        stateLabel.setTextColor(getColor(if (ready) R.color.coffee_success else R.color.coffee_text_muted))

        // The button can be clicked when ready or when fully idle; while monitoring it stays
        // disabled and shows checking text.
        btnVerify.isEnabled = ready || (!monitoring && !checkInFlight && !recordsLoading)
        btnVerify.text = when {
            ready -> getString(R.string.btn_go_inbox)
            monitoring -> getString(R.string.dns_auto_checking)
            recordsLoading -> getString(R.string.dns_loading_records)
            records.isEmpty() -> getString(R.string.dns_reload_records)
            else -> getString(R.string.dns_verify)
        }
        verifySpinner.visibility = if (monitoring || recordsLoading) {
            if (ready) View.GONE else View.VISIBLE
        } else {
            View.GONE
        }
        // While monitoring, the note adds the current check or records error. A mock-mode line is
        // added whenever the relay reported mock DNS.
        noteLabel.text = when {
            ready -> getString(R.string.dns_ready_note)
            monitoring -> getString(R.string.dns_propagation_note) + ((checkIssue ?: recordsIssue)?.let { "\n$it" } ?: "")
            else -> recordsIssue ?: getString(R.string.dns_live_note)
        } + if (mockMode) "\n" + getString(R.string.dns_mock_mode_note) else ""
        updateTimer()
        // The timer ticks only while monitoring and at least started, which stops it after onStop.
        if (monitoring && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) startTimer() else stopTimer()
    }

    private fun updateTimer() {
        timerLabel.visibility = if (monitoring) View.VISIBLE else View.GONE
        if (!monitoring) return
        val now = System.currentTimeMillis()
        // Elapsed time is measured from the stored start time, so it keeps counting across
        // restarts of the screen.
        val elapsed = DnsVerificationUi.elapsedSeconds(verification.startedAt(accountId, domain), now)
        val last = verification.lastCheckedAt(accountId, domain)
        val lastText = if (last > 0L) {
            getString(
                R.string.dns_timer_last_check,
                DnsVerificationUi.duration(DnsVerificationUi.elapsedSeconds(last, now))
            )
        } else {
            getString(R.string.dns_timer_first_check)
        }
        timerLabel.text = getString(R.string.dns_timer_elapsed, DnsVerificationUi.duration(elapsed), lastText)
    }

    private fun startTimer() {
        // Guards against scheduling twice; the runnable removes itself once monitoring ends or the
        // activity is destroyed.
        if (timerRunnable != null || destroyed) return
        timerRunnable = object : Runnable {
            override fun run() {
                if (!monitoring || destroyed) {
                    stopTimer()
                    return
                }
                updateTimer()
                handler.postDelayed(this, 1_000L)
            }
        }.also { handler.postDelayed(it, 1_000L) }
    }

    private fun stopTimer() {
        timerRunnable?.let(handler::removeCallbacks)
        timerRunnable = null
    }

    /** Human-readable titles of the records whose check has not passed yet. */
    private fun missingHumanTitles(): List<String> {
        // Before the first check this returns an empty list, so the propagating text falls back to
        // its generic form. After that, records with no result or a failed one are listed.
        if (lastChecks.isEmpty()) return emptyList()
        return records
            .filter { rec -> lastChecks[rec.kind]?.ok != true }
            .map { humanTitleFor(it) }
    }

    private fun startPolling() {
        // Starts at most one loop and only while started. The first tick waits POLL_MS, because
        // callers run their own immediate request.
        if (polling || destroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        polling = true
        pollRunnable = object : Runnable {
            override fun run() {
                if (!polling) return
                // A tick that finds the domain ready ends the loop instead of rescheduling.
                if (domainState == "live" || domainState == "verified") {
                    stopPolling()
                    return
                }
                // Each tick issues at most one request, and runCheck or loadRecords returns early
                // if its previous request is still running.
                if (records.isEmpty()) loadRecords() else runCheck()
                handler.postDelayed(this, POLL_MS)
            }
        }.also { handler.postDelayed(it, POLL_MS) }
    }

    private fun stopPolling() {
        polling = false
        pollRunnable?.let { handler.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun complete(skipped: Boolean) {
        stopPolling()
        // From settings, nothing is persisted and the screen just closes.
        if (fromSettings) {
            finish()
            return
        }
        prefs.setOnboardingDone(true)
        if (skipped) Toast.makeText(this, R.string.dns_skip_pending_note, Toast.LENGTH_LONG).show()
        // Goes to the inbox, or back to domain setup if bootstrap is no longer set.
        if (prefs.isBootstrapped()) {
            startActivity(Intent(this, InboxActivity::class.java))
        } else {
            startActivity(Intent(this, DomainSetupActivity::class.java))
        }
        finish()
    }

    private fun humanRecordsError(e: Throwable): String =
        if (isNetworkFailure(e)) getString(R.string.dns_records_error_network)
        else getString(R.string.dns_records_error_server)

    private fun humanCheckError(e: Throwable): String =
        if (isNetworkFailure(e)) getString(R.string.dns_check_error_network)
        else getString(R.string.dns_check_error_server)

    /** True when failure is due to network (no internet / DNS / timeout / connection). */
    private fun isNetworkFailure(t: Throwable?): Boolean {
        // Walks the whole cause chain. Socket-level exceptions count directly. An IOException
        // counts when its lowercased message has one of the phrases below or lacks 'http'; a null
        // message becomes '' and so counts. It returns false only when no link in the chain
        // matches.
        var cur: Throwable? = t
        while (cur != null) {
            when (cur) {
                is UnknownHostException,
                is SocketTimeoutException,
                is ConnectException,
                is SocketException -> return true
            }
            if (cur is IOException) {
                val msg = cur.message.orEmpty().lowercase(Locale.ROOT)
                if (msg.contains("timeout") ||
                    msg.contains("failed to connect") ||
                    msg.contains("unable to resolve") ||
                    msg.contains("connection reset") ||
                    msg.contains("network is unreachable") ||
                    msg.contains("no address associated") ||
                    msg.contains("software caused connection abort") ||
                    msg.contains("cleartext") ||
                    msg.contains("ssl") ||
                    msg.contains("handshake") ||
                    !msg.contains("http")
                ) return true
            }
            cur = cur.cause
        }
        return false
    }

    companion object {
        /**
         * Intent extras; either one makes the screen act as opened from settings.
         */
        const val EXTRA_FROM_SETTINGS: String = "mail.shipbox.app.EXTRA_FROM_SETTINGS"
        const val EXTRA_FROM_DOMAIN_READY: String = "mail.shipbox.app.EXTRA_FROM_DOMAIN_READY"
        /**
         * Poll interval in milliseconds, which is 20 seconds.
         */
        private const val POLL_MS = 20_000L
        /**
         * Number of record kinds that ensureFourRecords requires; used as the progress total
         * before records load.
         */
        private const val RECORD_COUNT = 4
    }
}
