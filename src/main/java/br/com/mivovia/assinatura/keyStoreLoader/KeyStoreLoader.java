/*
 * Contract for key-store loaders: set a callback handler, fluently, then call load to get an
 * opened key store.
 */
package br.com.mivovia.assinatura.keyStoreLoader;

import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

public interface KeyStoreLoader {
	KeyStore load();
	KeyStoreLoader setCallbackHandler(CallbackHandler callbackHandler);
}
