/*
 * The backend's profile answer; FavouritesIntentService reads the favourite stops from its user
 * info.
 */
package it.fenvivo.generic.rest.response.accounts;

import it.fenvivo.generic.rest.response.base.Response;

/**
 * The signed-in user's profile.
 */
public class ProfileResponse extends Response {
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
