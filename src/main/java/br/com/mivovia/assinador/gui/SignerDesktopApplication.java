package br.com.mivovia.assinador.gui;

import br.com.mivovia.assinador.KeepAliveRobot;
import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;
import br.com.mivovia.assinador.rest.api.ConfiguracoesAssinador;
import br.com.mivovia.assinador.rest.api.TokenAssinaturaBaseResource;
import br.com.mivovia.assinador.rest.signable.SignableIOProviderRest;
import br.com.mivovia.connection.RestClientFactory;
import br.com.mivovia.exception.ErrorCode;
import br.com.mivovia.exception.SystemTypedException;
import br.com.mivovia.l10n.LocaleUtils;
import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.pivot.beans.BXMLSerializer;
import org.apache.pivot.collections.Map;
import org.apache.pivot.serialization.SerializationException;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.Application;
import org.apache.pivot.wtk.DesktopApplicationContext;
import org.apache.pivot.wtk.Dialog;
import org.apache.pivot.wtk.DialogCloseListener;
import org.apache.pivot.wtk.Display;
import org.apache.pivot.wtk.MessageType;
import org.apache.pivot.wtk.Window;
import org.apache.pivot.wtk.WindowStateListener;

/**
 * Pivot application of the signer
 *
 *
 */
public class SignerDesktopApplication implements Application {

	/**
	 * Nome da propriedade de idioma.
	 */
	public static final String LANGUAGE_PROPERTY_NAME = "language";

	/**
	 * Neste bloco é configurado o arquivo de configuração de logs.
	 */
	static {
		// Keeps a log4j configuration file already given as a system property and falls back to
		// META-INF/log4j.xml only when none is set. Static initializers run in textual order, so
		// this runs before LOG below is created.
		System.setProperty("log4j.configurationFile", System.getProperty("log4j.configurationFile", "META-INF/log4j.xml"));
	}

	private static final LogProvider LOG = Logging.getLogProvider(SignerDesktopApplication.class);

	private Display display;

	private Window window;

	/**
	 * Method called when the application starts
	 *
	 * @param display
	 * @param properties
	 */
	@Override
	public void startup(final Display display, final Map<String, String> properties) throws Exception {
		this.display = display;

		// When main could not read the JSON settings, it passes the error text as
		// "--exception=...". Pivot hands that to startup as the "exception" property, which is
		// shown here.
		ConfiguracoesAssinador configuration = ConfigurationLoader.load().getConfiguracoesAssinador();

		if (configuration == null) {
			window = this.createErrorMessageWindow(MessageType.ERROR, properties.get("exception"));
		} else {
			window = createMainWindow(configuration);
			// createMainWindow returns null after it has already opened an error window. That
			// window exits the application when dismissed, so no close listener or host sizing is
			// needed.
			if (window != null) {
				this.registerWindowCloseListener(window, configuration);
				DesktopApplicationContext.sizeHostToFit(window);
			}
		}
	}

	@Override
	public void resume() throws Exception {
	}

	@Override
	public void suspend() throws Exception {
	}

	/**
	 * Method called when the application is closing
	 */
	@Override
	public boolean shutdown(final boolean optional) throws Exception {
		LOG.debug("STARTING TO CLOSE WINDOWS");
		this.closeWindows();
		LOG.debug("DONE CLOSING WINDOWS");
		// Returning false lets the shutdown go ahead.
		return false;
	}

	/**
	 * Registers a listener that, when the window closes, notifies the server
	 * that the processing was cancelled (if the signature phase is not done)
	 * and stops the keep alive robot
	 *
	 * @param window
	 */
	private void registerWindowCloseListener(final Window window, final ConfiguracoesAssinador configuration) {

		window.getWindowStateListeners().add(new WindowStateListener.Adapter() {

			@Override
			public void windowClosed(Window window, Display display, Window owner) {
				LOG.debug("CLOSING WINDOW " + window.getName() + " " + window.getTitle());

				if (MainWindow.class.isInstance(window)) {
					MainWindow mainWindow = (MainWindow) window;
					// Cancellation is reported to the server only for the main window, and only
					// while the signature phase is not done.
					if (!ApplicationStatus.SIGNATURE_PHASE_DONE.equals(mainWindow.getApplicationStatus())) {
						getTokenAssinaturaBaseResource(configuration)
							.getTokenAssinaturaResource(configuration.getToken())
							.processamentoCancelado();
					}
				}

				KeepAliveRobot.stop();

				// These calls only request finalization and collection before the thread count is
				// logged. Neither is guaranteed to complete first.
				Runtime.getRuntime().runFinalization();
				Runtime.getRuntime().gc();
				LOG.debug("DONE CLOSING WINDOW " + window.getName() + " " + window.getTitle() + " remaining " + Thread.activeCount() + " active threads");
			}

		});
	}

	/**
	 * Builds a new REST client on every call: once when the main window opens and again when it
	 * closes.
	 */
	private TokenAssinaturaBaseResource getTokenAssinaturaBaseResource(final ConfiguracoesAssinador configuration) {
		return RestClientFactory.create(TokenAssinaturaBaseResource.class, configuration.getUrl());
	}

	/**
	 * This is where the main window is created. The objects needed in the
	 * BXML namespace are created and placed in the namespace: the application
	 * object itself, the execution configuration and the document signature
	 * IO provider.
	 *
	 * @return
	 * @throws IOException
	 * @throws SerializationException
	 */
	private Window createMainWindow(ConfiguracoesAssinador configuration) throws IOException, SerializationException {

		// The namespace entries must be in place before readObject, because the BXML refers to
		// them while it is read. Any failure, including the server request for the execution
		// configuration, ends in an error window that exits on close. The SystemTypedException
		// message is shown as is; anything else gets the generic UNEXPECTED_EXCEPTION text.
		try {
			BXMLSerializer bxmlSerializer = new BXMLSerializer();
			bxmlSerializer.getNamespace().put("application", this);
			bxmlSerializer.getNamespace().put("executionConfiguration", this.getTokenAssinaturaBaseResource(configuration).getExecutionConfiguration());
			bxmlSerializer.getNamespace().put("documentSignatureIOProvider", new SignableIOProviderRest(configuration));

			URL bxmlURL = MainWindow.class.getResource("mainWindow.bxml");
			Resources resources = LocaleUtils.getResources();
			MainWindow newWindow = (MainWindow) bxmlSerializer.readObject(bxmlURL, resources);

			newWindow.open(this.display);
			return newWindow;
		} catch (SystemTypedException e) {
			this.createErrorMessageWindow(MessageType.ERROR, e.getLocalizedMessage());
			LOG.error(e);
			return null;
		} catch (Exception e) {
			this.createErrorMessageWindow(MessageType.ERROR, new SystemTypedException(ErrorCode.UNEXPECTED_EXCEPTION).getLocalizedMessage());
			LOG.error(e);
			return null;
		}
	}

	/**
	 * Create a new window to show a message
	 *
	 * @param messageType
	 * @param message
	 * @return
	 */
	public Window createMessageWindow(MessageType messageType, String message) {
		// Nothing here closes the host window after the alert is dismissed.
		Window window = new Window();
		window.open(this.display);
		Alert.alert(messageType, message, window);
		return window;
	}

	/**
	 * Create a new window to show a message.
	 * This window will close the application when the user close the message
	 * dialog.
	 *
	 * @param messageType
	 * @param message
	 * @return
	 */
	public Window createErrorMessageWindow(MessageType messageType, String message) {
		// Dismissing the alert ends the whole application through exit().
		Window window = new Window();
		window.open(this.display);
		Alert.alert(messageType, message, window, new DialogCloseListener() {

			@Override
			public void dialogClosed(Dialog dialog, boolean modal) {
				exit();
			}

		});
		return window;
	}

	/**
	 * Closes the application window, if there is one.
	 */
	private void closeWindows() {
		if (window != null) {
			window.close();
		}
	}

	/**
	 * Limits each number of "java.vm.version" to 127, keeping the build suffix,
	 * since Pivot does not accept greater values.
	 */
	static void sanitizePivotVmVersion() {
		// Example: "1.8.0_292-b10" gives revision "1.8.0_292" and build "b10". The number 292 is
		// capped, giving "1.8.0_127-b10". Only the first "-" splits off the build, and parts after
		// the third dot are dropped. A non-numeric part such as "2+9" throws
		// NumberFormatException, and so does an empty version.
		String version = System.getProperty("java.vm.version");

		LOG.debug("Versão do java encontrada: " + version);

		StringBuilder sb = new StringBuilder();
		String build = null;

		int i = version.indexOf("-");

		String revision;
		if (i == -1) {
			revision = version;
		} else {
			revision = version.substring(0, i);
			build = version.substring(i + 1);
		}

		String[] revisionNumbers = revision.split("\\.");
		if (revisionNumbers.length > 0) {
			sb.append(Math.min(Integer.parseInt(revisionNumbers[0]), 127));
			if (revisionNumbers.length > 1) {
				sb.append(".").append(Math.min(Integer.parseInt(revisionNumbers[1]), 127));
				if (revisionNumbers.length > 2) {
					String[] maintenanceRevisionNumbers = revisionNumbers[2].split("_");
					if (maintenanceRevisionNumbers.length > 0) {
						sb.append(".").append(Math.min(Integer.parseInt(maintenanceRevisionNumbers[0]), 127));
						if (maintenanceRevisionNumbers.length > 1) {
							sb.append("_").append(Math.min(Integer.parseInt(maintenanceRevisionNumbers[1]), 127));
						}
					}
				}
			}
		}
		if (build != null) {
			sb.append("-").append(build);
		}

		// Overwrites the property for the rest of the JVM's life.
		System.setProperty("java.vm.version", sb.toString());

		LOG.debug("Versão do java atualizada para: " + sb.toString());
	}

	public static void main(String[] args) {

		// Started before anything else; the window close listener stops it.
		KeepAliveRobot.start();

		List<String> params = new ArrayList<String>();

		// Pivot turns each "--name=value" argument into an entry of the properties map given to
		// startup.
		params.add("--resizable=false");

		try {
			/*
			 * As configurações são passadas como parâmetro, em JSON.
			 */
			ConfiguracoesAssinador configuracoesAssinador = new Gson().fromJson(args[0], ConfiguracoesAssinador.class);
			ConfigurationLoader.load().setConfiguracoesAssinador(configuracoesAssinador);
		} catch (Exception e) {
			String localizedMessage = LocaleUtils.getLocalizedMessage(e.getClass(), "SignerDesktopApplication.main");
			LOG.error(localizedMessage, e);
			// The application still starts, so the message can be shown in an error window.
			params.add("--exception=" + localizedMessage);
		}

		try {
			// Blocks main until Pivot's startup returns on the Swing event thread. Failures are
			// rethrown unchecked.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					DesktopApplicationContext.main(SignerDesktopApplication.class,
							params.toArray(new String[params.size()]));
				}
			});
		} catch (InterruptedException | InvocationTargetException e) {
			LOG.error("", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * This method is called upon exiting the application.
	 */
	public static void exit() {
		// Passing false marks the shutdown as not optional.
		DesktopApplicationContext.exit(false);
	}

}
