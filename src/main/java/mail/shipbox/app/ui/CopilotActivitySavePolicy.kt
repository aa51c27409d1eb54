/*
 * Stores an optional API key, rebuilds the identity's brain settings and agent policy from the
 * stored values plus the given fields, saves them together with the provider, and returns the
 * policy as read back from the repository.
 */
package mail.shipbox.app.ui

import mail.shipbox.app.data.AgentPolicy
import mail.shipbox.app.data.IdentityBrain
import mail.shipbox.app.data.LlmProviderConfig

internal suspend fun CopilotActivity.savePolicy(
    apiKeyField: String,
    ref: String,
    id: String,
    language: String,
    enabled: Boolean,
    mode: String,
    kind: String?,
    providerConfigId: String?,
    existing: AgentPolicy?,
    // Null when AI is turned off without a complete provider; the policy keeps its old reference.
    providerToSave: LlmProviderConfig?,
): AgentPolicy? {
    // A blank key field leaves any secret already stored under ref unchanged.
    if (apiKeyField.isNotBlank()) prefs.putLlmSecret(ref, apiKeyField)
    val identity = repo.getIdentity(id)
    val brain = repo.getIdentityBrain(id)
    // Only the language comes from the caller; tone, rules, signature and personalization carry
    // over from the stored brain, with fallbacks when none exists.
    val personalization = IdentityBrain(
        id,
        brain?.tone ?: "profissional, direto",
        language,
        neverDo = brain?.neverDo,
        signature = brain?.signature ?: identity?.signatureText,
        personalizationMarkdown = brain?.personalizationMarkdown,
        personalizationIncluded = brain?.personalizationIncluded ?: false,
    )
    // In auto mode payload preview is forced off; otherwise it, the template version and the
    // thread limit come from the existing policy.
    val policy = AgentPolicy(
        id,
        enabled,
        mode,
        kind,
        providerConfigId,
        requirePayloadPreview = if (mode == "auto") false else existing?.requirePayloadPreview ?: false,
        promptTemplateVersion = existing?.promptTemplateVersion ?: "shipbox-copilot-v1",
        maxThreadChars = existing?.maxThreadChars,
    )
    repo.saveCopilotConfiguration(providerToSave, personalization, policy)
    return repo.getAgentPolicy(id)
}
