// Stand-in for the ticket-billing service, which can't be reached here: nothing gets paid.
package unnamed

import it.fenvivo.generic.model.planner.SearchResult

/**
 * Answers whether the ticket of a trip was paid: never, unless a test sets [paid].
 */
object TicketBilling {
    @JvmStatic
    var paid: Boolean = false

    @JvmStatic
    fun purchase(departure: SearchResult, destination: SearchResult, agencyId: String?): Boolean = paid
}
