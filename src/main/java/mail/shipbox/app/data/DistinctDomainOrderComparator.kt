package mail.shipbox.app.data

// Accounts missing from the order map sort last.
class DistinctDomainOrderComparator(private val order: Map<String, Int>) : Comparator<Account?> {
    /**
     * A null account throws; accounts absent from the map tie with each other.
     */
    override fun compare(a: Account?, b: Account?): Int =
        compareValues(order[a!!.id] ?: Int.MAX_VALUE, order[b!!.id] ?: Int.MAX_VALUE)
}
