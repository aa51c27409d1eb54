package mail.shipbox.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO-8601 UTC instants (`yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`) taken from the local clock, and the
 * check for whether a scheduled instant is due.
 */
object TimeUtc {
    // SimpleDateFormat isn't thread-safe → one per thread.
    private val fmt = ThreadLocal.withInitial {
        // Locale.US keeps the digits ASCII. The literal 'Z' means parsing accepts only that
        // suffix, not numeric offsets.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /** Current instant, ISO-8601 UTC. */
    fun now(): String = fmt.get()!!.format(Date())

    /**
     * The Long constant widens the product, so large day counts cannot overflow Int.
     */
    fun daysAgo(days: Int): String =
        fmt.get()!!.format(Date(System.currentTimeMillis() - days * 86_400_000L))

    fun plusSeconds(seconds: Long): String =
        fmt.get()!!.format(Date(System.currentTimeMillis() + seconds * 1_000L))

    fun minusSeconds(seconds: Long): String =
        fmt.get()!!.format(Date(System.currentTimeMillis() - seconds * 1_000L))

    /** true when a scheduled `sendAt` is due (null or unparseable counts as due — never strand a send). */
    fun isDue(iso: String?): Boolean {
        if (iso.isNullOrBlank()) return true
        return try {
            val t = fmt.get()!!.parse(iso) ?: return true
            // An instant exactly equal to now counts as due.
            t.time <= System.currentTimeMillis()
        } catch (e: Exception) {
            true
        }
    }
}
