/*
 * Frame that edits the persisted proxy settings: whether the system proxy is used, host and port
 * for HTTP, SSL and FTP, whether the HTTP proxy serves all protocols, and the hosts that bypass
 * the proxy. The Proxy in proxyConfiguration is the shared working state. It is reloaded from
 * storage when the frame opens and again whenever it closes. Both checkboxes write into it at once
 * and decide which fields are enabled. Only the confirm button copies the text fields into it and
 * stores it.
 */
package br.com.mivovia.assinador.gui.configuracao;

import br.com.mivovia.assinador.configuracao.Address;
import br.com.mivovia.assinador.configuracao.Configuration;
import br.com.mivovia.assinador.configuracao.NonProxyHosts;
import br.com.mivovia.assinador.configuracao.Proxy;
import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;

import java.net.URL;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.pivot.beans.BXML;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.ButtonStateListener;
import org.apache.pivot.wtk.Checkbox;
import org.apache.pivot.wtk.Display;
import org.apache.pivot.wtk.Frame;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.TextInput;
import org.apache.pivot.wtk.Window;
import org.apache.pivot.wtk.WindowStateListener;
import org.apache.pivot.wtk.validation.Validator;

public class ProxyFrame extends Frame implements Bindable {

	@BXML
	private Checkbox useManualProxyCheckbox;
	@BXML
	private TextInput httpProxyHost;
	@BXML
	private TextInput httpProxyPort;
	@BXML
	private TextInput sslProxyHost;
	@BXML
	private TextInput sslProxyPort;
	@BXML
	private TextInput ftpProxyHost;
	@BXML
	private TextInput ftpProxyPort;
	@BXML
	private TextInput noProxyFor;
	@BXML
	private PushButton cancelarButton;
	@BXML
	private PushButton confirmarButton;
	@BXML
	private Checkbox useForAllProtocolsCheckbox;
	/**
	 * Working copy of the proxy settings, reassigned on every load and read by the enable logic
	 * and by the save.
	 */
	private Proxy proxyConfiguration;

	@Override
	public void initialize(final Map<String, Object> namespace, final URL location, final Resources resources) {

		this.getWindowStateListeners().add(new WindowStateListener.Adapter() {

			@Override
			public void windowClosed(Window window, Display display, Window opener) {
				loadProxyFromConfigurationFile();
			}

		});

		cancelarButton.getButtonPressListeners().add(new CancelarButtonPressListener(this));
		confirmarButton.getButtonPressListeners().add(new ConfirmarButtonPressListener(this));
		useManualProxyCheckbox.getButtonStateListeners().add(new UseManualProxyButtonStateListener(this));
		useForAllProtocolsCheckbox.getButtonStateListeners().add(new UseForAllProtocolsButtonStateListener(this));

		// Order matters: updateEnabledFieldStatus reads proxyConfiguration, so the load must run
		// first or that field would still be null.
		definirValidacaoCampos();
		loadProxyFromConfigurationFile();
		updateEnabledFieldStatus();
	}

	/**
	 * All three port fields share one validator. The five-digit pattern is checked before parsing,
	 * so parseInt never sees text long enough to overflow an int. For example, 70000 matches the
	 * pattern but fails the 65535 bound, and 123456 fails the pattern.
	 */
	private void definirValidacaoCampos() {
		// A port is a whole number from 0 to 65535.
		final Validator porta = texto -> texto.matches("\\d{1,5}") && Integer.parseInt(texto) <= 65535;
		httpProxyPort.setValidator(porta);
		sslProxyPort.setValidator(porta);
		ftpProxyPort.setValidator(porta);
	}

	/**
	 * The manual-proxy checkbox is stored inverted, as the negation of useSystemProxy.
	 */
	private void setUseManualProxy(boolean useManualProxy) {
		this.proxyConfiguration.setUseSystemProxy(!useManualProxy);
	}

	private void loadProxyFromConfigurationFile() {

		// With no stored proxy, a new Proxy supplies the defaults; the address and non-proxy host
		// getters below are dereferenced directly, so they must not return null.
		proxyConfiguration = ObjectUtils.defaultIfNull(ConfigurationLoader.load().getProxy(), new Proxy());

		useManualProxyCheckbox.setState(!proxyConfiguration.isUseSystemProxy() ? Button.State.SELECTED : Button.State.UNSELECTED);
		useForAllProtocolsCheckbox.setState(proxyConfiguration.isUseHttpProxyForAllProtocols() ? Button.State.SELECTED : Button.State.UNSELECTED);
		httpProxyHost.setText(ObjectUtils.defaultIfNull(proxyConfiguration.getHttpProxyAddress().getHost(), ""));
		httpProxyPort.setText(String.valueOf(proxyConfiguration.getHttpProxyAddress().getPort()));
		sslProxyHost.setText(ObjectUtils.defaultIfNull(proxyConfiguration.getHttpsProxyAddress().getHost(), ""));
		sslProxyPort.setText(String.valueOf(proxyConfiguration.getHttpsProxyAddress().getPort()));
		ftpProxyHost.setText(ObjectUtils.defaultIfNull(proxyConfiguration.getFtpProxyAddress().getHost(), ""));
		ftpProxyPort.setText(String.valueOf(proxyConfiguration.getFtpProxyAddress().getPort()));
		// Stored hosts are separated by '|' and shown with commas, e.g. a|b appears as a,b; only
		// the HTTP list is read, and saving writes one list to both HTTP and FTP.
		noProxyFor.setText(ObjectUtils.defaultIfNull(
			proxyConfiguration.getHttpNonProxyHosts().toString().replace('|', ','),
			""));
	}

	private void saveProxyToConfigurationFile() {
		// Splits on a comma, pipe or semicolon and drops surrounding spaces, e.g. "a , b;c|d"
		// yields a, b, c and d; an empty field yields one empty entry.
		String[] split = noProxyFor.getText().split("\\s*[,|;]\\s*");
		NonProxyHosts nonProxyHosts = new NonProxyHosts(split);

		// Each port is parsed in base 10; empty or non-numeric text throws NumberFormatException
		// here, before anything is stored.
		proxyConfiguration.setHttpProxyAddress(new Address(httpProxyHost.getText().trim(), Integer.parseInt(httpProxyPort.getText(), 10)));
		proxyConfiguration.setHttpsProxyAddress(new Address(sslProxyHost.getText().trim(), Integer.parseInt(sslProxyPort.getText(), 10)));
		proxyConfiguration.setFtpProxyAddress(new Address(ftpProxyHost.getText().trim(), Integer.parseInt(ftpProxyPort.getText(), 10)));
		// The checkbox states are read again at save time, so the stored flags match what the
		// screen shows.
		proxyConfiguration.setUseHttpProxyForAllProtocols(Button.State.SELECTED.equals(useForAllProtocolsCheckbox.getState()));
		proxyConfiguration.setUseSystemProxy(Button.State.UNSELECTED.equals(useManualProxyCheckbox.getState()));
		proxyConfiguration.setHttpNonProxyHosts(nonProxyHosts);
		proxyConfiguration.setFtpNonProxyHosts(nonProxyHosts);

		// A new load is taken so the other stored settings, such as the PKCS#11 library, are kept
		// and only the proxy is replaced.
		Configuration configuration = ConfigurationLoader.load();
		configuration.setProxy(proxyConfiguration);
		ConfigurationLoader.store(configuration);
	}

	/**
	 * The manual fields are editable only when the system proxy is off. SSL and FTP also need the
	 * HTTP proxy not to cover all protocols. For example, with manual on and all protocols on, the
	 * HTTP host and port, the checkbox and the bypass list are editable, but SSL and FTP are not.
	 */
	private void updateEnabledFieldStatus() {
		httpProxyHost.setEnabled(!proxyConfiguration.isUseSystemProxy());
		httpProxyPort.setEnabled(!proxyConfiguration.isUseSystemProxy());
		useForAllProtocolsCheckbox.setEnabled(!proxyConfiguration.isUseSystemProxy());
		noProxyFor.setEnabled(!proxyConfiguration.isUseSystemProxy());
		sslProxyHost.setEnabled(!proxyConfiguration.isUseSystemProxy() && !proxyConfiguration.isUseHttpProxyForAllProtocols());
		sslProxyPort.setEnabled(!proxyConfiguration.isUseSystemProxy() && !proxyConfiguration.isUseHttpProxyForAllProtocols());
		ftpProxyHost.setEnabled(!proxyConfiguration.isUseSystemProxy() && !proxyConfiguration.isUseHttpProxyForAllProtocols());
		ftpProxyPort.setEnabled(!proxyConfiguration.isUseSystemProxy() && !proxyConfiguration.isUseHttpProxyForAllProtocols());
	}

	public void setUseHttpProxyForAllProtocols(boolean useForAllProtocols) {
		this.proxyConfiguration.setUseHttpProxyForAllProtocols(useForAllProtocols);
	}

	private static class ConfirmarButtonPressListener implements ButtonPressListener {
		private ProxyFrame proxyFrame;

		public ConfirmarButtonPressListener(final ProxyFrame proxyFrame) {
			this.proxyFrame = proxyFrame;
		}

		@Override
		public void buttonPressed(Button button) {
			// Saving must come before closing: closing fires the window listener that reloads the
			// fields from storage, which would overwrite the typed values.
			proxyFrame.saveProxyToConfigurationFile();
			proxyFrame.close();
		}
	}

	private static class CancelarButtonPressListener implements ButtonPressListener {
		private ProxyFrame proxyFrame;

		public CancelarButtonPressListener(final ProxyFrame proxyFrame) {
			this.proxyFrame = proxyFrame;
		}

		@Override
		public void buttonPressed(Button button) {
			// Closing already triggers the listener's reload, and this call reloads again; either
			// way, the fields and the working copy return to the stored values.
			proxyFrame.close();
			proxyFrame.loadProxyFromConfigurationFile();
		}
	}

	private static class UseManualProxyButtonStateListener implements ButtonStateListener {
		private ProxyFrame proxyFrame;

		public UseManualProxyButtonStateListener(final ProxyFrame proxyFrame) {
			this.proxyFrame = proxyFrame;
		}

		@Override
		public void stateChanged(final Button button, final Button.State previousState) {
			// A toggle writes straight into the working copy and then recomputes which fields are
			// editable.
			proxyFrame.setUseManualProxy(Button.State.SELECTED.equals(button.getState()));
			proxyFrame.updateEnabledFieldStatus();
		}
	}

	private static class UseForAllProtocolsButtonStateListener implements ButtonStateListener {
		private ProxyFrame proxyFrame;

		public UseForAllProtocolsButtonStateListener(final ProxyFrame proxyFrame) {
			this.proxyFrame = proxyFrame;
		}

		@Override
		public void stateChanged(final Button button, final Button.State previousState) {
			// Same pattern for the all-protocols checkbox, whose state decides whether the SSL and
			// FTP fields are editable.
			proxyFrame.setUseHttpProxyForAllProtocols(Button.State.SELECTED.equals(button.getState()));
			proxyFrame.updateEnabledFieldStatus();
		}
	}
}
