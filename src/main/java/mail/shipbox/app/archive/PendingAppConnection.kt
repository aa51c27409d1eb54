/*
 * Holds a pending connection code, derives id from it and keeps the code out of toString.
 */
package mail.shipbox.app.archive

internal data class PendingAppConnection(val profileId: String, val code: String, val expiresAt: Long) {
    val id: String get() = code.removePrefix("sbac1_").substringBefore('.')

    override fun toString(): String = "PendingAppConnection(code=redacted)"
}
