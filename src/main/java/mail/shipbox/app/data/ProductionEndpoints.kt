/*
 * Swaps a stored HTTP or WebSocket URL whose host is in a fixed retired set for the production
 * address; any other URL is returned unchanged.
 */
package mail.shipbox.app.data

import java.net.URI

object ProductionEndpoints {
    const val HTTP = "https://app.service.example"
    const val WS = "wss://app.service.example/v1/ws"

    /**
     * Hosts are compared exactly against URI.host, so ports and paths are ignored.
     */
    private val retiredHosts = setOf(
        "node.tailnet.example",
        "100.119.15.57",
        "203.0.113.8",
        "10.0.2.2",
        "127.0.0.1",
        "localhost",
    )

    fun migrateHttp(url: String): String =
        if (retired(url)) HTTP else url

    fun migrateWs(url: String): String =
        if (retired(url)) WS else url

    /**
     * A URL that URI cannot parse, or one with no host, counts as not retired.
     */
    private fun retired(url: String): Boolean =
        runCatching { retiredHosts.contains(URI(url).host) }.getOrDefault(false)
}
