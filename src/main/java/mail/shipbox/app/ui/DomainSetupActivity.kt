/*
 * Collects a domain and a local part, shows a live preview of the mailbox they form, and on submit
 * validates both and runs SessionBootstrap.connect on the IO dispatcher. The connect outcome picks
 * the next screen. A new domain clears the onboarding flag and opens onboarding. A new email shows
 * a toast and returns to the inbox. Either way this screen then finishes. When started with
 * EXTRA_ADD_ACCOUNT, it skips the already-bootstrapped redirect and the prefill, rejects a domain
 * that already has an account, and back just finishes. Failures become a user message by walking
 * the exception's cause chain.
 */
package mail.shipbox.app.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mail.shipbox.app.R
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.data.SessionBootstrap

/**
 * Conexão ao servidor: domínio + nome para a primeira caixa.
 * [EXTRA_ADD_ACCOUNT] registra um domínio não cadastrado sem sair do app logado.
 */
class DomainSetupActivity : AppCompatActivity() {

    private lateinit var prefs: PreferencesStore
    /**
     * Read once from the launching intent in onCreate; it decides the redirect, the prefill, the
     * duplicate check, the connect call and where back goes.
     */
    private var addAccount: Boolean = false
    /**
     * The view fields are assigned only after the redirect check, so they stay uninitialized when
     * onCreate returns early; no other code runs in that case.
     */
    private lateinit var inputDomain: TextInputEditText
    private lateinit var inputLocal: TextInputEditText
    private lateinit var preview: TextView
    private lateinit var status: TextView
    private lateinit var btn: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_domain_setup)
        SafeArea.apply(this)
        prefs = PreferencesStore(this)
        addAccount = intent.getBooleanExtra(EXTRA_ADD_ACCOUNT, false)

        // An already bootstrapped app goes straight to the inbox, or to onboarding if it was not
        // finished; add-account mode must bypass this or it could never be reached.
        if (prefs.isBootstrapped() && !addAccount) {
            val next = if (prefs.onboardingDone()) InboxActivity::class.java else OnboardingActivity::class.java
            startActivity(Intent(this, next))
            finish()
            return
        }

        inputDomain = findViewById(R.id.inputDomain)
        inputLocal = findViewById(R.id.inputLocalPart)
        preview = findViewById(R.id.previewMailbox)
        status = findViewById(R.id.status)
        btn = findViewById(R.id.btnContinue)

        if (!addAccount) {
            val prior = prefs.load().mailbox
            if (prior.contains("@")) {
                val local = prior.substringBefore("@")
                val domain = prior.substringAfter("@")
                if (local.isNotBlank()) inputLocal.setText(local)
                if (domain.isNotBlank()) inputDomain.setText(domain)
            }
            if (inputLocal.text.isNullOrBlank()) inputLocal.setText("contato")
        }

        // A single watcher serves both fields and rebuilds the preview after every edit; the call
        // at 82 fills it once for any prefilled text.
        val onChange = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updatePreview()
        }
        inputDomain.addTextChangedListener(onChange)
        inputLocal.addTextChangedListener(onChange)
        updatePreview()

        // Done on the local-part keyboard submits; returning false for other actions keeps the
        // default IME handling.
        inputLocal.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        btn.setOnClickListener { submit() }
        findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { goBack() }
        // The system back gesture goes through the same goBack as the on-screen button.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = goBack()
            },
        )
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing IntroActivity in the task and drops the
     * activities above it, instead of stacking a new copy.
     */
    private fun goBack() {
        if (addAccount) {
            finish()
        } else {
            startActivity(
                Intent(this, IntroActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                ),
            )
            finish()
        }
    }

    private fun updatePreview() {
        // Uses the same normalizers as submit, so the preview matches what would be sent.
        val domain = SessionBootstrap.normalizeDomain(inputDomain.text?.toString().orEmpty())
        val local = SessionBootstrap.normalizeLocalPart(inputLocal.text?.toString().orEmpty())
        // Four cases: both blank shows the empty text; local "ana" with a blank domain shows
        // "ana@…"; a blank local part with domain "loja.com" shows "…@loja.com"; otherwise
        // mailboxFor builds the full address.
        preview.text = when {
            domain.isBlank() && local.isBlank() ->
                getString(R.string.domain_setup_preview_empty)
            domain.isBlank() ->
                getString(R.string.domain_setup_preview, "$local@…")
            local.isBlank() ->
                getString(R.string.domain_setup_preview, "…@$domain")
            else ->
                getString(R.string.domain_setup_preview, SessionBootstrap.mailboxFor(domain, local))
        }
    }

    private fun submit() {
        val domain = SessionBootstrap.normalizeDomain(inputDomain.text?.toString().orEmpty())
        val local = SessionBootstrap.normalizeLocalPart(inputLocal.text?.toString().orEmpty())
        // The domain is checked before the local part, and each failure stops with its own status
        // message, so only one error shows at a time.
        if (!SessionBootstrap.isValidDomain(domain)) {
            status.setText(R.string.domain_setup_invalid)
            return
        }
        if (!SessionBootstrap.isValidLocalPart(local)) {
            status.setText(R.string.domain_setup_invalid_local)
            return
        }
        // The duplicate check runs only when adding an account, and it is synchronous on the main
        // thread before any network work.
        if (addAccount && MailRepository(this).findAccountByDomain(domain) != null) {
            status.setText(R.string.domain_already_registered)
            Toast.makeText(this, R.string.domain_already_registered, Toast.LENGTH_LONG).show()
            return
        }

        // Disabled before launching, so a second tap or Done cannot start a parallel connect; only
        // the catch enables it again, because success finishes the screen.
        btn.isEnabled = false
        status.setText(R.string.domain_setup_connecting)
        lifecycleScope.launch {
            try {
                when (
                    val outcome = withContext(Dispatchers.IO) {
                        SessionBootstrap.connect(
                            this@DomainSetupActivity,
                            domain,
                            local,
                            addAccount,
                        )
                    }
                ) {
                    is SessionBootstrap.ConnectOutcome.NewDomain -> {
                        // Clearing the flag makes the new domain go through onboarding even if an
                        // earlier account had completed it.
                        prefs.setOnboardingDone(false)
                        startActivity(Intent(this@DomainSetupActivity, OnboardingActivity::class.java))
                    }
                    is SessionBootstrap.ConnectOutcome.NewEmail -> {
                        Toast.makeText(
                            this@DomainSetupActivity,
                            getString(R.string.aliases_created_use_composer_from, outcome.email),
                            Toast.LENGTH_LONG,
                        ).show()
                        startActivity(
                            Intent(this@DomainSetupActivity, InboxActivity::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                            ),
                        )
                    }
                }
                // Reached after either outcome, so this screen leaves the back stack once connect
                // succeeds.
                finish()
            } catch (e: Exception) {
                // On failure the form stays open with its values, and the message goes to both the
                // status line and a toast.
                btn.isEnabled = true
                val msg = humanError(e)
                status.text = msg
                Toast.makeText(this@DomainSetupActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The checks run in order, so a chain holding both a socket error and an SQLite error reads as
     * network. For IllegalArgument or IllegalState, the message "domain_already_registered" maps
     * to its string, a message containing "inválid" is shown verbatim, and any other message gets
     * the server error. Only storage failures are logged.
     */
    private fun humanError(e: Throwable): String = when {
        isNetworkFailure(e) -> getString(R.string.domain_err_network)
        isStorageFailure(e) -> {
            Log.e(TAG, "mailbox bootstrap failed", e)
            getString(R.string.domain_err_storage)
        }
        e is IllegalArgumentException || e is IllegalStateException -> {
            val msg = e.message.orEmpty()
            when {
                msg == "domain_already_registered" ->
                    getString(R.string.domain_already_registered)
                msg.contains("inválid", ignoreCase = true) -> msg
                else -> getString(R.string.domain_err_server)
            }
        }
        else -> getString(R.string.domain_err_generic)
    }

    /**
     * Só classifica como “sem rede” em IO/rede explícita. Falhas de banco ficam em [isStorageFailure].
     */
    private fun isNetworkFailure(e: Throwable): Boolean {
        // Each exception and then its causes are tested in turn until a match or the end of the
        // chain.
        var cur: Throwable? = e
        while (cur != null) {
            // Socket-level types match at once; a plain IOException matches here only on one of
            // the listed phrases.
            when (cur) {
                is UnknownHostException,
                is SocketTimeoutException,
                is ConnectException,
                is SocketException,
                -> return true
                is IOException -> {
                    val m = cur.message.orEmpty().lowercase()
                    if (m.contains("timeout") || m.contains("failed to connect") ||
                        m.contains("unable to resolve") || m.contains("connection reset") ||
                        m.contains("network is unreachable") ||
                        m.contains("no address associated") ||
                        m.contains("software caused connection abort") ||
                        m.contains("cleartext") || m.contains("ssl") || m.contains("handshake")
                    ) return true
                }
            }
            // Any IOException whose message lacks "http" also counts. IOException("HTTP 500") is
            // therefore not network and the walk moves to its cause, while "http timeout" already
            // matched on "timeout" above.
            val m = cur.message.orEmpty().lowercase()
            // IO sem menção a HTTP também conta como falha de rede.
            if (cur is IOException && !m.contains("http")) return true
            cur = cur.cause
        }
        return false
    }

    private fun isStorageFailure(e: Throwable): Boolean {
        var cur: Throwable? = e
        while (cur != null) {
            // A match on class name (SQLite, Room, SQLException, any case) or on a known database
            // message anywhere in the chain counts as storage.
            val cn = cur.javaClass.name
            val m = cur.message.orEmpty().lowercase()
            if (cn.contains("SQLite", ignoreCase = true) ||
                cn.contains("Room", ignoreCase = true) ||
                cn.contains("SQLException", ignoreCase = true)
            ) return true
            if (m.contains("sqlite") || m.contains("fts5") || m.contains("no such table") ||
                m.contains("database is locked") || m.contains("disk i/o error") ||
                m.contains("unable to open database")
            ) return true
            cur = cur.cause
        }
        return false
    }

    companion object {
        /**
         * Boolean extra read in onCreate; true opens the screen in add-account mode.
         */
        const val EXTRA_ADD_ACCOUNT = "mail.shipbox.app.EXTRA_ADD_ACCOUNT"
        private const val TAG = "DomainSetupActivity"
    }
}
