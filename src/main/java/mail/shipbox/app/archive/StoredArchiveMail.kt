/*
 * Holds the id, sender and subject of one archived mail.
 */
package mail.shipbox.app.archive

data class StoredArchiveMail(val id: String, val sender: String, val subject: String)
