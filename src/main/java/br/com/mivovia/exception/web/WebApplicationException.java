/*
 * Error codes for HTTP failures, turning a JAX-RS WebApplicationException into the program's typed
 * exception.
 */
package br.com.mivovia.exception.web;

import br.com.mivovia.exception.ErrorCode;
import br.com.mivovia.exception.SystemTypedException;

public enum WebApplicationException implements ErrorCode {

    HTTP_ERROR(0x1);

    private final int errorCode;

    WebApplicationException(final int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Every HTTP error answer maps to HTTP_ERROR, with its status as the "status" property.
     */
    public static SystemTypedException resolve(final javax.ws.rs.WebApplicationException exception) {
        // The status is the HTTP code of the answer that failed, e.g. a 404 answer gives status
        // 404. The JAX-RS exception is handed to createException along with the code.
        return SystemTypedException.createException(HTTP_ERROR, exception)
                .set("status", exception.getResponse().getStatus());
    }

}
