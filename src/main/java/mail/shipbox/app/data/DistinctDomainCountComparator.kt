package mail.shipbox.app.data

// Ties are broken by identity count, accounts with more identities first.
class DistinctDomainCountComparator(
    private val primary: Comparator<Account?>,
    private val repository: MailRepository,
) : Comparator<Account?> {
    override fun compare(a: Account?, b: Account?): Int {
        var cmp = primary.compare(a, b)
        // Arguments are swapped, so more identities sorts first; each tie costs two identity
        // lookups.
        if (cmp == 0) cmp = compareValues(repository.listIdentities(b!!.id).size, repository.listIdentities(a!!.id).size)
        return cmp
    }
}
