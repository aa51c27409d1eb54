/*
 * Validates push payloads: action wins over type whenever the action key exists, the reason must
 * match, and the id field (message_id for new mail, wake_id for archive connect) must be 1 to 128
 * ASCII letters, digits, underscores or hyphens.
 */
@file:JvmName("FcmMessagingServiceKt")

package mail.shipbox.app.notify

fun Map<String, String>.isNewMailSignal(): Boolean {
    val signal = this["action"] ?: this["type"]
    val messageId = this["message_id"].orEmpty()
    return signal in setOf("wake", "new_mail") &&
        this["reason"] == "new_mail" &&
        messageId.length in 1..128 &&
        messageId.all { (it.isLetterOrDigit() && it < '\u0080') || it == '_' || it == '-' }
}

fun Map<String, String>.isArchiveConnectSignal(): Boolean {
    val wakeId = this["wake_id"].orEmpty()
    return (this["action"] ?: this["type"]) == "wake" &&
        this["reason"] == "archive_connect" &&
        wakeId.length in 1..128 &&
        wakeId.all { (it.isLetterOrDigit() && it < '\u0080') || it == '_' || it == '-' }
}
