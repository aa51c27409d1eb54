package mail.shipbox.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mail.shipbox.app.BuildConfig
import mail.shipbox.app.R
import mail.shipbox.app.archive.ArchivePairingDialog
import mail.shipbox.app.data.Account
import mail.shipbox.app.data.AgentPolicy
import mail.shipbox.app.data.IdentityBrain
import mail.shipbox.app.data.IdentityRow
import mail.shipbox.app.data.LlmProviderConfig
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.MailboxHealth
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.data.SessionBootstrap
import mail.shipbox.app.databinding.ActivitySettingsBinding
import mail.shipbox.app.databinding.SheetActionListBinding
import mail.shipbox.app.databinding.SheetAliasesBinding
import mail.shipbox.app.databinding.SheetPickDomainBinding
import mail.shipbox.app.databinding.SheetTextFieldBinding
import mail.shipbox.app.net.DeviceRegisterClient
import mail.shipbox.app.net.DnsApiClient
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.net.PresenceSnapshot
import mail.shipbox.app.util.Ids

/**
 * Domains, addresses and aliases, the connection to the relay, storage, theme, subscription and
 * the copilot of the active address. The heavier actions live beside it as extension functions
 * (TryRegister*, ReplaceEmail, FinishRemoveEmail, ClearRemovedMailbox, TestLlmConnection).
 */
class SettingsActivity : AppCompatActivity() {

    internal lateinit var prefs: PreferencesStore
    internal lateinit var repo: MailRepository
    private lateinit var binding: ActivitySettingsBinding

    private val presenceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            bindConnection()
            bindDomainsAndEmails()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SafeArea.apply(this)
        prefs = PreferencesStore(this)
        repo = MailRepository(this)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnNewDomain.setOnClickListener {
            startActivity(
                Intent(this, DomainSetupActivity::class.java)
                    .putExtra(DomainSetupActivity.EXTRA_ADD_ACCOUNT, true),
            )
        }
        binding.btnNewEmail.setOnClickListener { promptNewEmail() }
        binding.rowAliases.setOnClickListener { openAliases() }
        binding.btnToggleNode.setOnClickListener { toggleNode() }
        binding.btnControlledArchive.setOnClickListener { ArchivePairingDialog.show(this) }
        binding.rowSubscriptions.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        // The switches show the stored values before their listeners are attached, so binding
        // them writes nothing.
        binding.switchPurge.isChecked = prefs.purgeAuto()
        binding.switchPurge.setOnCheckedChangeListener { _, on -> prefs.setPurgeAuto(on) }
        binding.switchTheme.isChecked = ThemeHelper.isDarkMode(prefs)
        // AppCompat recreates the screen in the new theme.
        binding.switchTheme.setOnCheckedChangeListener { _, _ -> ThemeHelper.toggle(prefs) }
        binding.btnTestLlm.setOnClickListener { testAi() }
        binding.btnSaveAi.setOnClickListener { saveAi() }
        binding.settingsVersion.text = "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME}"
        binding.settingsFooter.text = getString(R.string.settings_footer)
        bindAi()

        // The inbox's account switcher opens this screen to add an address.
        if (intent.getBooleanExtra(EXTRA_FOCUS_NEW_EMAIL, false)) {
            binding.settingsScroll.post {
                binding.settingsScroll.smoothScrollTo(0, binding.emailsSection.top)
            }
            promptNewEmail()
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction(PresenceSnapshot.ACTION_PRESENCE)
            addAction(PresenceSnapshot.ACTION_DNS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(presenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(presenceReceiver, filter)
        }
        // Domains, addresses and storage may have changed in DNS setup or domain setup.
        bindDomainsAndEmails()
        bindConnection()
        bindStorage()
    }

    override fun onStop() {
        try {
            unregisterReceiver(presenceReceiver)
        } catch (_: Exception) {
        }
        super.onStop()
    }

    internal fun bindDomainsAndEmails() {
        val config = prefs.load()
        binding.settingsEmail.text = config.mailbox

        val accounts = repo.listAccountsByDistinctDomain()
        binding.domainsList.removeAllViews()
        binding.domainsEmpty.visibility = if (accounts.isEmpty()) View.VISIBLE else View.GONE
        accounts.forEach { account ->
            binding.domainsList.addView(
                row("${account.domain} · ${domainStateLabel(account.dnsState)}") { showDomainActions(account) },
            )
        }

        val emails = repo.listDistinctEmails().map { it.second }
        val reconnecting = PresenceSnapshot.isReconnecting()
        binding.emailsList.removeAllViews()
        binding.emailsEmpty.visibility = if (emails.isEmpty()) View.VISIBLE else View.GONE
        emails.forEach { identity ->
            val health = MailboxHealth.computeFor(
                this,
                repo,
                identity,
                MailPresenceService.presenceBound(this, identity.accountId),
                reconnecting,
            )
            val badge = if (identity.isDefault) " · ${getString(R.string.settings_email_default_badge)}" else ""
            binding.emailsList.addView(
                row("${identity.email}$badge\n${MailboxHealth.labelPt(health.level)}") {
                    showEmailActions(identity)
                },
            )
        }
        val aliases = config.accountId?.let { repo.countIdentities(it) } ?: 0
        binding.aliasesLabel.text = getString(R.string.settings_aliases_count, aliases)
    }

    private fun domainStateLabel(state: String): String = getString(
        when (state.lowercase()) {
            "live" -> R.string.settings_domain_status_live
            "verified" -> R.string.settings_domain_status_verified
            "partial" -> R.string.settings_domain_status_partial
            else -> R.string.settings_domain_status_pending
        },
    )

    private fun showDomainActions(account: Account) {
        showActions(
            account.domain,
            listOf(
                Action(getString(R.string.settings_domain_view_dns)) {
                    startActivity(
                        Intent(this, OnboardingActivity::class.java)
                            .putExtra(OnboardingActivity.EXTRA_FROM_SETTINGS, true),
                    )
                },
                Action(getString(R.string.settings_domain_revalidate)) { revalidateDomain(account) },
                Action(getString(R.string.settings_domain_remove), destructive = true) {
                    confirmRemoveDomain(account)
                },
            ),
        )
    }

    private fun revalidateDomain(account: Account) {
        val config = prefs.load()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    DnsApiClient(config.httpBase).check(
                        account.domain,
                        account.relayUserId ?: account.id,
                        repo.getDefaultIdentity(account.id)?.email,
                        config.adminToken.takeIf { it.isNotBlank() },
                        true,
                    )
                }
            }
            val check = result.getOrElse {
                Toast.makeText(this@SettingsActivity, R.string.dns_check_error_network, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The same reading of the answer as the inbox's recheck.
            if (check.state == "live" || check.state == "verified" || check.allGreen) {
                repo.updateDnsState(account.id, "live")
                PresenceSnapshot.publishDns(this@SettingsActivity, account.id, "live")
            } else if (check.state == "partial" || check.state == "pending") {
                repo.updateDnsState(account.id, check.state)
            }
            val state = repo.getAccount(account.id)?.dnsState ?: account.dnsState
            Toast.makeText(this@SettingsActivity, domainStateLabel(state), Toast.LENGTH_SHORT).show()
            bindDomainsAndEmails()
        }
    }

    private fun confirmRemoveDomain(account: Account) {
        showTextSheet(
            title = getString(R.string.settings_domain_remove_title),
            message = getString(R.string.settings_domain_remove_message, account.domain),
            hint = getString(R.string.settings_remove_confirmation_hint),
            initial = "",
            primary = getString(R.string.settings_domain_remove_confirm),
        ) { typed ->
            // The domain is typed out, so one mistaken tap cannot remove it.
            if (!typed.equals(account.domain, ignoreCase = true)) {
                return@showTextSheet getString(R.string.settings_remove_confirmation_error)
            }
            removeDomain(account)
            null
        }
    }

    private fun removeDomain(account: Account) {
        // Read before the account goes, since both are found through its identities.
        val secretRefs = repo.listLlmSecretRefs(account.id)
        val identityIds = repo.listIdentityIds(account.id)
        lifecycleScope.launch {
            try {
                // The dashboard retires the domain first; a refusal keeps it on the device.
                withContext(Dispatchers.IO) {
                    clearRemovedMailbox(account, account.id, secretRefs, identityIds)
                }
                repo.deleteAccount(account.id)
            } catch (e: Exception) {
                Toast.makeText(
                    this@SettingsActivity,
                    e.message ?: getString(R.string.settings_domain_remove_failed),
                    Toast.LENGTH_LONG,
                ).show()
                return@launch
            }
            Toast.makeText(this@SettingsActivity, R.string.settings_domain_removed, Toast.LENGTH_SHORT).show()
            if (prefs.load().accountId == account.id && !leaveRemovedAccount()) return@launch
            MailPresenceService.restart(this@SettingsActivity)
            bindDomainsAndEmails()
            bindStorage()
            bindAi()
        }
    }

    /**
     * The removed domain held the active session: it moves to another domain. With none left the
     * session is cleared and the inbox sends the device on to domain setup; returns false then.
     */
    private fun leaveRemovedAccount(): Boolean {
        val next = repo.listAccounts().firstOrNull()
        val token = next?.let { repo.getAccessToken(it.id) }
        if (next != null && !token.isNullOrBlank()) {
            prefs.setActiveSession(repo.getDefaultIdentity(next.id)?.email ?: next.primaryEmail, token, next.id)
            return true
        }
        prefs.save(prefs.load().copy(mailbox = "", accessToken = "", accountId = null))
        MailPresenceService.stop(this)
        startActivity(
            Intent(this, InboxActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
        return false
    }

    private fun showEmailActions(identity: IdentityRow) {
        val actions = buildList {
            if (!identity.isDefault) {
                add(Action(getString(R.string.aliases_set_default)) { setDefaultEmail(identity) })
            }
            add(Action(getString(R.string.settings_email_edit_name)) { editEmailName(identity) })
            add(Action(getString(R.string.settings_email_replace)) { showReplaceEmailDialog(identity) })
            add(Action(getString(R.string.settings_email_remove), destructive = true) { confirmRemoveEmail(identity) })
        }
        showActions(getString(R.string.settings_email_actions_title, identity.email), actions)
    }

    private fun setDefaultEmail(identity: IdentityRow) {
        repo.setDefaultIdentity(identity.accountId, identity.id)
        Toast.makeText(this, R.string.aliases_default_updated, Toast.LENGTH_SHORT).show()
        bindDomainsAndEmails()
    }

    private fun editEmailName(identity: IdentityRow) {
        showTextSheet(
            title = getString(R.string.settings_email_edit_name),
            message = identity.email,
            hint = getString(R.string.settings_email_name_hint),
            initial = identity.displayName.orEmpty(),
            primary = getString(R.string.btn_save_settings),
        ) { name ->
            if (name.isBlank()) return@showTextSheet getString(R.string.settings_email_name_hint)
            repo.updateIdentityDisplayName(identity.id, name)
            Toast.makeText(this, R.string.settings_email_name_updated, Toast.LENGTH_SHORT).show()
            bindDomainsAndEmails()
            null
        }
    }

    internal fun showReplaceEmailDialog(identity: IdentityRow) {
        showTextSheet(
            title = getString(R.string.settings_email_replace),
            message = identity.email,
            hint = getString(R.string.aliases_hint),
            initial = identity.email,
            primary = getString(R.string.settings_email_replace),
        ) { email ->
            if (!email.contains("@")) return@showTextSheet getString(R.string.aliases_error_invalid)
            lifecycleScope.launch { replaceEmail(email, identity) }
            null
        }
    }

    private fun confirmRemoveEmail(identity: IdentityRow) {
        // An account keeps at least one address; its domain is removed instead.
        if (repo.countIdentities(identity.accountId) <= 1) {
            Toast.makeText(this, R.string.settings_email_remove_last, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_email_remove_title)
            .setMessage(getString(R.string.settings_email_remove_message, identity.email))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.settings_email_remove) { _, _ ->
                lifecycleScope.launch { finishRemoveEmail(identity) }
            }
            .show()
    }

    private fun promptNewEmail() {
        val accounts = repo.listAccountsByDistinctDomain()
        if (accounts.isEmpty()) {
            Toast.makeText(this, R.string.aliases_error_need_account, Toast.LENGTH_SHORT).show()
            return
        }
        if (accounts.size == 1) {
            promptNewEmail(accounts.first())
            return
        }
        // With several domains, the address's domain is picked first.
        val sheet = BottomSheetDialog(this)
        val content = SheetPickDomainBinding.inflate(layoutInflater)
        sheet.setContentView(content.root)
        content.sheetTitle.text = getString(R.string.settings_domain_label)
        accounts.forEach { account ->
            content.domainsList.addView(
                row(account.domain) {
                    sheet.dismiss()
                    promptNewEmail(account)
                },
            )
        }
        sheet.show()
    }

    private fun promptNewEmail(account: Account) {
        showTextSheet(
            title = getString(R.string.aliases_create_title),
            message = getString(R.string.aliases_create_message, account.domain),
            hint = getString(R.string.aliases_hint),
            initial = "",
            primary = getString(R.string.aliases_create),
        ) { local ->
            if (!SessionBootstrap.isValidLocalPart(local)) return@showTextSheet getString(R.string.aliases_invalid)
            createEmail(account, SessionBootstrap.mailboxFor(account.domain, local))
            null
        }
    }

    private fun createEmail(account: Account, email: String) {
        lifecycleScope.launch {
            // The relay registers the address first; one it refuses is never stored.
            val registered = withContext(Dispatchers.IO) { tryRegisterAliasOnRelay(account.id, email) }
            if (!registered) {
                showAliasRegisterFailed(email) { createEmail(account, email) }
                return@launch
            }
            try {
                val identity = repo.addIdentity(account.id, email)
                repo.setRelayMailboxVerified(identity.id, true)
                Toast.makeText(
                    this@SettingsActivity,
                    getString(R.string.aliases_created_online, identity.email),
                    Toast.LENGTH_LONG,
                ).show()
                MailPresenceService.restart(this@SettingsActivity)
                bindDomainsAndEmails()
            } catch (e: IllegalArgumentException) {
                val msg = when (e.message) {
                    "invalid_email", "domain_mismatch" -> R.string.aliases_error_invalid
                    "duplicate_email" -> R.string.aliases_error_duplicate
                    else -> R.string.aliases_error_generic
                }
                Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The relay step of SessionBootstrap.addEmail: registers [email] for this device under the
     * account's relay user. Blocking; throws when the relay refuses.
     */
    internal fun registerAliasOnRelay(accountId: String, email: String) {
        val account = repo.getAccount(accountId) ?: throw IllegalArgumentException("account_not_found")
        val current = prefs.load()
        val relayUserId = account.relayUserId
            ?: current.accountId?.let { repo.getAccount(it)?.relayUserId }
            ?: repo.listAccounts().mapNotNull { it.relayUserId }.firstOrNull()
        val registered = DeviceRegisterClient(
            current.httpBase,
            accessToken = repo.getAccessToken(accountId) ?: current.accessToken,
        ).register(
            domain = account.domain,
            primaryEmail = email,
            deviceId = current.deviceId,
            relayUserId = relayUserId,
        )
        repo.storeAccessToken(accountId, registered.accessToken)
    }

    internal fun showAliasRegisterFailed(email: String, onRetry: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(R.string.aliases_register_failed_title)
            .setMessage(getString(R.string.aliases_register_failed_message, email))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.aliases_register_retry) { _, _ -> onRetry() }
            .show()
    }

    private fun openAliases() {
        val accountId = prefs.load().accountId
        val account = accountId?.let { repo.getAccount(it) }
        if (account == null) {
            Toast.makeText(this, R.string.aliases_error_need_account, Toast.LENGTH_SHORT).show()
            return
        }
        val sheet = BottomSheetDialog(this)
        val content = SheetAliasesBinding.inflate(layoutInflater)
        sheet.setContentView(content.root)
        val identities = repo.listIdentities(account.id)
        content.aliasesCount.text = getString(R.string.aliases_count_label, identities.size)
        identities.forEach { identity ->
            val badge = if (identity.isDefault) " · ${getString(R.string.aliases_default_badge)}" else ""
            content.aliasesList.addView(
                row(identity.email + badge) {
                    sheet.dismiss()
                    if (!identity.isDefault) setDefaultEmail(identity)
                },
            )
        }
        content.btnCreateAlias.setOnClickListener {
            sheet.dismiss()
            promptNewEmail(account)
        }
        sheet.show()
    }

    private fun bindConnection() {
        val bound = MailPresenceService.presenceBound(this, prefs.load().accountId)
        val reconnecting = !bound && PresenceSnapshot.isReconnecting()
        binding.nodeDot.setBackgroundResource(
            when {
                bound -> R.drawable.bg_dot_online
                reconnecting -> R.drawable.bg_dot_warn
                else -> R.drawable.bg_dot_offline
            },
        )
        binding.nodeStatusText.setText(
            when {
                bound -> R.string.settings_node_online
                reconnecting -> R.string.settings_node_reconnecting
                else -> R.string.settings_node_offline
            },
        )
        binding.btnToggleNode.setText(
            if (bound || reconnecting) R.string.btn_node_go_offline else R.string.btn_node_go_online,
        )
    }

    private fun toggleNode() {
        // The new state arrives as a presence broadcast, which rebinds the row.
        val online = MailPresenceService.presenceBound(this, prefs.load().accountId) ||
            PresenceSnapshot.isReconnecting()
        if (online) MailPresenceService.stop(this) else MailPresenceService.start(this)
    }

    private fun bindStorage() {
        val identity = activeIdentity() ?: return
        val usage = repo.storageEstimate(identity.accountId, identity.id)
        // As in the inbox, any use shows at least 1 %.
        binding.storageProgress.progress = maxOf(usage.percentOfCap, if (usage.usedBytes > 0) 1 else 0)
        binding.storageUsed.text = getString(R.string.storage_used, usage.usedMb)
    }

    /** The address the session shows, else its account's default, as the inbox resolves it. */
    private fun activeIdentity(): IdentityRow? {
        val config = prefs.load()
        val accountId = config.accountId ?: return null
        return repo.listIdentities(accountId).firstOrNull { it.email.equals(config.mailbox, ignoreCase = true) }
            ?: repo.getDefaultIdentity(accountId)
    }

    private fun bindAi() {
        val identity = activeIdentity()
        binding.aiIdentityLabel.text =
            getString(R.string.settings_ai_identity_label, identity?.email ?: prefs.load().mailbox)
        if (identity == null) return
        val policy = repo.getAgentPolicy(identity.id)
        val provider = policy?.providerConfigId?.let { repo.getLlmProvider(it) }
            ?: repo.listLlmProviders(identity.id).firstOrNull()
        val brain = repo.getIdentityBrain(identity.id)
        binding.switchAiCopilot.isChecked = policy?.allowsCopilot() == true
        binding.aiModeGroup.check(if (policy?.mode == "auto") R.id.aiModeAuto else R.id.aiModeDraft)
        binding.inputLlmBaseUrl.setText(provider?.baseUrl.orEmpty())
        binding.inputLlmModel.setText(provider?.model.orEmpty())
        // The key lives in the secret store under the provider's secretRef.
        binding.inputLlmApiKey.setText(provider?.secretRef?.let { prefs.getLlmSecret(it) }.orEmpty())
        binding.inputBrainTone.setText(brain?.tone.orEmpty())
        binding.inputBrainLanguage.setText(brain?.language ?: "pt-BR")
        binding.inputBrainNeverDo.setText(brain?.neverDo.orEmpty())
        binding.inputBrainSignature.setText(brain?.signature ?: identity.signatureText.orEmpty())
    }

    /** The provider URL must be HTTPS: the key travels with every request. */
    private fun httpsBaseUrl(): String? {
        val baseUrl = text(binding.inputLlmBaseUrl)
        if (!baseUrl.startsWith("https://", ignoreCase = true)) {
            binding.aiProviderBaseLayout.error = getString(R.string.settings_ai_need_https)
            return null
        }
        binding.aiProviderBaseLayout.error = null
        return baseUrl
    }

    private fun testAi() {
        val model = text(binding.inputLlmModel)
        val key = text(binding.inputLlmApiKey)
        if (model.isBlank() || key.isBlank()) {
            Toast.makeText(this, R.string.settings_ai_need_provider, Toast.LENGTH_SHORT).show()
            return
        }
        val baseUrl = httpsBaseUrl() ?: return
        // testLlmConnection enables the button again on either outcome.
        binding.btnTestLlm.isEnabled = false
        lifecycleScope.launch { testLlmConnection(binding.btnTestLlm, baseUrl, key, model) }
    }

    private fun saveAi() {
        val identity = activeIdentity() ?: run {
            Toast.makeText(this, R.string.settings_ai_need_account, Toast.LENGTH_SHORT).show()
            return
        }
        val enabled = binding.switchAiCopilot.isChecked
        val mode = when {
            !enabled -> "off"
            binding.aiModeGroup.checkedButtonId == R.id.aiModeAuto -> "auto"
            else -> "draft"
        }
        val model = text(binding.inputLlmModel)
        val enteredKey = text(binding.inputLlmApiKey)
        val existingPolicy = repo.getAgentPolicy(identity.id)
        val existingProvider = existingPolicy?.providerConfigId?.let { repo.getLlmProvider(it) }
        // A blank key field keeps the stored key of the current provider.
        val apiKey = enteredKey.ifBlank { existingProvider?.secretRef?.let { prefs.getLlmSecret(it) }.orEmpty() }
        val hasProvider = text(binding.inputLlmBaseUrl).isNotBlank() && model.isNotBlank() && apiKey.isNotBlank()
        if (enabled && !hasProvider) {
            Toast.makeText(this, R.string.settings_ai_need_provider, Toast.LENGTH_SHORT).show()
            return
        }
        // Turning the copilot off with an incomplete form keeps the previous provider reference.
        val provider = if (hasProvider) {
            val baseUrl = httpsBaseUrl() ?: return
            val id = existingProvider?.id ?: Ids.llmProvider()
            LlmProviderConfig(
                id,
                identity.id,
                identity.accountId,
                existingProvider?.kind ?: "openai_compatible",
                existingProvider?.displayName ?: "Provedor",
                baseUrl,
                model,
                existingProvider?.secretRef ?: "llm_key_$id",
            )
        } else {
            null
        }
        val brain = repo.getIdentityBrain(identity.id)
        try {
            if (provider != null && enteredKey.isNotBlank()) prefs.putLlmSecret(provider.secretRef, enteredKey)
            repo.saveCopilotConfiguration(
                provider,
                IdentityBrain(
                    identity.id,
                    tone = text(binding.inputBrainTone).ifBlank { null },
                    language = text(binding.inputBrainLanguage).ifBlank { "pt-BR" },
                    neverDo = text(binding.inputBrainNeverDo).ifBlank { null },
                    signature = text(binding.inputBrainSignature).ifBlank { null },
                    personalizationMarkdown = brain?.personalizationMarkdown,
                    personalizationIncluded = brain?.personalizationIncluded ?: false,
                ),
                AgentPolicy(
                    identity.id,
                    enabled,
                    mode,
                    provider?.kind ?: existingPolicy?.providerKind,
                    provider?.id ?: existingPolicy?.providerConfigId,
                    // Auto mode sends without a preview, as the Copilot screen saves it.
                    requirePayloadPreview = if (mode == "auto") false else existingPolicy?.requirePayloadPreview ?: false,
                    promptTemplateVersion = existingPolicy?.promptTemplateVersion ?: "shipbox-copilot-v1",
                    maxThreadChars = existingPolicy?.maxThreadChars,
                    maxFtsSnippets = existingPolicy?.maxFtsSnippets,
                    maxSnippetChars = existingPolicy?.maxSnippetChars,
                ),
            )
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: getString(R.string.copilot_save_failed), Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(
            this,
            if (mode == "auto") R.string.settings_ai_saved_auto else R.string.settings_ai_saved,
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun text(field: TextInputEditText): String = field.text?.toString()?.trim().orEmpty()

    private data class Action(val label: String, val destructive: Boolean = false, val run: () -> Unit)

    private fun showActions(title: String, actions: List<Action>) {
        val sheet = BottomSheetDialog(this)
        val content = SheetActionListBinding.inflate(layoutInflater)
        sheet.setContentView(content.root)
        content.sheetTitle.text = title
        actions.forEach { action ->
            content.actionsList.addView(
                row(action.label, if (action.destructive) R.color.coffee_danger else R.color.coffee_text) {
                    sheet.dismiss()
                    action.run()
                },
            )
        }
        sheet.show()
    }

    /**
     * One text field in a sheet. [onPrimary] gets the trimmed text and returns an error to show
     * under the field, or null to close the sheet.
     */
    private fun showTextSheet(
        title: String,
        message: String,
        hint: String,
        initial: String,
        primary: String,
        onPrimary: (String) -> String?,
    ) {
        val sheet = BottomSheetDialog(this)
        val content = SheetTextFieldBinding.inflate(layoutInflater)
        sheet.setContentView(content.root)
        content.sheetTitle.text = title
        content.sheetMessage.text = message
        content.sheetInputLayout.hint = hint
        content.sheetInput.setText(initial)
        content.btnPrimary.text = primary
        content.btnCancel.setOnClickListener { sheet.dismiss() }
        content.btnPrimary.setOnClickListener {
            val error = onPrimary(content.sheetInput.text?.toString()?.trim().orEmpty())
            content.sheetInputLayout.error = error
            if (error == null) sheet.dismiss()
        }
        sheet.show()
    }

    private fun row(text: String, colorRes: Int = R.color.coffee_text, onClick: () -> Unit): TextView =
        TextView(this).apply {
            this.text = text
            setTextColor(getColor(colorRes))
            textSize = 14f
            setPadding(dp(8), dp(13), dp(8), dp(13))
            setOnClickListener { onClick() }
        }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_FOCUS_NEW_EMAIL = "mail.shipbox.app.EXTRA_FOCUS_NEW_EMAIL"
    }
}
