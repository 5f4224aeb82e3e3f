package it.fenvivo.generic.rest.response.infomobile;

import it.fenvivo.generic.rest.response.base.Response;
import java.util.List;
import unnamed.Itinerary;

/**
 * The answer to a route search: the itineraries found.
 */
public class PathResponse extends Response {
    private Result result;

    public Result getResult() {
        return result;
    }

    /** The planner's result. */
    public static class Result {
        private List<Itinerary> itineraries;

        public List<Itinerary> getItineraries() {
            return itineraries;
        }
    }
}
