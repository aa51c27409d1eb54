/*
 * Restores background work after the device boots or the app is replaced. Archive recovery and
 * scheduling always run first. Presence, outbox and push registration are restored only after
 * bootstrap has finished.
 */
package mail.shipbox.app.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import mail.shipbox.app.archive.ArchiveService
import mail.shipbox.app.archive.ArchiveWorker
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.notify.FcmRegistrar

/**
 * Restores background work after boot or an app update.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action, or any other broadcast action, ends here without doing any
        // work.
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        // Archive work recovers even when bootstrap has not been finished.
        ArchiveService.recover(context)
        ArchiveWorker.schedule(context)
        if (!PreferencesStore(context).isBootstrapped()) {
            return
        }
        MailPresenceService.recover(context)
        OutboxWorker.enqueue(context)
        FcmRegistrar.refreshAsync(context)
    }
}
