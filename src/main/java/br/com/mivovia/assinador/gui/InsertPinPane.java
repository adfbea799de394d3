/*
 * PIN entry pane. Enter in the password field or a press of the submit button passes the field's
 * text to the SubmitPinAction, and Escape clears the field. The field takes focus whenever the
 * pane becomes visible.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.assinador.SubmitPinAction;

import java.net.URL;

import org.apache.pivot.beans.BXML;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.BoxPane;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.Component;
import org.apache.pivot.wtk.ComponentKeyListener;
import org.apache.pivot.wtk.ComponentListener;
import org.apache.pivot.wtk.Keyboard;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.TextInput;

public class InsertPinPane extends BoxPane implements Bindable {

    @BXML
    private PushButton submitButton;
    @BXML
    private TextInput passwordInput;

    /**
     * Must be set before the user submits; it is not checked for null.
     */
    private SubmitPinAction submitPinAction;

    public void setSubmitPinAction(SubmitPinAction submitPinAction) {
        this.submitPinAction = submitPinAction;
    }

    private void submitPasswordInput() {
        // Sends the text as typed; the field is not cleared after submitting.
        submitPinAction.submit(passwordInput.getText());
    }

    private void clearPasswordInput() {
        passwordInput.setText("");
    }

    @Override
    public void initialize(Map<String, Object> namespace, URL location, Resources resources) {
        // Runs after BXML binding, so the injected button and input are available here.
        passwordInput.getComponentKeyListeners().add(new PasswordInputKeyListeners(this));
        submitButton.getButtonPressListeners().add(new SubmitButtonPressListener(this));

        // Focuses the input each time the pane is shown, so the PIN can be typed at once.
        getComponentListeners().add(new ComponentListener.Adapter() {
            @Override
            public void visibleChanged(Component component) {
                if (component.isVisible()) {
                    passwordInput.requestFocus();
                }
            }
        });
    }

    /**
     * Static nested listeners reach the pane's private methods through the reference they hold.
     */
    private static class SubmitButtonPressListener implements ButtonPressListener {

        private InsertPinPane insertPinPane;

        public SubmitButtonPressListener(InsertPinPane insertPinPane) {
            this.insertPinPane = insertPinPane;
        }

        @Override
        public void buttonPressed(Button button) {
            insertPinPane.submitPasswordInput();
        }
    }

    private static class PasswordInputKeyListeners extends ComponentKeyListener.Adapter {
        private InsertPinPane insertPinPane;

        public PasswordInputKeyListeners(InsertPinPane insertPinPane) {
            this.insertPinPane = insertPinPane;
        }

        @Override
        public boolean keyReleased(Component component, int keyCode, Keyboard.KeyLocation keyLocation) {
            switch (keyCode) {
                case Keyboard.KeyCode.ENTER:
                    insertPinPane.submitPasswordInput();
                    return true;
                case Keyboard.KeyCode.ESCAPE:
                    insertPinPane.clearPasswordInput();
                    return true;
                default:
                    return false;
            }
        }
    }
}
