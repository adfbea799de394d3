/*
 * Contract for numeric error codes, plus a shared fallback code for failures nothing else
 * recognises.
 */
package br.com.mivovia.exception;

public interface ErrorCode {

    public static final ErrorCode UNEXPECTED_EXCEPTION = new UnexpectedException();

    int getErrorCode();

}
