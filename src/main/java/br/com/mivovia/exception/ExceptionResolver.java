/*
 * Maps any Throwable to a SystemTypedException by searching the throwable and its cause chain for
 * known exception types. The static resolve builds a one-shot resolver that holds the throwable.
 * resolveException then tries each per-type resolver in a fixed order, and each returns null when
 * its type is absent so the next one can run. Anything left unmatched is wrapped with the
 * unexpected-exception code.
 */
package br.com.mivovia.exception;

import br.com.mivovia.assinatura.keyStoreLoader.KeyStoreLoaderException;

import java.net.ConnectException;
import java.security.ProviderException;

import javax.ws.rs.WebApplicationException;

public class ExceptionResolver {

    private Throwable throwable;

    private ExceptionResolver(final Throwable t) {
        throwable = t;
    }

    /**
     * ProviderException here is java.security's; null means none appears anywhere in the chain.
     */
    private SystemTypedException resolveKeyStoreException() {
        ProviderException exception = ExceptionUtils.extractType(throwable, ProviderException.class);
        return exception == null ? null : KeyStoreLoaderException.resolve(exception);
    }

    private SystemTypedException resolveConnectException() {
        ConnectException exception = ExceptionUtils.extractType(throwable, ConnectException.class);
        return exception == null ? null : br.com.mivovia.exception.web.ConnectException.resolve(exception);
    }

    private SystemTypedException resolveWebApplicationException() {
        WebApplicationException exception = ExceptionUtils.extractType(throwable, WebApplicationException.class);
        return exception == null ? null : br.com.mivovia.exception.web.WebApplicationException.resolve(exception);
    }

    private SystemTypedException resolveUnknownException() {
        return SystemTypedException.createException(ErrorCode.UNEXPECTED_EXCEPTION, throwable);
    }

    private SystemTypedException resolveException() {

        // An already typed exception is returned as it is, so resolving it again adds no extra
        // wrapper.
        if (throwable instanceof SystemTypedException) {
            return (SystemTypedException) throwable;
        }

        // The order sets priority: if the chain holds both a java.net.ConnectException and a
        // WebApplicationException, the connect code wins, whichever of them is outermost.
        SystemTypedException exception;
        if ((exception = resolveConnectException()) != null)
            return exception;
        if ((exception = resolveWebApplicationException()) != null)
            return exception;
        if ((exception = resolveKeyStoreException()) != null)
            return exception;
        return resolveUnknownException();
    }

    public static SystemTypedException resolve(final Throwable throwable) {
        return new ExceptionResolver(throwable).resolveException();
    }

}
