/*
 * Covers the copilot's back end: automatic drafting when mail arrives, replies sent from the
 * identity the mail reached, and removal of a stored key. It also covers automatic sending through
 * the relay with loop protection, auth failures, the relay's LLM catalog, completion parsing and
 * error mapping. enableCopilot writes what the setup screen saves, with the key kept under a
 * secret reference that the provider configuration points to. handle runs AutoCopilotWorker's
 * handler off the main thread, so each case can cast its result to Success or Failed.
 */
package mail.shipbox.app

import mail.shipbox.app.ai.AgentOrchestrator
import mail.shipbox.app.ai.LlmCatalogClient
import mail.shipbox.app.ai.LlmClient
import mail.shipbox.app.ai.LlmHttpException
import mail.shipbox.app.data.AgentPolicy
import mail.shipbox.app.data.IdentityBrain
import mail.shipbox.app.data.LlmProviderConfig
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.worker.AutoCopilotWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** J13 (automatic copilot on new mail), the catalog caller job, LLM reply parsing and error mapping. */
@RunWith(RobolectricTestRunner::class)
class CopilotTest {
    private val repo get() = MailRepository(TestEnv.app)
    private val mailbox = "contato@alpha.example"

    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    /** What the Copilot screen's save stores: provider, brain, policy, and the key in the secret store. */
    private fun enableCopilot(accountId: String, mode: String, key: String = "sk-teste", identity: String = repo.defaultIdentityId(accountId)!!) {
        PreferencesStore(TestEnv.app).putLlmSecret("ref1", key)
        repo.saveCopilotConfiguration(
            LlmProviderConfig("prov1", identity, accountId, "openai_compatible", "OpenAI",
                "https://api.openai.com/v1/chat/completions", "gpt-4o-mini", "ref1"),
            IdentityBrain(identity, "profissional, direto", "pt-BR"),
            AgentPolicy(identity, aiEnabled = true, mode = mode, providerKind = "openai_compatible", providerConfigId = "prov1"),
        )
    }

    /** Mail from bia asking for a quote, stored as the relay's delivery is. */
    private fun inbound() = receive("Orçamento", "Podem enviar o orçamento?", from = "bia@fora.example")

    /**
     * Calls the worker's handler directly instead of waiting for WorkManager, so each test checks
     * the result synchronously.
     */
    private fun handle(messageId: String) = TestEnv.offMain { AutoCopilotWorker.handle(TestEnv.app, messageId) }

    @Test fun j13_newMailGetsDraftReplyInDraftMode() {
        val accountId = TestEnv.register().accountId!!
        enableCopilot(accountId, "draft")
        TestEnv.runServices(MailPresenceService::class.java)
        // The outside sender writes only after the relay sees the mailbox online, so the message
        // is delivered to this device and stored.
        TestEnv.waitUntil("online") { StandInServer.relay.isOnline(mailbox) }
        StandInServer.relay.receiveFromOutside("bia@fora.example", listOf(mailbox),
            MailRepository.buildMime("bia@fora.example", listOf(mailbox), emptyList(), emptyList(), "Orçamento", "Podem enviar o orçamento?", messageId = "<o1@x>"))
        TestEnv.waitUntil("stored") { repo.listMessages(accountId, repo.defaultIdentityId(accountId)!!).isNotEmpty() }
        val messageId = repo.listMessages(accountId, repo.defaultIdentityId(accountId)!!).single().id
        // Arrival must enqueue unique work named after the message id; the test checks that and
        // then runs the handler itself.
        TestEnv.waitUntil("copilot work enqueued") { TestEnv.work("shipbox-auto-copilot-$messageId").isNotEmpty() }

        val result = handle(messageId) as AgentOrchestrator.DraftResult.Success
        val draft = repo.getMessage(result.draftId)!!
        assertEquals("drafts", draft.folder)
        assertEquals("Re: Orçamento", draft.subject)
        assertEquals(listOf("bia@fora.example"), result.to)
        assertEquals("sk-teste", StandInServer.llm.calls().single().apiKey)
        val run = repo.getAgentRun(result.runId)!!
        assertEquals("succeeded", run.status)
        assertEquals(result.draftId, run.resultDraftId)
        // Draft mode leaves the reply in drafts with no outbox job, unlike auto mode below.
        assertNull(repo.getOutboxJobForMessage(result.draftId))
    }

    @Test fun manualDraft_isWrittenFromTheIdentityTheMessageArrivedAt() {
        val accountId = TestEnv.register().accountId!!
        val sales = repo.addIdentity(accountId, "vendas@alpha.example")
        enableCopilot(accountId, "draft", identity = sales.id)
        val raw = MailRepository.buildMime("bia@fora.example", listOf(sales.email), emptyList(), emptyList(), "Pedido", "Qual o prazo?", messageId = "<p1@x>")
        // The message is stored directly, with a delivery id and its sha256Hex hash, addressed to
        // the sales identity rather than the default one.
        val stored = repo.storeInbound(accountId, sales.id, "dlv_p1", "bia@fora.example", listOf(sales.email), raw, MailRepository.sha256Hex(raw), null)
        val result = TestEnv.offMain { AgentOrchestrator(TestEnv.app).draftReplyForMessage(stored.messageId) } as AgentOrchestrator.DraftResult.Success
        assertEquals(sales.email, repo.getMessage(result.draftId)!!.fromAddr)
    }

    @Test fun llmKey_clearedKeyStaysGoneWithItsPlaintextCopy() {
        val prefs = PreferencesStore(TestEnv.app)
        // A plaintext value is written straight into the session preferences under llmSecretKey's
        // name, so clearLlmSecret must remove that copy as well.
        TestEnv.app.getSharedPreferences("shipbox_session", 0).edit().putString(PreferencesStore.llmSecretKey("ref1"), "sk-antiga").commit()
        prefs.clearLlmSecret("ref1")
        assertNull(prefs.getLlmSecret("ref1"))
    }

    @Test fun autoMode_replyIsQueuedThroughRelayButNeverToAutomatedSenders() {
        val accountId = TestEnv.register().accountId!!
        enableCopilot(accountId, "auto")
        val result = handle(inbound()) as AgentOrchestrator.DraftResult.Success
        // In auto mode the reply is submitted at once, and the relay's submission for the job
        // lists only the original sender as recipient.
        assertTrue(result.queuedAutomatically)
        val job = repo.getOutboxJobForMessage(result.draftId)!!
        assertEquals(listOf("bia@fora.example"), StandInServer.relay.submission(job.id)!!.recipients.map { it.recipient })
        assertTrue(repo.getAgentRun(result.runId)!!.toolsInvokedJson!!.contains("queue_send"))
        // Bia's answer in the same thread gets no second automatic reply, so repliers cannot loop.
        val sentHeader = repo.getMessage(result.draftId)!!.messageIdHeader
        // The answer is built by hand with In-Reply-To set to the sent reply's Message-ID header,
        // which is what puts it in the same thread.
        val raw = "From: bia@fora.example\r\nTo: $mailbox\r\nSubject: Re: Re: Orçamento\r\nMessage-ID: <o2@fora.example>\r\nIn-Reply-To: $sentHeader\r\n\r\nObrigada!\r\n".toByteArray()
        val answer = repo.storeInbound(accountId, repo.defaultIdentityId(accountId)!!, "dlv_o2", "bia@fora.example", listOf(mailbox), raw, MailRepository.sha256Hex(raw), null).messageId
        assertEquals(repo.getMessage(result.draftId)!!.threadId, repo.getMessage(answer)!!.threadId)
        // The answer is refused as auto_not_eligible even though its sender passes the eligibility
        // check below, so the refusal comes from the thread rather than from the sender.
        assertEquals("auto_not_eligible", (handle(answer) as AgentOrchestrator.DraftResult.Failed).errorCode)
        assertTrue(AgentOrchestrator.isAutomaticReplyEligible("bia@fora.example", "[\"$mailbox\"]"))
        // isAutomaticReplyEligible takes the sender and the recipients as a JSON array string;
        // no-reply and mailer-daemon senders are refused, the latter written in upper case.
        assertFalse(AgentOrchestrator.isAutomaticReplyEligible("no-reply@fora.example", "[\"$mailbox\"]"))
        assertFalse(AgentOrchestrator.isAutomaticReplyEligible("MAILER-DAEMON@fora.example", "[\"$mailbox\"]"))
    }

    @Test fun copilot_revokedKeyFailsAsAuthErrorWithRunRecorded() {
        val accountId = TestEnv.register().accountId!!
        enableCopilot(accountId, "draft", key = "sk-revogada")
        // The key is rejected by the LLM side, so the failure maps to auth_error, and a run id is
        // still returned with the run marked failed.
        StandInServer.llm.rejectKey("sk-revogada")
        val result = handle(inbound()) as AgentOrchestrator.DraftResult.Failed
        assertEquals("auth_error", result.errorCode)
        assertEquals("failed", repo.getAgentRun(result.runId!!)!!.status)
    }

    @Test fun catalog_fetchedFromRelayListsEveryProviderWithModels() {
        val catalog = LlmCatalogClient.fetch(LlmCatalogClient.catalogUrl(PreferencesStore.DEFAULT_HTTP))
        val xai = LlmCatalogClient.findProvider(catalog, "xai")!!
        assertEquals("xAI", xai.name)
        assertEquals(LlmClient.DEFAULT_XAI_MODEL, xai.models.single().id)
        assertEquals("https://api.x.ai/v1/chat/completions", xai.url)
        // catalogUrl ignores a trailing slash on the base, so both spellings give the same URL.
        assertEquals(LlmCatalogClient.catalogUrl(PreferencesStore.DEFAULT_HTTP), LlmCatalogClient.catalogUrl(PreferencesStore.DEFAULT_HTTP + "/"))
    }

    @Test fun catalog_parseDropsModelsWithoutIdAndExcludedProviders() {
        // Of the three providers only groq remains; the other two are dropped, and within groq the
        // model with no id is dropped too.
        val catalog = LlmCatalogClient.parse(
            """{"providers":[
              {"slug":"groq","name":"Groq","url":"u","models":[{"id":"m1"},{"name":"sem id"}]},
              {"slug":"anthropic","name":"A","models":[{"id":"c"}]},
              {"slug":"vazio","name":"V","models":[]}]}""",
        )
        assertEquals(listOf("groq"), catalog.providers.map { it.slug })
        // The kept model has no name, so its name is taken from its id, m1.
        assertEquals(listOf("m1"), catalog.providers.single().models.map { it.name })
    }

    @Test fun llmReply_partsJoinedReasoningDroppedUsageRead() {
        // The content is a list of parts: the reasoning part is dropped, leaving only the text
        // part, and usage is read from input_tokens and output_tokens, giving 7 in and 2 out.
        val result = LlmClient.parseCompletion(
            """{"model":"m","choices":[{"message":{"content":[{"type":"reasoning","text":"pensando"},{"type":"text","text":"Olá"}]}}],
               "usage":{"input_tokens":7,"output_tokens":2}}""",
        )
        assertEquals("Olá", result.content)
        assertEquals(7, result.tokensIn)
        assertEquals(2, result.tokensOut)
        // A body holding only an error, and a reply whose content is blank, both make
        // parseCompletion throw.
        assertTrue(runCatching { LlmClient.parseCompletion("""{"error":{"message":"quota"}}""") }.isFailure)
        assertTrue(runCatching { LlmClient.parseCompletion("""{"choices":[{"message":{"content":"  "}}]}""") }.isFailure)
    }

    @Test fun llmErrors_mapByStatusBeforeText() {
        fun code(e: Throwable) = AgentOrchestrator.mapExceptionToError(e).first
        assertEquals("auth_error", code(LlmHttpException(401, "u", "x")))
        // A 404 maps to path_error by its status even though the text says the model was not
        // found; the 429 is found through the cause of a wrapping exception.
        assertEquals("path_error", code(LlmHttpException(404, "u", "model not found")))
        assertEquals("rate_limited", code(RuntimeException("wrapped", LlmHttpException(429, "u", "x"))))
        assertEquals("provider_outage", code(LlmHttpException(503, "u", "x")))
        // An unresolved host carries no HTTP status and maps to network_error.
        assertEquals("network_error", code(java.net.UnknownHostException("api.openai.com")))
    }
}
