/*
 * Runs Auto Copilot for one inbound message as WorkManager work. enqueue names each request after
 * its message id with KEEP, so a new request is dropped while earlier work under that name is
 * still pending or running. doWork runs handle on the IO dispatcher and maps the result: null or
 * success ends the work, while a failure is retried only for listed error codes and up to
 * MAX_RETRIES.
 */
package mail.shipbox.app.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mail.shipbox.app.ai.AgentOrchestrator
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.notify.PushApp

/**
 * Runs Auto Copilot for an inbound message: drafts a reply, or queues it
 * automatically when the identity's agent policy sends automatically.
 */
class AutoCopilotWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A request without a message id ends as success, so it is neither retried nor counted as
        // failed.
        val messageId = inputData.getString(KEY_MESSAGE_ID) ?: return Result.success()
        return withContext(Dispatchers.IO) {
            when (val result = handle(applicationContext, messageId)) {
                null -> Result.success()
                is AgentOrchestrator.DraftResult.Success -> Result.success()
                is AgentOrchestrator.DraftResult.Failed -> {
                    // runAttemptCount starts at 0, so with MAX_RETRIES at 3 a retryable failure is
                    // retried after runs 0, 1 and 2 and fails on run 3.
                    if (isRetryable(result.errorCode) && runAttemptCount < MAX_RETRIES) {
                        Result.retry()
                    } else {
                        Result.failure()
                    }
                }
            }
        }
    }

    /**
     * Any other code, including null, counts as permanent and fails the work at once.
     */
    private fun isRetryable(errorCode: String?): Boolean =
        errorCode == "network_error" ||
            errorCode == "rate_limited" ||
            errorCode == "provider_outage"

    companion object {
        private const val TAG = "AutoCopilotWorker"
        private const val KEY_MESSAGE_ID = "message_id"
        private const val UNIQUE_PREFIX = "shipbox-auto-copilot-"
        private const val MAX_RETRIES = 3

        /** Schedules the worker; same as [enqueue]. */
        fun runAsync(context: Context, messageId: String) {
            enqueue(context, messageId)
        }

        fun enqueue(context: Context, messageId: String) {
            val request = OneTimeWorkRequest.Builder(AutoCopilotWorker::class.java)
                .setInputData(
                    Data.Builder().putString(KEY_MESSAGE_ID, messageId).build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_PREFIX + messageId,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * Returns null when no reply was attempted (no stored message, no identity, or copilot
         * off), which doWork treats as success. Notifications are posted here, so each retried run
         * that fails posts another failure notice.
         */
        fun handle(context: Context, messageId: String): AgentOrchestrator.DraftResult? {
            val repository = MailRepository(context)
            val prefs = PreferencesStore(context)
            val message = repository.getMessage(messageId) ?: return null
            // If no identity matches the message under the saved mailbox setting, the account's
            // default identity is used.
            val identity = repository.identityForInbound(
                message.accountId,
                message,
                prefs.load().mailbox,
            ) ?: repository.getDefaultIdentity(message.accountId)
            if (identity == null) {
                Log.w(TAG, "no identity")
                return null
            }
            val policy = repository.getAgentPolicy(identity.id)
            if (policy == null || !policy.allowsCopilot()) {
                Log.i(TAG, "copilot off for ${identity.email}")
                return null
            }
            Log.i(TAG, "copilot inbound message=$messageId mode=${policy.mode}")
            val orchestrator = AgentOrchestrator(context)
            // Policies that send automatically get a reply queued under the resolved identity; all
            // others only get a draft.
            val result = if (policy.sendsAutomatically()) {
                orchestrator.automaticReplyForMessage(messageId, identity.id)
            } else {
                orchestrator.draftReplyForMessage(messageId)
            }
            when (result) {
                is AgentOrchestrator.DraftResult.Success -> {
                    Log.i(
                        TAG,
                        "copilot ok draft=${result.draftId} sent=${result.queuedAutomatically}",
                    )
                    // A reply that was queued automatically gets no draft-ready notification; only
                    // drafts waiting for the user do.
                    if (!result.queuedAutomatically) {
                        PushApp(context).copilotDraftReady(result.draftId, result.subject)
                    }
                }
                is AgentOrchestrator.DraftResult.Failed -> {
                    Log.w(TAG, "copilot fail ${result.message}")
                    PushApp(context).copilotDraftFailed(message.subject, result.message)
                }
            }
            return result
        }
    }
}
