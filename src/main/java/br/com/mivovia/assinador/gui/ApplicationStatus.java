/*
 * Lists the stages of the application, each with a progress fraction. SIGNATURE_PHASE_DONE uses
 * the no-argument constructor and so reports 1, the only full value; FAILED reports 0.
 */
package br.com.mivovia.assinador.gui;

public enum ApplicationStatus {
    INITIALIZING(0D),
    LOADING_KEYSTORE(0.2D),
    WAITING_PIN_NUMBER(0.4D),
    WAITING_CHOOSE_ALIAS(0.5D),
    READY_TO_SIGN(0.6D),
    SIGNING_DOCUMENTS(0.8D),
    SIGNATURE_PHASE_DONE,
    FAILED(0D);

    private final double percentage;

    private ApplicationStatus() {
        this(1D);
    }

    private ApplicationStatus(double percentage) {
        this.percentage = percentage;
    }

    public double getPercentage() {
        return percentage;
    }
}
