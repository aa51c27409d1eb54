/*
 * Collapses a list of delivery states into one. An empty list or any pending state gives
 * queued_relay, then all accepted_by_mx wins, then uncertain, else failed_permanent.
 */
package mail.shipbox.app.archive

object WebOutboxState {
    fun aggregate(states: List<String>): String = when {
        states.isEmpty() -> "queued_relay"
        states.any { it in setOf("queued_relay", "deferred", "attempting", "scheduled") } -> "queued_relay"
        states.all { it == "accepted_by_mx" } -> "accepted_by_mx"
        states.any { it == "uncertain" } -> "uncertain"
        else -> "failed_permanent"
    }
}
