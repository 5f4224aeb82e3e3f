package it.fenvivo.generic.rest.response.appmanager;

import it.fenvivo.generic.rest.response.base.Response;

/**
 * The answer to a device registration: the registration the backend now holds.
 */
public class RegisterDeviceResponse extends Response {
    private String registrationId;

    public String getRegistrationId() {
        return registrationId;
    }
}
