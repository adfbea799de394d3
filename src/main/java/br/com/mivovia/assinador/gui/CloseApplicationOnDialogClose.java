/*
 * Listens for dialog closes: removes the closed alert from the shared list of open alerts and
 * exits the desktop application once none remain and the status reports full progress.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.assinador.ApplicationStatusProvider;

import java.util.List;

import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.DesktopApplicationContext;
import org.apache.pivot.wtk.Dialog;
import org.apache.pivot.wtk.DialogCloseListener;

class CloseApplicationOnDialogClose implements DialogCloseListener {

    private List<Alert> alerts;
    private final ApplicationStatusProvider applicationStatusProvider;

    public CloseApplicationOnDialogClose(List<Alert> alerts, ApplicationStatusProvider applicationStatusProvider) {
        this.alerts = alerts;
        this.applicationStatusProvider = applicationStatusProvider;
    }

    @Override
    public void dialogClosed(Dialog dialog, boolean modal) {
        if (alerts.contains(dialog))
            alerts.remove(dialog);
        if (shouldClose())
            DesktopApplicationContext.exit();
    }

    public boolean shouldClose() {
        // Only SIGNATURE_PHASE_DONE has percentage 1, so a failed or unfinished run stays open; a
        // missing provider also never closes.
        boolean applicationDone = applicationStatusProvider != null && applicationStatusProvider.getApplicationStatus().getPercentage() == 1;
        return alerts.isEmpty() && applicationDone;
    }
}
