package mail.shipbox.app.notify

/** Title and body of a new-mail notification, built by [newMailNotificationContent]. */
data class NewMailNotificationContent(val title: String, val body: String)
