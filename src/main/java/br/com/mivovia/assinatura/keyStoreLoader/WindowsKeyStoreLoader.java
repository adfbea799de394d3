/*
 * Opens the platform's Windows-MY certificate store with no stream and no password.
 * setCallbackHandler accepts a handler but keeps nothing, so no prompt is made.
 */
package br.com.mivovia.assinatura.keyStoreLoader;

import br.com.mivovia.exception.SystemTypedException;
import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.security.auth.callback.CallbackHandler;

class WindowsKeyStoreLoader implements KeyStoreLoader {

	private static final LogProvider LOG = Logging.getLogProvider(WindowsKeyStoreLoader.class);
	
	@Override
    public KeyStore load() {
		try {
			KeyStore keyStore = KeyStore.getInstance("Windows-MY");
			// With both arguments null, the store is read from the operating system rather than
			// from a file.
			keyStore.load(null, null);
			return keyStore;
		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
			LOG.error(e);
			// Every load failure is logged and rethrown as FAILED_TO_LOAD_KEYSTORE.
			throw SystemTypedException.createException(KeyStoreLoaderException.FAILED_TO_LOAD_KEYSTORE, e);
		}
	}

	@Override
	public KeyStoreLoader setCallbackHandler(CallbackHandler callbackHandler) {
		return this;
	}

}
