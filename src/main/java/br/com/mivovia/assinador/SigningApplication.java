/*
 * Surface a signing flow talks to: it supplies the SignableIOProvider, takes the application
 * status and the total and processed signable counts, and signs a given SignableIO.
 */
package br.com.mivovia.assinador;

import br.com.mivovia.assinador.gui.ApplicationStatus;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.assinatura.assinador.signable.SignableIOProvider;

public interface SigningApplication {

    SignableIOProvider getSignableIOProvider();

    void setApplicationStatus(ApplicationStatus applicationStatus);

    void setTotalSignables(int totalSignables);

    void setTotalProcessedSignables(int totalProcessedSignables);

    void sign(SignableIO signableIO);

}
