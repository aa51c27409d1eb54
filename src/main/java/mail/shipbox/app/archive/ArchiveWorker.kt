/*
 * Runs archive recovery in the background through WorkManager. schedule replaces earlier work with
 * one recovery job that waits for a network connection, and doWork skips recovery when profiles
 * are disabled.
 */
package mail.shipbox.app.archive

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class ArchiveWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    companion object {
        fun schedule(context: Context) {
            val work = WorkManager.getInstance(context)
            // Removes any work queued under the earlier unique name before recovery is queued.
            work.cancelUniqueWork("shipbox.controlled.archive")
            work.enqueueUniqueWork(
                "shipbox.archive.recovery",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(ArchiveWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }
    override fun doWork(): Result {
        // Disabled profiles end the job as success; a false recover result yields failure, which
        // WorkManager does not retry.
        if (!ArchiveProfiles(applicationContext).enabled()) return Result.success()
        return if (ArchiveService.recover(applicationContext)) Result.success() else Result.failure()
    }
}
