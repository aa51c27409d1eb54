/*
 * Holds a fixed catalog of chat-completions endpoints, each built through p, which attaches a
 * drawable icon chosen by slug. The list is built lazily on first use and sorted by display name
 * without regard to case. bySlug and byUrl both search that sorted list and return the first hit.
 * Both return null when the input is null or nothing matches.
 */
package mail.shipbox.app.ai

import mail.shipbox.app.R

object LlmProviders {
    /**
     * Sorting on the lowercase name keeps case from deciding the order: compared as-is, "xAI"
     * would follow "Z.ai" because lowercase letters sort after uppercase ones, but as "xai" it
     * comes first.
     */
    val all by lazy {
        listOf(
            p("alibaba", "Alibaba", "https://dashscope-intl.aliyuncs.com/compatible-mode/v1/chat/completions"),
            p("cerebras", "Cerebras", "https://api.cerebras.ai/v1/chat/completions"),
            p("cohere", "Cohere", "https://api.cohere.ai/compatibility/v1/chat/completions"),
            p("deepinfra", "DeepInfra", "https://api.deepinfra.com/v1/openai/chat/completions"),
            p("deepseek", "DeepSeek", "https://api.deepseek.com/chat/completions"),
            p("fireworks", "Fireworks", "https://api.fireworks.ai/inference/v1/chat/completions"),
            p("friendli", "Friendli", "https://api.friendli.ai/serverless/v1/chat/completions"),
            p("google", "Google", "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions"),
            p("groq", "Groq", "https://api.groq.com/openai/v1/chat/completions"),
            p("huggingface", "Hugging Face", "https://router.huggingface.co/v1/chat/completions"),
            p("hyperbolic", "Hyperbolic", "https://api.hyperbolic.xyz/v1/chat/completions"),
            p("lambda", "Lambda", "https://api.lambda.ai/v1/chat/completions"),
            p("minimax", "MiniMax", "https://api.minimax.io/v1/chat/completions"),
            p("mistral", "Mistral", "https://api.mistral.ai/v1/chat/completions"),
            p("moonshot", "Moonshot", "https://api.moonshot.ai/v1/chat/completions"),
            p("nebius", "Nebius", "https://api.studio.nebius.ai/v1/chat/completions"),
            p("novita", "Novita", "https://api.novita.ai/v3/openai/chat/completions"),
            p("nvidia", "NVIDIA", "https://integrate.api.nvidia.com/v1/chat/completions"),
            p("ollama", "Ollama", "https://ollama.com/v1/chat/completions"),
            p("openai", "OpenAI", "https://api.openai.com/v1/chat/completions"),
            p("opencode", "OpenCode", "https://opencode.ai/zen/v1/chat/completions"),
            p("openrouter", "OpenRouter", "https://openrouter.ai/api/v1/chat/completions"),
            p("perplexity", "Perplexity", "https://api.perplexity.ai/chat/completions"),
            p("sambanova", "SambaNova", "https://api.sambanova.ai/v1/chat/completions"),
            p("siliconflow", "SiliconFlow", "https://api.siliconflow.com/v1/chat/completions"),
            p("together", "Together", "https://api.together.xyz/v1/chat/completions"),
            p("venice", "Venice", "https://api.venice.ai/api/v1/chat/completions"),
            p("xai", "xAI", "https://api.x.ai/v1/chat/completions"),
            p("zai", "Z.ai", "https://api.z.ai/api/paas/v4/chat/completions"),
        ).sortedBy { it.name.lowercase() }
    }
    /**
     * The slug comparison ignores case, so "OpenAI" finds the "openai" entry. A null slug
     * short-circuits to null.
     */
    fun bySlug(slug: String?) = slug?.let { value -> all.firstOrNull { it.slug.equals(value, true) } }
    // Exact match first, then prefix match, then a match on the host name.
    fun byUrl(url: String?): KnownLlmProvider? {
        // Surrounding whitespace is trimmed before any comparison, so a pasted URL with a trailing
        // newline still matches exactly.
        val value = url?.trim()?.trimEnd(*charArrayOf()) ?: return null
        // This guard is needed by the host stage below: for an empty value, substringAfter("://")
        // returns "" and every chatUrl contains "", so without it the first provider in name order
        // would be returned.
        if (value.isBlank()) return null
        return all.firstOrNull { it.chatUrl.trimEnd(*charArrayOf()) == value }
            ?: all.firstOrNull { value.startsWith(it.chatUrl.trimEnd(*charArrayOf())) }
            ?: all.firstOrNull { it.chatUrl.contains(value.substringAfter("://").substringBefore("/").substringBefore(":"), true) }
    }
    /**
     * Every slug listed in all has its own icon branch, so the ic_logo_mark fallback applies only
     * to a slug passed without one. The match is exact and case-sensitive.
     */
    private fun p(slug: String, name: String, url: String) = KnownLlmProvider(
        slug,
        name,
        url,
        when (slug) {
            "perplexity" -> R.drawable.ic_llm_perplexity
            "deepinfra" -> R.drawable.ic_llm_deepinfra
            "friendli" -> R.drawable.ic_llm_friendli
            "cohere" -> R.drawable.ic_llm_cohere
            "google" -> R.drawable.ic_llm_google
            "together" -> R.drawable.ic_llm_together
            "lambda" -> R.drawable.ic_llm_lambda
            "nebius" -> R.drawable.ic_llm_nebius
            "novita" -> R.drawable.ic_llm_novita
            "nvidia" -> R.drawable.ic_llm_nvidia
            "ollama" -> R.drawable.ic_llm_ollama
            "openai" -> R.drawable.ic_llm_openai
            "alibaba" -> R.drawable.ic_llm_alibaba
            "venice" -> R.drawable.ic_llm_venice
            "cerebras" -> R.drawable.ic_llm_cerebras
            "opencode" -> R.drawable.ic_llm_opencode
            "moonshot" -> R.drawable.ic_llm_moonshot
            "fireworks" -> R.drawable.ic_llm_fireworks
            "xai" -> R.drawable.ic_llm_xai
            "zai" -> R.drawable.ic_llm_zai
            "groq" -> R.drawable.ic_llm_groq
            "huggingface" -> R.drawable.ic_llm_huggingface
            "deepseek" -> R.drawable.ic_llm_deepseek
            "sambanova" -> R.drawable.ic_llm_sambanova
            "minimax" -> R.drawable.ic_llm_minimax
            "mistral" -> R.drawable.ic_llm_mistral
            "openrouter" -> R.drawable.ic_llm_openrouter
            "hyperbolic" -> R.drawable.ic_llm_hyperbolic
            "siliconflow" -> R.drawable.ic_llm_siliconflow
            else -> R.drawable.ic_logo_mark
        },
    )
}
