/*
 * Groups archived messages into one conversation through shared message-id headers. headers pulls
 * angle-bracketed ids from the Message-ID, In-Reply-To and References values, with caps on input
 * length and match count. connected then walks breadth-first from the anchor entry across shared
 * headers.
 */
package mail.shipbox.app.archive

object ArchiveConversationGraph {
    data class Entry(val id: String, val headers: Set<String>)
    fun headers(messageId: String?, inReplyTo: String?, references: String?): Set<String> =
        listOfNotNull(messageId, inReplyTo, references).flatMap { value ->
            Regex("<[^<>\\s]{1,510}>").findAll(value.take(32_768)).map { it.value }.take(100)
        }.toSet()
    fun connected(entries: List<Entry>, anchor: String): Set<String> {
        val source = entries.firstOrNull { it.id == anchor } ?: return emptySet()
        val byHeader = entries.flatMap { entry -> entry.headers.map { it to entry } }
            .groupBy({ it.first }, { it.second })
        val ids = linkedSetOf(anchor)
        val queue = ArrayDeque<Entry>().apply { add(source) }
        val visited = mutableSetOf<String>()
        while (queue.isNotEmpty()) {
            queue.removeFirst().headers.forEach { header ->
                if (!visited.add(header)) return@forEach
                byHeader[header].orEmpty().forEach { if (ids.add(it.id)) queue.add(it) }
            }
        }
        return ids
    }
}
