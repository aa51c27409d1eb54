package mail.shipbox.app.ai

/** The model catalog published at `<httpBase>/catalog.json`, as parsed by [LlmCatalogClient]. */
data class LlmCatalog(
    val generatedAt: String?,
    val providers: List<CatalogProvider>,
)

/** One catalog provider; [url] may be blank when the address is entered by hand. */
data class CatalogProvider(
    val slug: String,
    val name: String,
    val url: String,
    val models: List<CatalogModel>,
)

data class CatalogModel(
    val id: String,
    val name: String,
    val description: String,
)
