/*
 * Box pane that shows signing progress. Callers set the total and processed counts, then call
 * updateMeter to refresh the BXML-bound label and meter.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.l10n.LocaleUtils;

import java.net.URL;

import org.apache.pivot.beans.BXML;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.BoxPane;
import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.Meter;

public class AssinaturaDocumentosBoxPane extends BoxPane implements Bindable {

    @BXML private Label label;
    @BXML private Meter meter;

    private int totalSignables = 0;
    private int totalProcessedSignables = 0;

    @Override
    public void initialize(Map<String, Object> namespace, URL location, Resources resources) {
    }

    /**
     * While documents remain, the label shows the localized count with the 1-based number of the
     * document in progress, and the meter shows the fraction done. With 2 of 5 processed, the
     * label gets 3 and 5 and the meter gets 0.4. A zero total or all processed fills the meter and
     * leaves the label unchanged.
     */
    public void updateMeter() {
        if (totalProcessedSignables != totalSignables && totalSignables != 0) {
            label.setText(String.format(LocaleUtils.getLocalizedMessage(AssinaturaDocumentosBoxPane.class, "documentCountLabel"),
                    totalProcessedSignables + 1, totalSignables));
            meter.setPercentage((double) totalProcessedSignables / totalSignables);
        } else {
            meter.setPercentage(1);
        }
    }

    public void setTotalSignables(int signableCount) {
        this.totalSignables = signableCount;
    }

    public void setTotalProcessedSignables(int totalProcessedSignables) {
        this.totalProcessedSignables = totalProcessedSignables;
    }
}
