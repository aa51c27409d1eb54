package mail.shipbox.app.data

import kotlin.math.roundToInt

/** Bytes and message count stored for one identity, measured against the per-mailbox cap. */
data class StorageEstimate(
    val usedBytes: Long,
    val messageCount: Int,
) {
    /** Megabytes (MiB) used, e.g. 1.5 for 1,572,864 bytes. */
    val usedMb: Double get() = usedBytes / (1024.0 * 1024.0)

    /** Whole percent of [CAP_BYTES] in use, 0 to 100. */
    val percentOfCap: Int get() = (usedBytes * 100.0 / CAP_BYTES).roundToInt().coerceIn(0, 100)

    companion object {
        /** 5 GiB per mailbox. */
        const val CAP_BYTES = 5L * 1024L * 1024L * 1024L
    }
}
