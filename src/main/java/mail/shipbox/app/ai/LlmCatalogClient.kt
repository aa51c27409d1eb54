package mail.shipbox.app.ai

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches and parses the model catalog published at `<httpBase>/catalog.json`.
 */
internal object LlmCatalogClient {

    fun defaultClient(timeoutMs: Long = 20_000L): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .build()

    fun catalogUrl(httpBase: String): String = httpBase.trim().trimEnd('/') + "/catalog.json"

    /** Fetches and parses the catalog at [url]. Throws on HTTP or parse failures. */
    fun fetch(url: String, client: OkHttpClient = defaultClient()): LlmCatalog {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("catalog HTTP ${response.code}: ${body.take(200)}")
            }
            return parse(body)
        }
    }

    fun parse(raw: String): LlmCatalog {
        val root = JSONObject(raw)
        val providersJson = root.optJSONArray("providers") ?: JSONArray()
        val providers = buildList {
            for (i in 0 until providersJson.length()) {
                val providerJson = providersJson.optJSONObject(i) ?: continue
                val modelsJson = providerJson.optJSONArray("models") ?: JSONArray()
                val models = buildList {
                    for (j in 0 until modelsJson.length()) {
                        val modelJson = modelsJson.optJSONObject(j) ?: continue
                        val id = modelJson.optString("id").trim()
                        if (id.isBlank()) continue
                        add(
                            CatalogModel(
                                id = id,
                                name = modelJson.optString("name").ifBlank { id },
                                description = modelJson.optString("description"),
                            ),
                        )
                    }
                }
                add(
                    CatalogProvider(
                        slug = providerJson.optString("slug"),
                        name = friendlyProviderName(
                            slug = providerJson.optString("slug"),
                            rawName = providerJson.optString("name"),
                        ),
                        url = providerJson.optString("url").trim(),
                        models = models,
                    ),
                )
            }
        }
        // Providers without models, and the Cloudflare and Anthropic entries, are not offered.
        val usable = providers.filter { provider ->
            provider.models.isNotEmpty() &&
                !provider.slug.equals("cloudflare", ignoreCase = true) &&
                !provider.slug.equals("anthropic", ignoreCase = true)
        }
        val generatedAt = root.optString("generated_at").takeIf { it.isNotBlank() }
        return LlmCatalog(generatedAt = generatedAt, providers = usable)
    }

    /**
     * Display name for a catalog provider: known slugs map to fixed brand
     * names; otherwise the catalog's own label is used with "Cloudflare"
     * wording rewritten to "Workers AI", falling back to the slug when the
     * label is blank.
     */
    fun friendlyProviderName(slug: String, rawName: String): String {
        val normalized = rawName
            .replace("Cloudflare (Workers AI)", "Workers AI", ignoreCase = true)
            .replace("Cloudflare", "Workers AI", ignoreCase = true)
            .trim()
        return when (slug.lowercase()) {
            "openai" -> "OpenAI"
            "google" -> "Google"
            "deepseek" -> "DeepSeek"
            "xai" -> "xAI"
            "cloudflare" -> "Workers AI"
            else -> normalized.ifBlank { slug }
        }
    }

    fun findProvider(catalog: LlmCatalog, label: String): CatalogProvider? {
        val needle = label.trim()
        if (needle.isBlank()) return null
        return catalog.providers.firstOrNull {
            it.name.equals(needle, ignoreCase = true) || it.slug.equals(needle, ignoreCase = true)
        }
    }

    fun findModel(provider: CatalogProvider, label: String): CatalogModel? {
        val needle = label.trim()
        if (needle.isBlank()) return null
        return provider.models.firstOrNull {
            it.id.equals(needle, ignoreCase = true) || it.name.equals(needle, ignoreCase = true)
        }
    }

    fun modelLabel(model: CatalogModel): String =
        if (model.name.isBlank()) model.id else model.name

    /**
     * The address to prefill when a catalog provider is picked: the
     * provider's own url when non-blank; otherwise the current address,
     * unless another catalog provider already uses that address, in which
     * case an empty string is returned so the address is entered by hand.
     */
    fun addressForProvider(
        provider: CatalogProvider,
        currentUrl: String,
        catalog: LlmCatalog,
    ): String {
        if (provider.url.isNotBlank()) return provider.url
        // Case-insensitive comparison against every other provider's url.
        val current = currentUrl.trim().trimEnd()
        val sharedAtConfigLevel = catalog.providers.any { other ->
            other.slug != provider.slug &&
                other.url.isNotBlank() &&
                other.url.equals(current, ignoreCase = true)
        }
        return if (sharedAtConfigLevel) "" else currentUrl.trim()
    }
}
