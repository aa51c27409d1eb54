/*
 * Wraps another identity-row comparator and, when it ties, orders rows by id ascending.
 */
package mail.shipbox.app.data

class EmailIdTieBreakComparator(private val primary: Comparator<IdentityRow?>) : Comparator<IdentityRow?> {
    override fun compare(a: IdentityRow?, b: IdentityRow?): Int {
        val cmp = primary.compare(a, b)
        return if (cmp != 0) cmp else compareValues(a!!.id, b!!.id)
    }
}
