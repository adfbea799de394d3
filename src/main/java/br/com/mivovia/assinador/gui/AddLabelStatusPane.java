/*
 * Runnable that adds a Label with the stored message to the given status pane when run; the
 * constructor only keeps both values.
 */
package br.com.mivovia.assinador.gui;

import org.apache.pivot.wtk.Container;
import org.apache.pivot.wtk.Label;

class AddLabelStatusPane implements Runnable {
    private final Container container;
    private final String message;

    public AddLabelStatusPane(StatusPane statusPane, String localizedMessage) {
        this.container = statusPane;
        this.message = localizedMessage;
    }

    @Override
    public void run() {
        container.add(new Label(message));
    }
}
