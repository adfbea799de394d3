/*
 * Checks the proxy and library settings frames outside the main window. Each BXML is read with the
 * program's resources, and its components are found by id in the namespace. The effect is checked
 * in the saved settings and, for the proxy, in the JVM properties. The proxy test first saves a
 * default proxy, so the frame opens from a known state.
 */
package br.com.mivovia.assinador.gui.configuracao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.mivovia.assinador.configuracao.Configuration;
import br.com.mivovia.assinador.configuracao.Proxy;
import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;
import br.com.mivovia.l10n.LocaleUtils;

import javax.swing.SwingUtilities;

import org.apache.pivot.beans.BXMLSerializer;
import org.apache.pivot.collections.Map;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.Checkbox;
import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.TextInput;
import org.junit.Test;

/**
 * The two settings frames, read from their BXML with the program's resources, as mainWindow.bxml
 * includes them.
 */
public class JanelasDeConfiguracaoTest {

    /**
     * Both BXML files are resources beside ProxyFrame; the returned namespace maps ids to
     * components.
     */
    private static Map<String, Object> ler(String bxml) throws Exception {
        BXMLSerializer bxmlSerializer = new BXMLSerializer();
        bxmlSerializer.readObject(ProxyFrame.class.getResource(bxml), LocaleUtils.getResources());
        return bxmlSerializer.getNamespace();
    }

    @Test
    public void proxyFrameValidaAsPortasEGuardaOQueFoiDigitadoAoConfirmar() throws Exception {
        Configuration configuration = ConfigurationLoader.load();
        configuration.setProxy(new Proxy());
        ConfigurationLoader.store(configuration);
        Map<String, Object> campos = ler("proxyFrame.bxml");

        TextInput httpProxyPort = (TextInput) campos.get("httpProxyPort");
        // Empty, negative, above 65535 and non-numeric ports are all rejected by the field's
        // validation.
        for (String porta : new String[] { "", "-1", "65536", "80a" }) {
            httpProxyPort.setText(porta);
            assertFalse(porta, httpProxyPort.isTextValid());
        }
        ((Checkbox) campos.get("useManualProxyCheckbox")).setState(Button.State.SELECTED);
        ((TextInput) campos.get("httpProxyHost")).setText(" proxy.local ");
        // 65535 is the highest accepted port.
        httpProxyPort.setText("65535");
        assertTrue(httpProxyPort.isTextValid());
        ((TextInput) campos.get("noProxyFor")).setText("localhost, *.interno");
        ((PushButton) campos.get("confirmarButton")).press();

        // Confirming saved the trimmed host and the port as a number. It also split the comma
        // list, trimmed each entry and joined them with '|', filling the FTP list too.
        Proxy proxy = ConfigurationLoader.load().getProxy();
        assertFalse(proxy.isUseSystemProxy());
        assertEquals("proxy.local", proxy.getHttpProxyAddress().getHost());
        assertEquals(65535, proxy.getHttpProxyAddress().getPort());
        assertEquals("localhost|*.interno", proxy.getFtpNonProxyHosts().toString());
        // Storing also set the JVM proxy property.
        assertEquals("proxy.local", System.getProperty("http.proxyHost"));
    }

    @Test
    public void bibliotecaEscolhidaEGuardadaEMostrada() throws Exception {
        Map<String, Object> campos = ler("configuracaoBibliotecaFrame.bxml");
        ((ConfiguracaoBibliotecaFrame) ((Label) campos.get("pkcs11Library")).getWindow()).setLibrary("/opt/cartao/libcartao.so");
        assertEquals("/opt/cartao/libcartao.so", ConfigurationLoader.load().getPkcs11Library());
        // The label changes through a task queued on the Swing thread; an empty invokeAndWait
        // returns only after the tasks queued before it have run.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("/opt/cartao/libcartao.so", ((Label) campos.get("pkcs11Library")).getText());
    }
}
