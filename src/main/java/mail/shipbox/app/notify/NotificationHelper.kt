/*
 * Manages the app's notification channels and notifications. Constructing the helper registers the
 * high-importance mail channel and deletes a fixed list of retired channel ids, so the channel
 * exists before any post. notifyNewMail decodes the sender and subject, builds the title and body
 * through newMailNotificationContent, and posts under an id derived from the message id, with a
 * tap that opens the reader. The cancel methods remove notifications by fixed id, tag or channel,
 * and catch and log every exception.
 */
package mail.shipbox.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import mail.shipbox.app.R
import mail.shipbox.app.ui.ReaderActivity
import mail.shipbox.app.util.MimeParse

/** Creates the mail notification channel and posts or cancels the app's notifications. */
class NotificationHelper(private val context: Context) {
    init {
        ensureChannels()
    }

    /** Create the mail channel and prune all known obsolete channels. */
    private fun ensureChannels() {
        // If the service is unavailable, the method returns before creating or deleting any
        // channel.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // Channel v2: new mail notifications, platform-default sound.
        val mail = NotificationChannel(
            CHANNEL_MAIL,
            context.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notif_channel_desc)
            enableVibration(true)
            setShowBadge(true)
            setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        // Creating a channel that already exists only updates its name and description; importance
        // and sound keep their first or user-chosen values, so repeating this on every
        // construction leaves user settings alone.
        nm.createNotificationChannel(mail)

        // Channels no longer in use.
        val staleChannels = listOf(
            CHANNEL_PRESENCE,
            CHANNEL_CONNECTION,
            CHANNEL_WAKE,
            "shipbox_wake",
            "shipbox.controlled.archive",
        )
        // None of these ids equals CHANNEL_MAIL, so the channel just created is never removed.
        for (staleChannel in staleChannels) {
            nm.deleteNotificationChannel(staleChannel)
        }
    }

    /**
     * Post a new-mail notification:
     *   title: "<recipient mailbox>"  body: "<sender> · <subject>"
     * Tapping opens ReaderActivity.
     */
    fun notifyNewMail(messageId: String, recipientMailbox: String, from: String, subject: String?) {
        val compat = NotificationManagerCompat.from(context)
        // When the user has blocked the app's notifications, it logs the message id and returns
        // before building anything.
        if (!compat.areNotificationsEnabled()) {
            Log.w(TAG, "notifyNewMail skipped: notifications disabled message_id=$messageId")
            return
        }
        // NEW_TASK is needed because the context may be an application context rather than an
        // Activity; CLEAR_TOP removes activities above an existing ReaderActivity in the task.
        val open = Intent(context, ReaderActivity::class.java).apply {
            putExtra("message_id", messageId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code is the message id's hash, so each message gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT lets a later request with the same code overwrite the extras.
        val pending = PendingIntent.getActivity(
            context, messageId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val untitled = context.getString(R.string.no_subject)
        // defense-in-depth display-name-only sender
        val senderDisplay = displayFrom(from)
        // subject may itself be RFC 2047 encoded — decode before showing
        val displaySubject = MimeParse.decodeHeader(subject).ifBlank { untitled }
        val content = newMailNotificationContent(
            recipientMailbox = recipientMailbox,
            sender = senderDisplay,
            subject = displaySubject,
            recipientFallback = context.getString(R.string.notif_new_mail_fallback),
            noSubject = untitled,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_MAIL)
            .setSmallIcon(android.R.drawable.sym_action_email)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content.body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        try {
            // Reusing the hash as the notification id means a second post for one message replaces
            // the first instead of stacking; a missing runtime notification permission raises
            // SecurityException, which is only logged.
            compat.notify(messageId.hashCode(), notification)
            Log.i(TAG, "notifyNewMail ok message_id=$messageId")
        } catch (e: SecurityException) {
            Log.w(TAG, "notifyNewMail POST_NOTIFICATIONS denied message_id=$messageId")
        }
    }

    /** Display-name part of a From header — the inbox list shows names, not addresses. */
    private fun displayFrom(raw: String): String {
        val decoded = MimeParse.decodeHeader(raw).trim()
        val angle = Regex("(.*?)<([^>]+)>").find(decoded)
        val name = angle?.groupValues?.get(1)?.trim()
        if (!name.isNullOrEmpty()) return name
        // no display name: show the bare address rather than <angle brackets>
        return if (decoded.startsWith("<") && decoded.endsWith(">")) decoded.substring(1, decoded.length - 1) else decoded
    }

    /** Cancel the wake notification and any remaining wake or connection notifications. */
    fun cancelWake() {
        try {
            val nm = context.getSystemService(NotificationManager::class.java)
            val compat = NotificationManagerCompat.from(context)
            // Together these three calls cancel the wake notification whether it was posted with
            // no tag, or with WAKE_FCM_TAG and id 0 or 46.
            compat.cancel(WAKE_NOTIFICATION_ID)
            nm?.cancel(WAKE_FCM_TAG, 0)
            nm?.cancel(WAKE_FCM_TAG, WAKE_NOTIFICATION_ID)
            // activeNotifications lists only this app's notifications; any on the wake or
            // connection channel, on a channel named WAKE_FCM_TAG, or tagged WAKE_FCM_TAG, is
            // cancelled by its own tag and id.
            nm?.activeNotifications?.forEach { sbn ->
                val channel = sbn.notification.channelId
                val shipboxNotification = channel == CHANNEL_WAKE ||
                    channel == CHANNEL_CONNECTION || channel == WAKE_FCM_TAG ||
                    sbn.tag == WAKE_FCM_TAG
                if (shipboxNotification) nm.cancel(sbn.tag, sbn.id)
            }
        } catch (e: Exception) {
            Log.w(TAG, "cancelWake failed", e)
        }
    }

    fun cancelDomainReady() {
        try {
            NotificationManagerCompat.from(context).cancel(DOMAIN_READY_NOTIFICATION_ID)
        } catch (e: Exception) {
            Log.w(TAG, "cancelDomainReady failed", e)
        }
    }

    /** Cancel the send-failure notification. */
    fun cancelSendFailed() {
        try {
            NotificationManagerCompat.from(context).cancel(SEND_FAIL_NOTIFICATION_ID)
        } catch (e: Exception) {
            Log.w(TAG, "cancelSendFailed failed", e)
        }
    }

    /**
     * The non-mail channel ids are kept so that ensureChannels can delete them and cancelWake can
     * match them; the cancel methods use three of the fixed numeric ids.
     */
    companion object {
        const val CHANNEL_MAIL = "shipbox_mail_v2"
        const val CHANNEL_PRESENCE = "shipbox_presence"
        const val CHANNEL_CONNECTION = "shipbox_connection_v1"
        const val CHANNEL_WAKE = "shipbox_wake_v2"

        /** Tag of the wake notification, used when cancelling it. */
        const val WAKE_FCM_TAG = "shipbox_wake"

        const val PRESENCE_NOTIF_ID = 42
        const val WAKE_NOTIFICATION_ID = 46
        const val DOMAIN_READY_NOTIFICATION_ID = 47

        const val SEND_FAIL_NOTIFICATION_ID = 44

        private const val TAG = "NotificationHelper"
    }
}
