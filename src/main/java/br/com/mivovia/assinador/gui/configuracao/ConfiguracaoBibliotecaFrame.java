/*
 * Maximized frame that shows the PKCS#11 library path kept in the persisted configuration and lets
 * the user replace it with a file browser sheet. Pressing the select button opens the sheet. When
 * the sheet closes with a confirmed result, its listener passes the absolute path to setLibrary on
 * this frame. setLibrary loads the configuration, stores the new path and queues a label refresh.
 * The back button only closes the frame.
 */
package br.com.mivovia.assinador.gui.configuracao;

import br.com.mivovia.assinador.Pkcs11LibraryHandler;
import br.com.mivovia.assinador.configuracao.Configuration;
import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;

import java.net.URL;

import org.apache.pivot.beans.BXML;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.DesktopApplicationContext;
import org.apache.pivot.wtk.FileBrowserSheet;
import org.apache.pivot.wtk.Frame;
import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.Sheet;
import org.apache.pivot.wtk.SheetCloseListener;

public class ConfiguracaoBibliotecaFrame extends Frame implements Bindable, Pkcs11LibraryHandler {

	@BXML
	private Label pkcs11Library;

	@BXML
	private PushButton selectLibraryButton;

	@BXML
	private PushButton voltarButton;

	/**
	 * Keeps the handler as a Pkcs11LibraryHandler, not the frame, and passes it on to the sheet's
	 * close listener so the chosen file reaches setLibrary.
	 */
	private static class SelectLibraryButtonPressListener implements ButtonPressListener {
		private final Pkcs11LibraryHandler handler;

		private SelectLibraryButtonPressListener(final Pkcs11LibraryHandler handler) {
			this.handler = handler;
		}

		/* (non-Javadoc)
		 * @see org.apache.pivot.wtk.ButtonPressListener#buttonPressed(org.apache.pivot.wtk.Button)
		 */
		public void buttonPressed(Button button) {
			final FileBrowserSheet fileBrowserSheet = new FileBrowserSheet();
			fileBrowserSheet.open(button.getWindow(), new SelectLibrarySheetCloseListener(this.handler));
		}
	}

	@Override
	public void initialize(final Map<String, Object> namespace, final URL location, final Resources resources) {
		this.setMaximized(true);

		// valores default para os campos
		pkcs11Library.setText(getLibrary());
		selectLibraryButton.getButtonPressListeners().add(new SelectLibraryButtonPressListener(this));

		voltarButton.getButtonPressListeners().add(new ButtonPressListener() {

			@Override
			public void buttonPressed(Button button) {
				close();
			}
		});

	}

	@Override
	public String getLibrary() {
		return ConfigurationLoader.load().getPkcs11Library();
	}

	@Override
	public void setLibrary(final String library) {
		final Configuration configuration = ConfigurationLoader.load();
		configuration.setPkcs11Library(library);
		ConfigurationLoader.store(configuration);
		// The label is refreshed from a new load of the configuration rather than from the
		// argument, so it shows what was actually stored; the update is queued for Pivot's UI
		// thread.
		DesktopApplicationContext.queueCallback(new Runnable() {

			@Override
			public void run() {
				pkcs11Library.setText(getLibrary());
			}
		});
	}

	private static class SelectLibrarySheetCloseListener implements SheetCloseListener {

		private final Pkcs11LibraryHandler pkcs11LibraryHandler;

		public SelectLibrarySheetCloseListener(Pkcs11LibraryHandler pkcs11LibraryHandler) {
			this.pkcs11LibraryHandler = pkcs11LibraryHandler;
		}

		/* (non-Javadoc)
		 * @see org.apache.pivot.wtk.SheetCloseListener#sheetClosed(org.apache.pivot.wtk.Sheet)
		 */
		@Override
		public void sheetClosed(Sheet sheet) {
			// A false result means the sheet was cancelled, so the stored library stays as it was.
			if (sheet.getResult()) {
				String selectedFile = ((FileBrowserSheet) sheet).getSelectedFile().getAbsolutePath();
				pkcs11LibraryHandler.setLibrary(selectedFile);
			}
		}
	}
}
