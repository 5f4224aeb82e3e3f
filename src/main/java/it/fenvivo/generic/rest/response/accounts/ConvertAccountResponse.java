package it.fenvivo.generic.rest.response.accounts;

import it.fenvivo.generic.rest.response.base.Response;

/**
 * The answer to a credential login: the access token and the user's profile.
 */
public class ConvertAccountResponse extends Response {
    private String token;
    private UserInfo userInfo;

    public String getToken() {
        return token;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
