/*
 * Vertical box pane, set up when Pivot binds it from BXML, that turns each application status it
 * receives into a localized message and queues a label showing it.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.l10n.LocaleUtils;

import java.net.URL;

import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.BoxPane;
import org.apache.pivot.wtk.DesktopApplicationContext;
import org.apache.pivot.wtk.Orientation;

public class StatusPane extends BoxPane implements Bindable
{
    @Override
    public void initialize( Map<String, Object> namespace, URL location, Resources resources )
    {
        setOrientation(Orientation.VERTICAL);
    }

    /**
     * Adds a label with the localized message of the given status.
     *
     * @param applicationStatus
     */
    public void setApplicationStatus(ApplicationStatus applicationStatus) {
        // The message key is the enum constant's name under ApplicationStatus; a null status
        // throws NullPointerException here.
        String localizedMessage = LocaleUtils.getLocalizedMessage(ApplicationStatus.class, applicationStatus.name());
        // Queuing defers the label addition to Pivot's UI thread, so the status can be reported
        // from any thread.
        DesktopApplicationContext.queueCallback( new AddLabelStatusPane( this, localizedMessage ) );
    }
}
