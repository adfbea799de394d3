/*
 * Accepts exceptions for handling and reports whether any remain unhandled.
 */
package br.com.mivovia.assinador;

public interface ExceptionHandler {
    void handleException(Exception exception);

    boolean hasUnhandledExceptions();
}
