/*
 * Connects the device to the relay for a mail domain and keeps the session token usable. connect
 * and addEmail validate and normalize the user's input, call DeviceRegisterClient.register, write
 * the account or identity and its token through MailRepository, save a SessionConfig through
 * PreferencesStore, and then start or restart MailPresenceService. renewAccessToken and
 * submissionTokenForAccount choose between refresh and register depending on whether the stored
 * JWT is expired. They write the new token back to the repository and, for the active account, to
 * the preferences, which are the state that the connect and token methods share.
 */
package mail.shipbox.app.data

import android.content.Context
import android.util.Log

import mail.shipbox.app.net.DeviceRegisterClient
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.util.AccessToken

/**
 * Entrar com um domínio: cada domínio é uma conta local. Adicionar caixa no mesmo
 * domínio registra o dispositivo de novo com o mesmo relay user id.
 */
object SessionBootstrap {

    private const val TAG = "SessionBootstrap"
    private const val RELAY_MX_HOST = "mx.relayhost.example"
    private const val SMTP_PORT = 25

    /**
     * connect always returns NewDomain; addEmail returns NewEmail carrying the email of the
     * identity it created or reused.
     */
    sealed class ConnectOutcome {
        data class NewDomain(val config: SessionConfig) : ConnectOutcome()
        data class NewEmail(val config: SessionConfig, val email: String) : ConnectOutcome()
    }

    fun normalizeDomain(raw: String): String =
        raw.trim().lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .removePrefix("www.")
            .substringBefore('/')
            .substringBefore('?')
            .trim('.')

    /**
     * Expects an already normalized domain, because the pattern allows only lowercase letters.
     * Each label must begin and end with a letter or digit, with hyphens allowed only inside it.
     * The trailing "+" requires at least two labels, so "a.b" passes while "localhost", "-a.com"
     * and "a..com" fail.
     */
    fun isValidDomain(domain: String): Boolean {
        if (domain.length < 3 || !domain.contains('.')) return false
        if (domain.startsWith('.') || domain.endsWith('.')) return false
        if (domain.any { it.isWhitespace() }) return false
        return Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
            .matches(domain)
    }

    /**
     * Trims and lowercases on its own, so "  John.Doe " is accepted. The explicit ".." check
     * rejects "a..b", which the pattern alone would allow. The first and last characters must be
     * letters or digits, so "_a" and "a-" fail. The length is capped at 64.
     */
    fun isValidLocalPart(raw: String): Boolean {
        val s = raw.trim().lowercase()
        if (s.isEmpty() || s.length > 64) return false
        if (s.any { it.isWhitespace() }) return false
        if (s.startsWith('.') || s.endsWith('.')) return false
        if (s.contains("..")) return false
        return Regex("^[a-z0-9]([a-z0-9._-]*[a-z0-9])?$|^[a-z0-9]$").matches(s)
    }

    fun normalizeLocalPart(raw: String): String = raw.trim().lowercase()

    fun mailboxFor(domain: String, localPart: String): String =
        "${normalizeLocalPart(localPart)}@$domain"

    fun connect(
        context: Context,
        domainRaw: String,
        localPart: String,
        addAccount: Boolean = false,
    ): ConnectOutcome {
        val store = PreferencesStore(context)
        val current = store.load()
        val domain = normalizeDomain(domainRaw)
        // require throws IllegalArgumentException with this message, and both checks run before
        // any network call or write.
        require(isValidDomain(domain)) { "Domínio inválido" }
        val local = localPart.trim()
        require(isValidLocalPart(local)) { "Nome da caixa inválido" }
        val repo = openRepository(context)
        val primary = mailboxFor(domain, local)

        // When adding an account, the relay user id comes from the active account, or else from
        // the first stored account that has one. It is null when neither exists. Otherwise it is
        // the active account's relay user id, never the local account id.
        val relayUserId = if (addAccount) {
            current.accountId?.let { repo.getAccount(it)?.relayUserId }
                ?: repo.listAccounts().mapNotNull { it.relayUserId }.firstOrNull()
        } else {
            current.accountId?.let { repo.getAccount(it)?.relayUserId }
        }

        val register = DeviceRegisterClient(current.httpBase, accessToken = current.accessToken)
        // Rejects a second local account for the same domain before the device is registered, so
        // nothing is sent to the relay in that case.
        if (addAccount && repo.findAccountByDomain(domain) != null) {
            throw IllegalArgumentException("domain_already_registered")
        }
        val registered = register.register(
            domain = domain,
            primaryEmail = primary,
            deviceId = current.deviceId,
            relayUserId = relayUserId,
        )
        // The account is built from the mailbox and user id that the relay returned, not from the
        // locally built primary address. When adding an account, existingId is null so that a new
        // row is made instead of reusing the active one.
        val account = ensureLocalAccount(
            repo,
            registered.mailbox,
            current.deviceId,
            registered.userId,
            if (addAccount) null else current.accountId,
            registered.accessToken,
        )
        // Positional arguments, so each value lands in the field at that position in
        // SessionConfig's constructor. The saved session switches to the new account id.
        val config = current.copy(
            "https://app.relayhost.example",
            "wss://app.relayhost.example/v1/ws",
            "app.relayhost.example",
            443,
            RELAY_MX_HOST,
            SMTP_PORT,
            registered.mailbox,
            registered.accessToken,
            "",
            account.id,
        )
        // The config is saved before the verified flag and the presence service, so a failure
        // after this point leaves the new session in place.
        store.save(config)

        try {
            MailRepository(context).setRelayMailboxVerifiedByEmail(account.id, registered.mailbox, true)
        } catch (e: Exception) {
            // Best effort: the session is usable without this flag.
        }

        // When an account is added, a presence service may already be running for the previous
        // session, so it is restarted rather than started.
        if (addAccount) {
            MailPresenceService.restart(context)
        } else {
            MailPresenceService.start(context)
        }

        return ConnectOutcome.NewDomain(config)
    }

    fun addEmail(
        context: Context,
        domainRaw: String,
        localPart: String,
    ): ConnectOutcome.NewEmail {
        val store = PreferencesStore(context)
        val current = store.load()
        val domain = normalizeDomain(domainRaw)
        require(isValidDomain(domain)) { "Domínio inválido" }
        val local = localPart.trim()
        require(isValidLocalPart(local)) { "Nome da caixa inválido" }

        val repo = openRepository(context)
        // addEmail only extends a domain that already has a local account; otherwise it throws
        // "domain_not_registered".
        val account = repo.findAccountByDomain(domain)
            ?: throw IllegalArgumentException("domain_not_registered")
        val newMailbox = mailboxFor(domain, local)
        // Fallback order: this domain's own relay user id, then the active account's, then the
        // first stored account that has one. The result can still be null.
        val relayUserId = account.relayUserId
            ?: current.accountId?.let { repo.getAccount(it)?.relayUserId }
            ?: repo.listAccounts().mapNotNull { it.relayUserId }.firstOrNull()

        val register = DeviceRegisterClient(
            current.httpBase,
            accessToken = repo.getAccessToken(account.id) ?: current.accessToken,
        )
        val registered = register.register(
            domain = domain,
            primaryEmail = newMailbox,
            deviceId = current.deviceId,
            relayUserId = relayUserId,
        )

        // A "duplicate_email" failure is not fatal. The existing identity is looked up first
        // within this account and then in any account, and the original exception is rethrown only
        // if neither lookup finds it. Any other IllegalArgumentException propagates unchanged.
        val identity = try {
            repo.addIdentity(account.id, registered.mailbox)
        } catch (e: IllegalArgumentException) {
            if (e.message != "duplicate_email") throw e
            repo.findIdentityByEmail(account.id, registered.mailbox)
                ?: repo.findIdentityByEmailAny(registered.mailbox)
                ?: throw e
        }
        try {
            repo.storeAccessToken(account.id, registered.accessToken)
        } catch (e: Exception) {
            throw IllegalStateException("access_token_persistence_failed", e)
        }
        // The session mailbox becomes the account's default identity, falling back to its primary
        // email, so it is not necessarily the address just added.
        val active = repo.getDefaultIdentity(account.id)?.email ?: account.primaryEmail
        val config = current.copy(
            "https://app.relayhost.example",
            "wss://app.relayhost.example/v1/ws",
            "app.relayhost.example",
            443,
            RELAY_MX_HOST,
            SMTP_PORT,
            active,
            registered.accessToken,
            "",
            account.id,
        )
        store.save(config)

        try {
            repo.setRelayMailboxVerified(identity.id, true)
        } catch (e: Exception) {
            // Best effort: the session is usable without this flag.
        }
        MailPresenceService.restart(context)

        Log.i(TAG, "NewEmail ${identity.email} on domain ${account.domain}")
        return ConnectOutcome.NewEmail(config, identity.email)
    }

    /**
     * Renova o JWT da sessão ativa. Um token que ainda não precisa de renovação não é substituído.
     */
    fun renewAccessToken(context: Context): SessionConfig {
        val store = PreferencesStore(context)
        val current = store.load()
        // A missing token or a mailbox without "@" leaves nothing to renew, and the config is
        // returned unchanged.
        if (current.accessToken.isBlank() ||
            current.mailbox.isBlank() ||
            !current.mailbox.contains('@')
        ) {
            return current
        }
        if (!AccessToken.needsRefresh(current.accessToken)) return current

        // The domain and relay user id are rebuilt from the session itself. The user id is taken
        // from the token's sub claim without checking its signature.
        val domain = normalizeDomain(current.mailbox.substringAfter('@'))
        val primary = current.mailbox.trim().lowercase()
        val relayUserId = AccessToken.parseUnverified(current.accessToken).sub
        val deviceClient = DeviceRegisterClient(
            current.httpBase,
            accessToken = current.accessToken,
        )
        // An expired token cannot be refreshed, so the device is registered again; an unexpired
        // one is refreshed. recoverCatching catches a failure from either branch and makes one
        // register attempt. If that attempt also fails, the early return inside getOrElse keeps
        // the old config.
        val refreshed = runCatching {
            if (AccessToken.isExpired(current.accessToken)) {
                deviceClient.register(
                    domain = domain,
                    primaryEmail = primary,
                    deviceId = current.deviceId,
                    relayUserId = relayUserId,
                )
            } else {
                deviceClient.refresh(
                    domain = domain,
                    primaryEmail = primary,
                    deviceId = current.deviceId,
                    accessToken = current.accessToken,
                )
            }
        }.recoverCatching { refreshError ->
            Log.w(TAG, "token refresh failed; re-registering", refreshError)
            deviceClient.register(
                domain = domain,
                primaryEmail = primary,
                deviceId = current.deviceId,
                relayUserId = relayUserId,
            )
        }.getOrElse {
            Log.e(TAG, "token renew failed; keeping previous token", it)
            return current
        }

        val updated = current.copy(accessToken = refreshed.accessToken)
        // Preferences are written first. A failure to store the token in the repository is only
        // logged, so the two copies can diverge.
        store.save(updated)
        val accountId = current.accountId
        if (accountId != null) {
            try {
                MailRepository(context).storeAccessToken(accountId, refreshed.accessToken)
            } catch (e: Exception) {
                Log.w(TAG, "token persisted in prefs only", e)
            }
        }
        Log.i(TAG, "access token renewed for $primary")
        return updated
    }

    /**
     * Returns a token with the mail:submit scope for the account, refreshing or
     * re-registering when the stored one needs renewal or lacks that scope.
     * Returns null when no such token can be obtained.
     */
    fun submissionTokenForAccount(
        context: Context,
        repo: MailRepository,
        accountId: String,
    ): String? {
        val account = repo.getAccount(accountId) ?: return null
        val existing = repo.getAccessToken(accountId)
        val existingClaims = existing?.let { AccessToken.parseUnverified(it) }
        // existingClaims is non-null whenever existing is, so the "!!" cannot fail once the
        // left-hand condition holds.
        if (existing != null && !AccessToken.needsRefresh(existing) &&
            existingClaims!!.scopes.contains("mail:submit")
        ) {
            return existing
        }

        val store = PreferencesStore(context)
        val current = store.load()
        val currentClaims = current.accessToken
            .takeIf { it.isNotBlank() && !AccessToken.isExpired(it) }
            ?.let(AccessToken::parseUnverified)
        // Chooses the bearer token for the client. An unexpired stored token wins. Next comes the
        // session token, if it is unexpired and its sub matches the account's relay user id, or
        // the stored token's sub when the account has none. Otherwise a possibly expired token is
        // used. Example: if the stored token is expired, the session token is valid with sub "u1"
        // and relayUserId is "u1", then the session token is used.
        val baseToken = when {
            existing != null && !AccessToken.isExpired(existing) -> existing
            currentClaims != null &&
                currentClaims.sub == (account.relayUserId ?: existingClaims?.sub) -> current.accessToken
            else -> existing ?: current.accessToken
        }
        val client = DeviceRegisterClient(current.httpBase, accessToken = baseToken)
        val refreshed = runCatching {
            if (existing != null && !AccessToken.isExpired(existing)) {
                client.refresh(
                    domain = account.domain,
                    primaryEmail = account.primaryEmail,
                    deviceId = current.deviceId,
                    accessToken = existing,
                )
            } else {
                client.register(
                    domain = account.domain,
                    primaryEmail = account.primaryEmail,
                    deviceId = current.deviceId,
                    relayUserId = account.relayUserId ?: existingClaims?.sub,
                )
            }
        }.getOrElse {
            Log.w(TAG, "submission token unavailable for account $accountId", it)
            return null
        }
        // A renewed token without the mail:submit scope is neither stored nor returned.
        val claims = AccessToken.parseUnverified(refreshed.accessToken)
        if (!claims.scopes.contains("mail:submit")) {
            Log.w(TAG, "submission token lacks mail:submit for account $accountId")
            return null
        }
        // An exception from storeAccessToken here is not caught and reaches the caller. The
        // preferences are updated only when this account is the active session.
        repo.storeAccessToken(accountId, refreshed.accessToken)
        if (current.accountId == accountId) {
            store.save(current.copy(accessToken = refreshed.accessToken))
        }
        return refreshed.accessToken
    }

    private fun openRepository(context: Context): MailRepository {
        val repo = MailRepository(context)
        // The returned database is discarded; the call is made only so that the database is opened
        // before the repository is used.
        AppDatabase.get(context).writableDatabase
        return repo
    }

    private fun ensureLocalAccount(
        repo: MailRepository,
        mailbox: String,
        deviceId: String,
        relayUserId: String,
        existingId: String?,
        accessToken: String,
    ): Account {
        // Wrapping each step in its own IllegalStateException message lets callers tell a failure
        // to create the row from a failure to store the token. The row must come first, because
        // the token is keyed by account.id.
        val account = try {
            repo.ensureAccount(mailbox, deviceId, relayUserId, existingId)
        } catch (e: Exception) {
            throw IllegalStateException("account_row_bootstrap_failed", e)
        }
        try {
            repo.storeAccessToken(account.id, accessToken)
        } catch (e: Exception) {
            throw IllegalStateException("access_token_persistence_failed", e)
        }
        return account
    }
}
