package mail.shipbox.app.archive

/**
 * IllegalStateException with a fixed Portuguese message saying the version or operation has
 * already changed.
 */
class ArchiveConflict : IllegalStateException("A versão ou a operação já mudou.")
