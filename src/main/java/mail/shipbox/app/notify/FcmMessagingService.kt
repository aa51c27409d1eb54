/*
 * Receives Firebase data messages and routes them: a device that is neither bootstrapped nor
 * linked to an archive profile ignores them all, an archive-connect signal starts ArchiveService,
 * and a valid new-mail signal goes to handleWake. handleWake holds a partial wake lock, starts
 * MailPresenceService for the wake id and, only if that start succeeded, asks FcmRegistrar to
 * acknowledge the wake. Token refreshes go straight to FcmRegistrar, which stores and uploads
 * them. handleDomainReady is a separate entry point that records a live DNS state for the stored
 * account.
 */
package mail.shipbox.app.notify

import android.content.Context
import android.os.PowerManager
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import mail.shipbox.app.archive.ArchiveProfiles
import mail.shipbox.app.archive.ArchiveService
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.net.MailPresenceService

/**
 * FCM entry: data message → [handleWake]; token refresh → [FcmRegistrar].
 */
class FcmMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.i(TAG, "FCM token refreshed (len=${token.length})")
        FcmRegistrar.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing or blank action falls back to type, so action="" with type="wake" gives
        // "wake"; this value feeds the log line, while the validators below read the raw map
        // themselves.
        val actionRaw = (data["type"]?.trim().orEmpty())
        val action = (data["action"]?.trim().orEmpty()).ifBlank { actionRaw }
        val reason = (data["reason"]?.trim().orEmpty())
        val wakeId = (data["wake_id"]?.trim().orEmpty())
        val context: Context = this
        val prefs = PreferencesStore(context)
        val deviceId = prefs.load().deviceId
        Log.i(
            TAG,
            "FCM recv device_id=$deviceId wake_id=${wakeId.ifBlank { "-" }} action=$action reason=$reason from=${message.from} notif=${message.notification != null}",
        )
        // Either a completed bootstrap or a linked archive profile is enough to proceed; with
        // neither, no signal is handled.
        if (!prefs.isBootstrapped() && !ArchiveProfiles(context).hasLinkedProfile()) {
            Log.w(TAG, "wake ignored: not bootstrapped device_id=$deviceId wake_id=${wakeId.ifBlank { "-" }}")
            return
        }
        // Archive-connect is checked first and returns early; if Android refuses the start, that
        // is logged and not retried.
        if (data.isArchiveConnectSignal()) {
            runCatching {
                ArchiveService.start(applicationContext, false)
            }.onFailure { e ->
                Log.w(TAG, "Archive connection deferred by Android", e)
            }
            return
        }
        if (!data.isNewMailSignal()) {
            Log.d(TAG, "Ignoring non-mail signal")
            return
        }
        handleWake(applicationContext, deviceId, wakeId, reason, "onMessageReceived")
    }

    companion object {
        private const val TAG = "FcmMessagingService"
        /**
         * Timeout for the new-mail wake lock, which lapses on its own after 30 seconds.
         */
        private const val WAKE_LOCK_MS = 30_000L

        /**
         * Handles domain_ready: logs it and marks the account's DNS state live locally.
         */
        fun handleDomainReady(
            context: Context,
            domain: String,
            source: String,
        ) {
            val app = context.applicationContext
            Log.i(
                TAG,
                "domain_ready source=$source domain=${domain.ifBlank { "-" }}",
            )
            val prefs = PreferencesStore(app)
            val accountId = prefs.load().accountId
            // Without a stored account id nothing is written; a repository failure is logged and
            // swallowed.
            if (accountId != null) {
                try {
                    MailRepository(app).updateDnsState(accountId, "live")
                } catch (e: Exception) {
                    Log.w(TAG, "domain_ready local dns update failed", e)
                }
            }
        }

        fun handleWake(
            context: Context,
            deviceId: String,
            wakeId: String,
            reason: String,
            source: String,
        ) {
            // Only new-mail wakes carrying a wake id start a download.
            if (reason != "new_mail" || wakeId.isBlank()) return
            val app = context.applicationContext
            val power = app.getSystemService(PowerManager::class.java)
            val wakeLock = power?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "shipbox:new-mail",
            )
            // Wake-lock setup failures are ignored so that the download start below is still
            // attempted.
            runCatching {
                wakeLock?.setReferenceCounted(false)
                wakeLock?.acquire(WAKE_LOCK_MS)
            }
            val receipt = runCatching {
                MailPresenceService.startFromWake(app, wakeId)
                Unit
            }
            receipt.onFailure { e ->
                Log.w(TAG, "New-mail receipt deferred by Android", e)
            }
            // The ack is sent only when the start call returned without throwing, so a refused
            // start leaves the wake unacknowledged.
            if (receipt.isSuccess) {
                FcmRegistrar.ackWakeHandled(app, wakeId)
            }
        }
    }
}
