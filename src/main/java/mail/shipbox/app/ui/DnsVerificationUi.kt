/*
 * Maps verification flags to a screen mode and formats elapsed seconds for display.
 */
package mail.shipbox.app.ui

import java.util.Locale

object DnsVerificationUi {
    enum class Mode { SETUP, VERIFYING, PROPAGATING, RECONNECTING, READY }

    /**
     * Conditions are tried in order: readiness wins over everything, then not monitoring, then a
     * check in flight, then a connection issue.
     */
    fun mode(ready: Boolean, monitoring: Boolean, inFlight: Boolean, connectionIssue: Boolean): Mode = when {
        ready -> Mode.READY
        !monitoring -> Mode.SETUP
        inFlight -> Mode.VERIFYING
        connectionIssue -> Mode.RECONNECTING
        else -> Mode.PROPAGATING
    }

    /** Whole seconds elapsed since [startedAt], or 0 when nothing has started. */
    fun elapsedSeconds(startedAt: Long, now: Long): Long =
        if (startedAt > 0L) (now - startedAt).coerceAtLeast(0L) / 1000L else 0L

    fun duration(seconds: Long): String {
        val safe = seconds.coerceAtLeast(0L)
        // Hours are not wrapped: 3725 seconds gives 01:02:05 and 360000 gives 100:00:00.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", safe / 3600, safe / 60 % 60, safe % 60)
    }
}
