/*
 * Orders identity rows with non-default rows first and default rows last.
 */
package mail.shipbox.app.data

class DefaultFirstComparator : Comparator<IdentityRow?> {
    override fun compare(a: IdentityRow?, b: IdentityRow?): Int =
        compareValues(if (a!!.isDefault) 1 else 0, if (b!!.isDefault) 1 else 0)
}
