package it.fenvivo.generic.model.planner;

/**
 * A place chosen in the planner: a named point, or the user's own position.
 */
public class SearchResult {
    private String name;
    private LatLng latLng;
    private boolean userPosition;

    public SearchResult(String name, LatLng latLng, boolean userPosition) {
        this.name = name;
        this.latLng = latLng;
        this.userPosition = userPosition;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public boolean isUserPosition() {
        return userPosition;
    }
}
