/*
 * Picks a key-store loader by operating system and returns the key store it loads, from one shared
 * factory. The factory is a lazily created singleton holding a single callback handler, which
 * setCallbackHandler replaces for every caller and build passes on to the chosen loader.
 */
package br.com.mivovia.assinatura.keyStoreLoader;

import br.com.mivovia.exception.SystemTypedException;
import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

public class KeyStoreFactory {
	
	private static final LogProvider LOG = Logging.getLogProvider(KeyStoreFactory.class);
	
	private CallbackHandler callbackHandler;
	private static final class LazyLoader {
		private static final KeyStoreFactory INSTANCE = new KeyStoreFactory();
	}
	
	private KeyStoreFactory() {}
	
	public static KeyStoreFactory instance() {
		return LazyLoader.INSTANCE;
	}
	
	public KeyStoreFactory setCallbackHandler(CallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
		return this;
	}

	//get the current platform
	private static final String OS = System.getProperty("os.name").toLowerCase();
	
	public KeyStore build() {
		KeyStore keyStore = null;
		// Any os.name containing "win" uses the Windows loader, which ignores the callback
		// handler; every other platform goes to the PKCS#11 driver loader, which needs one.
		if (OS.contains("win")) {
			LOG.debug("Reading windows keystore");
			keyStore = new WindowsKeyStoreLoader()
					.setCallbackHandler(callbackHandler)
					.load();
		} else {
			LOG.debug(String.format("Reading '%s' keystore", OS));
			keyStore = new DriverKeyStoreLoader()
					.setCallbackHandler(callbackHandler)
					.load();
		}
		
		// Both loaders signal failure by throwing, so this covers only a null return.
		if (keyStore == null) {
			LOG.error(String.format("Failed to load '%s' keystore", OS));
			throw new SystemTypedException(KeyStoreLoaderException.FAILED_TO_LOAD_KEYSTORE);
		}
		
		return keyStore;
	}

}
