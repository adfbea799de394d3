/*
 * Pane that lets the user choose the certificate container to sign with. Each time the pane
 * becomes visible, it rebuilds its menu from the controller's container list and preselects the
 * first entry. Menu items change the selection. The confirm button, or Enter on the menu button,
 * hands the selection to the controller and moves the application to READY_TO_SIGN. The controller
 * and the signing application must both be set before the pane is shown and confirmed.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.assinador.SigningApplication;
import br.com.mivovia.certificado.X509CertificateContainer;

import java.awt.event.KeyEvent;
import java.net.URL;

import org.apache.pivot.beans.BXML;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.Action;
import org.apache.pivot.wtk.BoxPane;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.Component;
import org.apache.pivot.wtk.ComponentKeyListener;
import org.apache.pivot.wtk.ComponentListener;
import org.apache.pivot.wtk.Keyboard;
import org.apache.pivot.wtk.Menu;
import org.apache.pivot.wtk.MenuButton;
import org.apache.pivot.wtk.PushButton;

public class SelectCertificatePane extends BoxPane implements Bindable {
    private SigningApplication signingApplication;
    private X509CertificateContainerController certChainPicker;
    /**
     * The current choice, shown on the menu button. It is null when the container list was empty.
     */
    private X509CertificateContainer selectedContainer;
    @BXML
    private MenuButton aliases;
    @BXML
    private Menu aliasesMenu;
    @BXML
    private PushButton confirmButton;

    public void setSigningApplication(final SigningApplication signingApplication) {
        this.signingApplication = signingApplication;
    }

    public void setCertChainAliasPicker(
            final X509CertificateContainerController certChainAliasPicker) {
        this.certChainPicker = certChainAliasPicker;
    }

    private void selectCertificateContainer(final X509CertificateContainer x509CertificateContainer) {
        // The container object itself becomes the menu button's data, and a null container leaves
        // the button without data.
        aliases.setButtonData(x509CertificateContainer);
        selectedContainer = x509CertificateContainer;
    }

    private void updateAliases() {
        // Until the controller is set, there is nothing to list and the existing menu is kept.
        if (certChainPicker == null) {
            return;
        }
        // The menu is rebuilt from scratch on each call, so entries from an earlier showing do not
        // pile up.
        aliasesMenu.getSections().clear();
        final Menu.Section section = new Menu.Section();
        aliasesMenu.getSections().add(section);
        X509CertificateContainer firstCertificateContainer = null;
        for (final X509CertificateContainer x509CertificateContainer : certChainPicker.getCertificateContainers()) {
            // The first container listed is preselected. With no containers it stays null, the
            // selection is cleared, and confirming does nothing.
            if (firstCertificateContainer == null) {
                firstCertificateContainer = x509CertificateContainer;
            }
            final Menu.Item item = new Menu.Item(x509CertificateContainer);
            item.setAction(new Action() {
                @Override
                public void perform(final Component component) {
                    // The container is read back from the clicked item's button data, where it was
                    // stored when the item was built.
                    X509CertificateContainer x509CertificateContainer = (X509CertificateContainer) ((Menu.Item) component).getButtonData();
                    selectCertificateContainer(x509CertificateContainer);
                }
            });
            section.add(item);
        }
        selectCertificateContainer(firstCertificateContainer);
    }

    void confirmSelectedCertificate() {
        // With no selection, confirming leaves the status unchanged.
        if (selectedContainer != null) {
            certChainPicker.setCertificateContainer(selectedContainer);
            // The container is set on the controller before the status change, so it is already in
            // place when READY_TO_SIGN moves the flow into signing.
            signingApplication.setApplicationStatus(ApplicationStatus.READY_TO_SIGN);
        }
    }

    @Override
    public void initialize(Map<String, Object> namespace, URL location, Resources resources) {
        confirmButton.getButtonPressListeners().add(new ButtonPressListener() {
            @Override
            public void buttonPressed(Button button) {
                confirmSelectedCertificate();
            }
        });
        aliases.getComponentKeyListeners().add(new ComponentKeyListener.Adapter() {
            @Override
            public boolean keyReleased(Component component, int keyCode, Keyboard.KeyLocation keyLocation) {
               // Enter on the menu button confirms just like the button press and returns true to
               // mark the key as consumed. Other keys return false and are passed on.
               switch (keyCode) {
                case KeyEvent.VK_ENTER:
                    confirmSelectedCertificate();
                    return true;
                default:
                    return false;
                }
            }
        });
        getComponentListeners().add(new ComponentListener.Adapter() {
            @Override
            public void visibleChanged(final Component component) {
                // Reloading on each show picks up the current container list. Focus moves to the
                // menu button so that Enter can confirm without a mouse.
                if (component.isVisible()) {
                    updateAliases();
                    aliases.requestFocus();
                }
            }
        });
    }

}
