/*
 * Archive server profile whose toString leaves out the credential, so printing a profile does not
 * reveal it.
 */
package mail.shipbox.app.archive

data class ArchiveProfile(
    val id: String,
    val origin: String,
    val accountId: String?,
    val deviceId: String?,
    val credential: String,
    val legacyUserId: String? = null
) {
    override fun toString() = "ArchiveProfile(id=$id, credential=redacted)"
}
