/*
 * Receives an ApplicationStatus each time a status change is pushed.
 */
package br.com.mivovia.assinador;

import br.com.mivovia.assinador.gui.ApplicationStatus;

public interface ApplicationStatusListener {
    void update(ApplicationStatus applicationStatus);
}
