/*
 * Turns push events into output the user sees. New-mail events and cancelWake pass straight to
 * NotificationHelper, while outbox and draft outcomes become in-app toasts built from string
 * resources. Constructing a PushApp creates a NotificationHelper, which registers and prunes
 * channels at that moment.
 */
package mail.shipbox.app.notify

import android.content.Context
import mail.shipbox.app.R
import mail.shipbox.app.ShipBoxApp

/**
 * Presents push events: new mail as a system notification, outbox and Copilot
 * outcomes as in-app notices. Most notices are shown only while the app is in
 * the foreground.
 */
class PushApp(context: Context) {
    /**
     * Holding the application context keeps a long-lived PushApp from retaining an Activity.
     */
    private val appContext = context.applicationContext
    private val notifications = NotificationHelper(appContext)

    fun cancelWake() = notifications.cancelWake()

    fun newMail(messageId: String, recipientMailbox: String, from: String, subject: String?) =
        notifications.notifyNewMail(messageId, recipientMailbox, from, subject)

    fun sendSucceeded(messageId: String, subject: String?) {
        if (!ShipBoxApp.isInForeground()) return
        InAppNotice.toast(appContext, appContext.getString(R.string.outbox_sent_notice))
    }

    fun lateBounce(messageId: String, recipients: List<String>) {
        val shown = recipients.joinToString(", ")
        if (!ShipBoxApp.isInForeground()) return
        InAppNotice.toast(
            appContext,
            appContext.getString(R.string.outbox_bounce_notice, shown),
        )
    }

    fun copilotDraftReady(draftId: String, subject: String?) = Unit

    fun sendFailed(subject: String?, detail: String?) {
        if (!ShipBoxApp.isInForeground()) return
        // The text is the failure title alone, or "title. detail" when the detail is non-blank
        // after trimming.
        InAppNotice.toast(
            appContext,
            listOf(
                appContext.getString(R.string.notif_send_fail_title),
                detail?.trim()?.takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString(". "),
        )
    }

    fun outboxDeadLetter(subject: String?, detail: String?) {
        if (!ShipBoxApp.isInForeground()) return
        // A null or blank subject falls back to no_subject; the detail is trimmed and cut to its
        // first 80 characters, and is empty when null.
        InAppNotice.toast(
            appContext,
            appContext.getString(
                R.string.outbox_dead_letter_notice,
                subject?.takeIf { it.isNotBlank() } ?: appContext.getString(R.string.no_subject),
                detail?.trim()?.take(80).orEmpty(),
            ),
        )
    }

    fun automaticReplyQueued(subject: String?) = Unit

    fun copilotDraftFailed(subject: String?, detail: String?) {
        val detailText = detail?.trim().orEmpty()
        // Unlike the other notices, this one has no foreground check, so it is requested in any
        // app state.
        InAppNotice.toast(
            appContext,
            if (detailText.isBlank()) appContext.getString(R.string.ai_draft_fail_short)
            else appContext.getString(R.string.ai_draft_fail, detailText),
        )
    }
}
