package mail.shipbox.app.archive

import java.net.URI
import java.net.URLDecoder

data class AppConnectionLink(val origin: String, val code: String, val accountId: String?) {
    /**
     * Every field is left out, so logging the object or interpolating it into a string never
     * reveals the code.
     */
    override fun toString() = "AppConnectionLink(code=redacted)"
    companion object {
        fun parse(raw: String): AppConnectionLink {
            if (raw.length > 2048) throw IllegalArgumentException("Este QR code não é do ShipBox.")
            val uri = URI(raw)
            if (uri.scheme != "shipbox" || uri.host != "connect" || !uri.path.isNullOrEmpty() || uri.userInfo != null || uri.port != -1) {
                throw IllegalArgumentException("Este QR code não é do ShipBox.")
            }
            // Each parameter must occur exactly once in the given part.
            fun value(part: String?, key: String): String {
                // Names are compared up to the first '='. A null part becomes "", which yields one
                // empty entry and so no match. "origin=a&origin=b" yields two matches, and both
                // cases are rejected.
                val values = (part ?: "").split('&').filter { it.substringBefore('=') == key }
                if (values.size != 1) throw IllegalArgumentException("Este QR code não é do ShipBox.")
                return URLDecoder.decode(values.single().substringAfter('=', ""), "UTF-8")
            }
            val origin = value(uri.rawQuery, "origin")
            if (origin != "https://app.dashboard.example") throw IllegalArgumentException("Este QR code não é do ShipBox.")
            // The code is read from the fragment, not the query.
            val code = value(uri.rawFragment, "code")
            // The pattern requires sbap1_, 32 lowercase hex digits, a dot, then 64 lowercase hex
            // digits.
            if (!Regex("sbap1_[a-f0-9]{32}\\.[a-f0-9]{64}").matches(code)) throw IllegalArgumentException("Este QR code não é do ShipBox.")
            // Account is optional, but if the name appears it must appear exactly once, enforced
            // by value.
            val account = if ((uri.rawQuery ?: "").split('&').any { it.substringBefore('=') == "account" }) value(uri.rawQuery, "account") else null
            // A null account passes; only a present account that fails the pattern is rejected.
            if (account?.matches(Regex("[A-Za-z0-9_-]{1,128}")) == false) throw IllegalArgumentException("Este QR code não é do ShipBox.")
            return AppConnectionLink(origin, code, account)
        }
    }
}
