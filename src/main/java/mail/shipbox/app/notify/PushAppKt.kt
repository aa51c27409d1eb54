/*
 * Builds a new-mail notification's title and body, stripping control characters and using fallback
 * text for a blank recipient or subject.
 */
package mail.shipbox.app.notify

fun newMailNotificationContent(
    recipientMailbox: String,
    sender: String,
    subject: String?,
    recipientFallback: String,
    noSubject: String,
): NewMailNotificationContent {
    val recipient = recipientMailbox.safeText().ifBlank { recipientFallback }
    val safeSender = sender.safeText()
    val safeSubject = subject.orEmpty().safeText().ifBlank { noSubject }
    // A blank sender is dropped, so the body is the subject alone rather than starting with the
    // separator.
    val body = listOf(safeSender, safeSubject)
        .filter(String::isNotBlank)
        .joinToString(" · ")
    return NewMailNotificationContent(title = recipient, body = body)
}

/** Replaces control characters with spaces and trims the result. */
private fun String.safeText(): String =
    replace(Regex("[\u0000-\u001F\u007F]+"), " ").trim()
