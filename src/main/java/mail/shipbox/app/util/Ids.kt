/*
 * Generates prefixed random ids, one factory per entity kind, all sharing the same random suffix.
 */
package mail.shipbox.app.util

import java.util.UUID

/**
 * Prefixed random ids (`acc_`, `idn_`, `msg_`, …) followed by 20 hex chars.
 */
object Ids {
    fun account() = "acc_${uuid()}"
    fun identity() = "idn_${uuid()}"
    fun message() = "msg_${uuid()}"
    fun thread() = "thr_${uuid()}"
    fun outbox() = "obx_${uuid()}"
    fun token() = "tok_${uuid()}"
    fun device() = "dev_${uuid()}"

    fun agentRun() = "run_${uuid()}"

    fun llmProvider() = "llm_${uuid()}"

    fun attachment() = "att_${uuid()}"

    /**
     * Takes the first 20 hex digits of a random UUID; digit 12 is always the UUID version.
     */
    private fun uuid(): String = UUID.randomUUID().toString().replace("-", "").take(20)
}
