/*
 * Turns each exception into a non-modal error alert over the given window and logs it as JSON
 * under MainWindow's logger. Every alert stays in a shared list until closed. Each alert's close
 * listener shares that list and exits the application once the list is empty and signing is done.
 * hasUnhandledExceptions reports whether any alert is still open.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.assinador.ApplicationStatusProvider;
import br.com.mivovia.assinador.ExceptionHandler;
import br.com.mivovia.assinador.rest.signable.TokenLifeCycleException;
import br.com.mivovia.exception.ExceptionResolver;
import br.com.mivovia.exception.SystemTypedException;
import br.com.mivovia.l10n.LocaleUtils;
import br.com.mivovia.log.Logging;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.ApplicationContext;
import org.apache.pivot.wtk.MessageType;
import org.apache.pivot.wtk.Window;

class ExceptionHandlerHolder implements ExceptionHandler {
    /**
     * Synchronized because alerts are added from whichever thread reports an error and removed by
     * the close listener on the UI thread.
     */
    private final List<Alert> exceptionStack = Collections.synchronizedList(new ArrayList<Alert>());
    private final ApplicationStatusProvider applicationStatusProvider;
    private final Window window;
    private boolean endOnClose;

    ExceptionHandlerHolder(ApplicationStatusProvider applicationStatusProvider, Window window) {
        this.window = window;
        this.applicationStatusProvider = applicationStatusProvider;
        this.endOnClose = false;
    }

    @Override
    public void handleException(Exception e) {
        // Resolves any exception into a SystemTypedException, whose error code and properties
        // drive the message and the log entry.
        final SystemTypedException exception = ExceptionResolver.resolve(e);
        endOnClose = endOnClose || exception.getErrorCode() instanceof TokenLifeCycleException;
        String errorMessage = exception.getLocalizedMessage();
        final Alert alert = new Alert(errorMessage);
        alert.setMessageType(MessageType.ERROR);
        alert.setModal(false);
        // Added before the alert opens, so hasUnhandledExceptions is already true when this method
        // returns.
        exceptionStack.add(alert);
        // Opening the alert is deferred to the UI thread
        ApplicationContext.queueCallback(new Runnable() {
            @Override
            public void run() {
                alert.open(window, new CloseApplicationOnDialogClose(exceptionStack, applicationStatusProvider));
            }
        });
        logException(exception, MainWindow.class, errorMessage);
    }

    /**
     * Builds one JSON object keyed by the error code's locale key, with the serialized properties
     * as its value. Key "k" with properties {"n":1} gives {"k":{"n":1}}.
     */
    private void logException(SystemTypedException exception, Class<?> capturingClass, String message) {
        StringBuilder sb = new StringBuilder();
        sb
                .append("{\"")
                .append(LocaleUtils.getLocaleKey(exception.getErrorCode()))
                .append("\":")
                .append(new Gson().toJson(exception.getProperties()))
                .append("}");

        Logging.getLogProvider(capturingClass)
                .error(sb.toString(), exception);
    }

    @Override
    public boolean hasUnhandledExceptions() {
        return !exceptionStack.isEmpty();
    }
}
