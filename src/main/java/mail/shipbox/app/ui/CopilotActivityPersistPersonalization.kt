/*
 * Saves an identity's personalization and returns the thrown error, or null when the save
 * succeeds, instead of throwing.
 */
package mail.shipbox.app.ui

internal suspend fun CopilotActivity.savePersonalizationOrError(
    id: String,
    markdown: String,
    includeInInstructions: Boolean,
): Throwable? = try {
    repo.saveIdentityPersonalization(id, markdown, includeInInstructions)
    null
} catch (error: Throwable) {
    error
}
