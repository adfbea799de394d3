/*
 * Error codes for network connection failures. resolve prints the message to standard output and
 * wraps the java.net.ConnectException under CONNECTION_REFUSED; that argument is never a
 * SystemTypedException, so createException builds a new wrapper each time.
 */
package br.com.mivovia.exception.web;

import br.com.mivovia.exception.ErrorCode;
import br.com.mivovia.exception.SystemTypedException;

public enum ConnectException implements ErrorCode {

    CONNECTION_REFUSED(0x1);

    private final int errorCode;

    ConnectException(final int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    public static SystemTypedException resolve(final java.net.ConnectException exception) {
        System.out.println(exception.getMessage());
        return SystemTypedException.createException(CONNECTION_REFUSED, exception);
    }

}
