/*
 * The user profile carried by the login and profile answers. MainActivity greets the user by its
 * name and plans from its favourite stops, which FavouritesIntentService copies into the Stop box.
 */
package it.fenvivo.generic.rest.response.accounts;

import it.fenvivo.generic.model.infomobile.Stop;
import java.util.List;

/**
 * The signed-in user's profile and favourite stops.
 */
public class UserInfo {
    private String username;
    private String name;
    private String email;
    private List<Stop> favouriteStops;

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public List<Stop> getFavouriteStops() {
        return favouriteStops;
    }
}
