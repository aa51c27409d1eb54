package mail.shipbox.app.update

/**
 * The update channel sent with every check: the pre-release label of the version name, so
 * "2.1.54-beta.23" asks the beta channel, and a plain "2.1.54" the stable one.
 */
fun updateChannelForVersion(versionName: String): String =
    versionName.substringAfter('-', "")
        .substringBefore('.')
        .lowercase()
        .ifBlank { UpdateChecker.DEFAULT_CHANNEL }
