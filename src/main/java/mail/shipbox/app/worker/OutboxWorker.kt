package mail.shipbox.app.worker

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mail.shipbox.app.archive.WebOutboxState
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.OutboxJob
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.data.SessionBootstrap
import mail.shipbox.app.net.HttpsSubmissionClient
import mail.shipbox.app.net.SubmissionStatusClient
import mail.shipbox.app.net.UncertainDeliveryException
import mail.shipbox.app.notify.PushApp
import org.json.JSONArray

/**
 * Sends the outbox through the relay and follows each submission until it ends: due jobs are
 * claimed and submitted, relay-queued and uncertain ones are polled for their recipients'
 * states. Every state change goes through MailRepository's outbox methods; this class only
 * calls them in order.
 */
class OutboxWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A retry comes back with WorkManager's back-off, which also lets relay-queued jobs be
        // polled again.
        if (drain(applicationContext) { isStopped }) Result.retry() else Result.success()
    }

    companion object {
        private const val TAG = "OutboxWorker"
        private const val UNIQUE_NAME = "shipbox-outbox"
        const val ACTION_OUTBOX_CHANGED = "mail.shipbox.app.OUTBOX_CHANGED"

        /**
         * REPLACE starts a fresh drain at once instead of waiting out a back-off; a drain already
         * running stops after its current job, and markOutboxSending's compare-and-set keeps two
         * drains from sending one job twice.
         */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_NAME,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        /** Drains once on the calling thread, which must not be the main thread. */
        fun drainNow(context: Context) {
            try {
                drain(context.applicationContext) { false }
            } catch (e: Exception) {
                Log.w(TAG, "immediate drain failed", e)
            }
        }

        /** Returns true while some job still needs another pass (a retry or a poll). */
        private fun drain(context: Context, stopped: () -> Boolean): Boolean {
            val repo = MailRepository(context)
            val push = PushApp(context)
            val httpBase = PreferencesStore(context).load().httpBase
            // One token per account for the whole pass; null means none could be had.
            val tokens = HashMap<String, String?>()
            fun tokenFor(accountId: String): String? =
                if (accountId in tokens) tokens[accountId]
                else SessionBootstrap.submissionTokenForAccount(context, repo, accountId)
                    .also { tokens[accountId] = it }
            var again = false
            var changed = false

            for (job in repo.listPendingOutbox()) {
                if (stopped()) {
                    again = true
                    break
                }
                val token = tokenFor(job.accountId)
                if (token == null) {
                    // Left unclaimed, so the job stays due for the next pass.
                    again = true
                    continue
                }
                if (!repo.markOutboxSending(job)) continue
                changed = true
                if (send(repo, push, httpBase, token, job)) again = true
            }

            for (job in repo.listRelayTrackedOutbox()) {
                if (stopped()) {
                    again = true
                    break
                }
                val token = tokenFor(job.accountId)
                if (token == null) {
                    again = true
                    continue
                }
                val recipients = try {
                    SubmissionStatusClient(httpBase).fetch(job.id, token)
                } catch (e: Exception) {
                    Log.w(TAG, "status poll failed for ${job.id}", e)
                    null
                }
                // Unknown to the relay, or not reachable: asked again on the next pass. An empty
                // list aggregates as still queued.
                if (recipients == null) {
                    again = true
                    continue
                }
                for (recipient in recipients) {
                    if (repo.recordRelayRecipientState(
                            job, recipient.id, recipient.state, recipient.smtpCode, recipient.detail,
                        )
                    ) {
                        changed = true
                    }
                }
                // The archive's web outbox folds recipient states the same way.
                val state = WebOutboxState.aggregate(recipients.map { it.state })
                val detail = recipients.mapNotNull { it.detail?.takeIf(String::isNotBlank) }
                    .distinct()
                    .joinToString("; ")
                    .ifBlank { state }
                val subject = job.draftMessageId?.let { repo.getMessage(it)?.subject }
                when (state) {
                    "accepted_by_mx" -> {
                        repo.markOutboxSent(job.id, job.draftMessageId)
                        push.sendSucceeded(job.draftMessageId ?: job.id, subject)
                    }
                    "queued_relay" -> {
                        again = true
                        continue
                    }
                    "uncertain" -> repo.markRelayTerminalFailure(job.id, detail, uncertain = true)
                    else -> {
                        repo.markRelayTerminalFailure(job.id, detail)
                        push.sendFailed(subject, detail)
                    }
                }
                changed = true
            }

            if (changed) {
                context.sendBroadcast(Intent(ACTION_OUTBOX_CHANGED).setPackage(context.packageName))
            }
            return again
        }

        /**
         * Submits one claimed job. Returns true when the job needs another pass: a poll of the
         * relay's queue, or a retry after a temporary failure.
         */
        private fun send(
            repo: MailRepository,
            push: PushApp,
            httpBase: String,
            token: String,
            job: OutboxJob,
        ): Boolean {
            val messageId = job.draftMessageId
            val subject = messageId?.let { repo.getMessage(it)?.subject }
            try {
                checkNotNull(messageId) { "Mensagem da saída não encontrada" }
                repo.ensureOutboundMime(messageId)
                val raw = checkNotNull(repo.getRawMime(messageId)) { "Mensagem da saída não encontrada" }
                val recipients = JSONArray(job.rcptToJson ?: "[]").let { array ->
                    List(array.length()) { array.getString(it) }
                }
                val result = HttpsSubmissionClient(httpBase)
                    .send(job.id, token, job.mailFrom.orEmpty(), recipients, raw)
                if (result.ok) {
                    repo.markOutboxQueuedRelay(job.id, messageId)
                    repo.recordOutboxEvent(job, "queued_relay", result.code, result.message)
                    if (repo.isAiDraft(messageId)) push.automaticReplyQueued(subject)
                    return true
                }
                return failed(repo, push, job, subject, result.message, result.code)
            } catch (e: UncertainDeliveryException) {
                val error = e.message ?: "Entrega incerta"
                repo.markOutboxUncertain(job.id, error)
                repo.recordOutboxEvent(job, "uncertain", null, error)
                // Uncertain jobs are tracked through the relay's status from here on.
                return true
            } catch (e: Exception) {
                Log.w(TAG, "send failed for ${job.id}", e)
                return failed(repo, push, job, subject, e.message ?: e.javaClass.simpleName, null)
            }
        }

        /**
         * markOutboxFailed sets the back-off or, for a 5xx, none; a job that has now reached the
         * dead-letter condition of OutboxJob is parked instead of failing again.
         */
        private fun failed(
            repo: MailRepository,
            push: PushApp,
            job: OutboxJob,
            subject: String?,
            error: String,
            smtpCode: Int?,
        ): Boolean {
            repo.markOutboxFailed(job.id, error, smtpCode)
            val after = job.copy(
                state = "failed",
                attempts = job.attempts + 1,
                lastSmtpCode = smtpCode ?: job.lastSmtpCode,
            )
            repo.recordOutboxEvent(
                job,
                if (after.isPermanentFailure) "failed_permanent" else "deferred",
                smtpCode,
                error,
            )
            if (after.isDeadLetter) {
                repo.markOutboxDeadLetter(job.id, error)
                push.outboxDeadLetter(subject, error)
                return false
            }
            push.sendFailed(subject, error)
            return true
        }
    }
}
