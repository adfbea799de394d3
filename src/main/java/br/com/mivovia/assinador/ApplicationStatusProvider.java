/*
 * Lets callers query the current ApplicationStatus on demand instead of listening.
 */
package br.com.mivovia.assinador;

import br.com.mivovia.assinador.gui.ApplicationStatus;

public interface ApplicationStatusProvider {

    ApplicationStatus getApplicationStatus();

}
