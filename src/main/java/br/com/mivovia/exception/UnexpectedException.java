/*
 * Fallback ErrorCode with code zero, used when no resolver recognises a failure.
 */
package br.com.mivovia.exception;

class UnexpectedException implements ErrorCode {

    private final int errorCode;

    UnexpectedException() {
        errorCode = 0x0;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

}
