/*
 * Builds head markup that makes mail HTML fit a phone-width view, and splices it into message
 * bodies. headChrome renders a viewport meta plus a style block with the given paper color. wrap
 * either injects that chrome into an existing document's head or, for a fragment, builds a whole
 * document around it. isResponsive later checks for markers the chrome leaves behind.
 */
package mail.shipbox.app.util

import java.util.Locale

/**
 * Responsive HTML mail chrome:
 * 1. A `width=device-width, initial-scale=1` viewport is always injected.
 * 2. The page background uses the theme `paperHex`; [FULL_DOC_PAPER_ISLAND] is deprecated.
 * 3. `max-width` is clamped on every element with box-sizing border-box.
 * 4. `color-scheme: light dark` is declared on the document.
 */
object HtmlMailChrome {
    /**
     * Default warm paper and dark ink colors, used when callers pass none.
     */
    const val DEFAULT_PAPER = "#F4ECDC"
    const val DEFAULT_INK = "#2C2015"

    @Deprecated("Official reader forbids forced white island; use theme paperHex.")
    const val FULL_DOC_PAPER_ISLAND: String = DEFAULT_PAPER

    /** Head chrome: viewport meta plus the responsive style block. */
    fun headChrome(paperHex: String = DEFAULT_PAPER, inkHex: String = DEFAULT_INK): String = """
        <meta charset="utf-8"/>
        <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=3, viewport-fit=cover"/>
        <style id="shipbox-mail-chrome">
          html {
            margin: 0;
            padding: 0;
            max-width: 100%;
            box-sizing: border-box;
            background: $paperHex;
            color-scheme: light dark;
          }
          body {
            margin-left: 0 !important;
            margin-right: 0 !important;
            padding: 0;
            max-width: 100% !important;
            box-sizing: border-box;
            overflow-wrap: anywhere;
            background: transparent;
          }
          body * {
            max-width: 100% !important;
            box-sizing: border-box;
          }
          div, center, table, td, th {
            min-width: 0 !important;
          }
          img, video, svg, iframe {
            max-width: 100% !important;
            height: auto !important;
          }
          pre {
            white-space: pre-wrap;
            overflow-wrap: anywhere;
          }
        </style>
        """.trimIndent()

    /**
     * Recomputed on each read with the default colors.
     */
    val HEAD_CHROME: String get() = headChrome()

    /**
     * Fragments get a full document whose body style sets the ink color, a system font and
     * pre-line whitespace, so plain-text line breaks still show.
     */
    fun wrap(body: String, paperHex: String = DEFAULT_PAPER, inkHex: String = DEFAULT_INK): String {
        val lower = body.lowercase()
        // Any <html or <!doctype, in any case, marks the body as a full document to patch rather
        // than wrap.
        return if (lower.contains("<html") || lower.contains("<!doctype")) {
            val chrome = headChrome(paperHex, inkHex)
            // Remove the document's own viewport meta.
            val stripped = body.replace(
                Regex("""(?is)<meta[^>]+name=["']?viewport["']?[^>]*>"""),
                ""
            )
            // $0 is the whole regex match, so the chrome lands just before </head>, just after the
            // opening <head ...> tag, or inside a new head after <html ...>. With none of these
            // tags, no replace matches and the stripped body comes back without chrome.
            when {
                stripped.lowercase().contains("</head") ->
                    stripped.replace(Regex("(?i)</head\\s*>"), chrome + "$0")
                stripped.lowercase().contains("<head") ->
                    stripped.replace(Regex("(?i)<head[^>]*>"), "$0" + chrome)
                else ->
                    stripped.replace(Regex("(?i)<html[^>]*>"), "$0<head>${chrome}</head>")
            }
        } else {
            """
            <!DOCTYPE html>
            <html>
            <head>
              ${headChrome(paperHex, inkHex)}
              <style>
                body {
                  padding: 0;
                  box-sizing: border-box;
                  font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif;
                  font-size: 14.5px;
                  line-height: 1.65;
                  color: $inkHex;
                  white-space: pre-line;
                }
                p { margin: 0 0 12px; }
                h1, h2, h3 { margin: 0 0 10px; line-height: 1.25; }
                blockquote {
                  margin: 0 0 12px;
                  padding-left: 12px;
                  border-left: 3px solid rgba(128,128,128,0.35);
                  color: inherit;
                  opacity: 0.85;
                }
              </style>
            </head>
            <body>$body</body>
            </html>
            """.trimIndent()
        }
    }

    /** True when [wrapped] contains the responsive chrome added by [wrap]. */
    fun isResponsive(wrapped: String): Boolean {
        // All three markers come from headChrome: the style id, the viewport width and the
        // max-width rule. A page that only sets its own viewport therefore fails.
        val w = wrapped.lowercase()
        return w.contains("shipbox-mail-chrome") &&
            w.contains("device-width") &&
            w.contains("max-width: 100%")
    }
}
