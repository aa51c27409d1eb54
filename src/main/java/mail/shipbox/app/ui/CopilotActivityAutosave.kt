/*
 * Saves an identity's personalization through the repository, logging any thrown error as a
 * warning instead of passing it to the caller.
 */
package mail.shipbox.app.ui

import android.util.Log

internal suspend fun CopilotActivity.autosavePersonalization(
    id: String,
    markdown: String,
    includeInInstructions: Boolean,
) {
    try {
        repo.saveIdentityPersonalization(id, markdown, includeInInstructions)
    } catch (error: Throwable) {
        Log.w("ShipBox.Copilot", "personalization autosave failed", error)
    }
}
