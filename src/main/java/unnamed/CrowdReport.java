package unnamed;

import it.fenvivo.generic.model.planner.SearchResult;

/**
 * A crowding report of a trip, from one place to another.
 */
public class CrowdReport {
    private final SearchResult from;
    private final SearchResult to;

    public CrowdReport(SearchResult from, SearchResult to) {
        this.from = from;
        this.to = to;
    }

    public SearchResult getFrom() {
        return from;
    }

    public SearchResult getTo() {
        return to;
    }
}
