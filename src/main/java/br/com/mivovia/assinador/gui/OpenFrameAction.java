/*
 * Menu action that opens the given frame, owned by the given window, each time the action is
 * performed.
 */
package br.com.mivovia.assinador.gui;

import org.apache.pivot.wtk.Action;
import org.apache.pivot.wtk.Component;
import org.apache.pivot.wtk.Frame;
import org.apache.pivot.wtk.Window;

class OpenFrameAction extends Action {
    private final Frame frame;
    private final Window window;

    public OpenFrameAction(final Frame frame, final Window window) {
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void perform(Component component) {
        frame.open(window);
    }
}
