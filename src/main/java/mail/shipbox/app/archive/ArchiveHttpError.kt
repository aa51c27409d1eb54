/*
 * Exception that carries an HTTP status code along with its message.
 */
package mail.shipbox.app.archive

class ArchiveHttpError(val status: Int, message: String) : IllegalStateException(message)
