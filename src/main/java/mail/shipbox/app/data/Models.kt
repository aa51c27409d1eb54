package mail.shipbox.app.data

import java.util.Locale

/**
 * Only "live" or "verified", in any case, accept relay; any other state does not.
 */
fun Account.isRelayAccepted(): Boolean {
    return dnsState.equals("live", ignoreCase = true)
        || dnsState.equals("verified", ignoreCase = true)
}

/**
 * Exact complement, so unrecognized states count as pending.
 */
fun Account.isDnsPending(): Boolean = !isRelayAccepted()

/**
 * Resolve a single SMTP recipient to its identity row.
 * Returns null unless there is exactly one recipient, [identityLookup] returns a row,
 * and the row's email still matches the normalized recipient.
 */
fun resolveSingleRecipientIdentity(
    rcptTo: List<String>,
    identityLookup: (String) -> IdentityRow?,
): IdentityRow? {
    if (rcptTo.size != 1) return null
    // Strip surrounding whitespace and angle brackets, then compare case-insensitively
    val rcpt = rcptTo.single().trim().removePrefix("<").removeSuffix(">").lowercase(Locale.ROOT)
    if (rcpt.substringBefore('@').isBlank() || rcpt.substringAfter('@').isBlank()) return null
    val row = identityLookup(rcpt) ?: return null
    val rowEmail = row.email.trim().removePrefix("<").removeSuffix(">").lowercase(Locale.ROOT)
    // Lookup results are rechecked after the same normalization; a differing address yields null.
    if (rowEmail != rcpt) return null
    return row
}
