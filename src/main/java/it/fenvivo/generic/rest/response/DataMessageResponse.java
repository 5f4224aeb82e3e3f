package it.fenvivo.generic.rest.response;

import it.fenvivo.generic.rest.response.base.Response;

/**
 * An answer whose data is a message for the user.
 */
public class DataMessageResponse extends Response {
    private String message;

    public String getMessage() {
        return message;
    }
}
