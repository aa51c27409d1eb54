/*
 * Checks whether message text is readable or is still-encoded binary, base64 or quoted-printable
 * data. Ratio tests run over the first 800 characters. The first failing check returns a Verdict
 * with a short reason code. Empty input counts as readable, while looksLikeSuspiciousPersisted
 * treats empty as not suspicious.
 */
package mail.shipbox.app.util

/**
 * Heuristic check for message text that is really undecoded binary, base64 or
 * quoted-printable data rather than readable text.
 */
object MimeTextiness {
    data class Verdict(val readable: Boolean, val reason: String = "")

    fun assess(text: String?): Verdict {
        val value = text?.trim().orEmpty()
        if (value.isEmpty()) return Verdict(true, "empty")
        val probe = value.take(800)
        val letters = probe.count { it.isLetter() }
        val digits = probe.count { it.isDigit() }
        val replacements = probe.count { it == '\uFFFD' || it == '\u0000' }
        /**
         * Codes 9 through 13 (tab, line feed, vertical tab, form feed, carriage return) are not
         * counted.
         */
        val controls = probe.count { ch ->
            ch.code < 9 || (ch.code in 14..31)
        }
        val symbolCount = (probe.count { it in "?[]{}<>|~`^\\" }).toDouble()
        /**
         * Coercing to at least 1 avoids division by zero; e.g. a 100-character probe with 9 U+FFFD
         * gives 0.09 > 0.08, so the result is "replacement_ratio".
         */
        val base = probe.length.coerceAtLeast(1).toDouble()
        if (replacements / base > 0.08) return Verdict(false, "replacement_ratio")
        if (controls / base > 0.05) return Verdict(false, "control_ratio")
        if (letters == 0 && probe.length >= 3) return Verdict(false, "no_letters")
        // Short fragments made up mostly of digits and symbols.
        if (probe.length <= 12 && letters < 3 && (digits + symbolCount.toInt()) >= 2) {
            return Verdict(false, "short_binary_soup")
        }
        /**
         * For example, "a [[ ]] {{ }} b c" (17 characters) has 3 letters and 8 symbols, giving
         * "punct_over_letters".
         */
        if (letters < 6 && symbolCount >= 2 && symbolCount >= letters) {
            return Verdict(false, "punct_over_letters")
        }
        if (looksLikeMostlyBase64(value)) return Verdict(false, "base64_blob")
        /**
         * Four or more "=XX" hex escapes combined with letters under a third of the probe suggest
         * quoted-printable text that was never decoded.
         */
        if (Regex("""=[0-9A-Fa-f]{2}""").findAll(probe).count() >= 4 && letters < probe.length / 3) {
            return Verdict(false, "undecoded_qp")
        }
        return Verdict(true)
    }

    fun isReadable(text: String?): Boolean = assess(text).readable

    /**
     * True when non-empty stored text looks like base64 or is otherwise not readable.
     */
    fun looksLikeSuspiciousPersisted(text: String?): Boolean {
        val value = text?.trim().orEmpty()
        if (value.isEmpty()) return false
        // The base64 test runs on the whole value rather than the 800-character probe.
        if (looksLikeMostlyBase64(value)) return true
        return !isReadable(value)
    }

    private fun looksLikeMostlyBase64(text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.length < 60) return false
        // The entire trimmed string must consist of base64 alphabet characters and line breaks, so
        // a single space or other punctuation makes this false.
        return Regex("""[A-Za-z0-9+/=\r\n]{60,}""").matches(trimmed)
    }
}
