package it.fenvivo.generic.rest.response.base;

import java.util.Map;

/**
 * A backend answer. An error answer carries errorCode, errorMessage and fieldErrors (field name →
 * message); the HTTP status is kept beside them. An expired session is a 401 whose errorCode is
 * "session_expired".
 */
public class Response {
    private String errorCode;
    private String errorMessage;
    private Map<String, String> fieldErrors;
    private transient int httpStatus;

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public boolean isSuccess() {
        return httpStatus >= 200 && httpStatus < 300;
    }

    /** True for any 401, an expired session included. */
    public boolean isUnauthorized() {
        return httpStatus == 401;
    }

    public boolean isSessionExpired() {
        return isUnauthorized() && "session_expired".equals(errorCode);
    }

    /** A failure that carries a message to show. */
    public boolean isError() {
        return !isSuccess() && hasErrorMessage();
    }

    public boolean hasErrorMessage() {
        return errorMessage != null && !errorMessage.isEmpty();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasFieldError(String name) {
        return fieldErrors != null && fieldErrors.containsKey(name);
    }

    public String getFieldError(String name) {
        return fieldErrors == null ? null : fieldErrors.get(name);
    }
}
