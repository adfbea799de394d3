/*
 * Loads a PKCS#11 token key store through a SunPKCS11 provider. load first asks the callback
 * handler for a library path and PIN, then builds a provider from an in-memory config naming that
 * library, installs it in place of any provider of the same name, and opens the key store with the
 * PIN. Failures become KeyStoreLoaderException codes, with specific PKCS#11 return codes picked
 * out of the exception chain. setCallbackHandler must be called before load, since
 * resolveCallbackHandler calls the handler directly; each load overwrites the library, password
 * and provider fields.
 */
package br.com.mivovia.assinatura.keyStoreLoader;

import br.com.mivovia.exception.SystemTypedException;
import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

class DriverKeyStoreLoader implements KeyStoreLoader {

	private static final LogProvider LOG = Logging.getLogProvider(DriverKeyStoreLoader.class);
	private static final String PKCS12 = "PKCS12";
	private static final String PKCS11 = "PKCS11";
	private static final String DRIVER_NAME = "sun.security.pkcs11.SunPKCS11";
	
    /**
     * Filled by resolveCallbackHandler and loadProvider during load, and keep the values of the
     * most recent load.
     */
    private String library;
    private char[] password;
    private CallbackHandler callbackHandler;
    private Provider provider;

    private void resolveCallbackHandler() {
    	try {
    		PasswordCallback passwordCallback = new PasswordCallback("password", false);
            TextInputCallback textInputCallBack = new TextInputCallback("library");
            // Both callbacks go in one call: the text callback must be answered with the library
            // path and the password callback with the PIN.
            callbackHandler.handle(new Callback[] { textInputCallBack, passwordCallback });
            this.password = passwordCallback.getPassword();	
            this.library = textInputCallBack.getText();
    	} catch (IOException | UnsupportedCallbackException e) {
    		// Handler failures are only logged; the checks below still reject a blank library or
    		// an empty password.
    		LOG.debug("Expected error running callback", e);
    	}

    	if (library == null || library.trim().isEmpty()) {
    		throw new SystemTypedException(KeyStoreLoaderException.LIBRARY_NOT_DEFINED);
    	}
        
        if (password == null || password.length == 0) {
            throw new SystemTypedException(KeyStoreLoaderException.PASSWORD_NOT_DEFINED);
        }
    }
    
    /**
     * Asks for a PKCS11 key store and falls back to PKCS12 only when the failure is caused by
     * NoSuchAlgorithmException; any other failure is rethrown unchecked.
     */
    private KeyStore getKeyStore() throws KeyStoreException {
        try {
        	return KeyStore.getInstance(PKCS11);
        } catch (KeyStoreException e) {
        	if (e.getCause() instanceof NoSuchAlgorithmException) {
        		return KeyStore.getInstance(PKCS12);
        	}
        	throw new RuntimeException(e);
        }
    }
    
    @Override
    public KeyStore load() {
    	resolveCallbackHandler();
    	loadProvider();
    	// A provider of an earlier load under the same name gives way to this one.
    	Security.removeProvider(getProvider().getName());
    	Security.addProvider(getProvider());
    	
    	try {
        	KeyStore keyStore = getKeyStore();
        	// No stream is given, so the store is read from the token, and the PIN serves as the
        	// login password.
        	keyStore.load(null, password);
        	return keyStore;
    	} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
    		KeyStoreLoaderException errorCode = KeyStoreLoaderException.FAILED_TO_LOAD_KEYSTORE;
    		Throwable cause = e;

    		// Walks the cause chain up to the first LoginException, if any.
    		for (cause = e; cause != null && !(cause instanceof LoginException); cause = cause.getCause()){}
    		if (cause != null && cause instanceof LoginException) {
    			LoginException ex = (LoginException) cause;
                if (ex.getCause() != null) {
                	// The LoginException's cause message is matched against PKCS#11 return-code
                	// names: PIN length out of range, incorrect PIN and locked PIN each get their
                	// own code, and anything else falls through to the general load failure below.
                	if ("CKR_PIN_LEN_RANGE".equalsIgnoreCase(ex.getCause().getMessage().trim())) {
                		errorCode = KeyStoreLoaderException.INVALID_PIN_LENGTH;
                		throw SystemTypedException.createException(errorCode, ex);                		
                	} if ("CKR_PIN_INCORRECT".equalsIgnoreCase(ex.getCause().getMessage().trim())) {
                		errorCode = KeyStoreLoaderException.INCORRECT_PIN;
                		throw SystemTypedException.createException(errorCode, ex);
                	} if ("CKR_PIN_LOCKED".equalsIgnoreCase(ex.getCause().getMessage().trim())) {
                		errorCode = KeyStoreLoaderException.LOCKED_PIN;
                		throw SystemTypedException.createException(errorCode, ex);
                	}
                }
    		}
    		throw SystemTypedException.createException(errorCode, e);
    	}
    }
    
    private void loadProvider() {
        // Provider config text: a fixed name line followed by a library line holding the path the
        // handler supplied.
        String pkcs11ConfigSettings = "name = SmartCard\nlibrary = " + library;
        byte[] pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
        ByteArrayInputStream confStream = new ByteArrayInputStream(pkcs11ConfigBytes);

        try {
            @SuppressWarnings("rawtypes")
			Class sunPkcs11Class = Class.forName(DRIVER_NAME);
            @SuppressWarnings("unchecked")
			Constructor<?> pkcs11Constr = sunPkcs11Class.getConstructor(InputStream.class);
            // The provider class is reached by reflection, through its constructor that takes the
            // config stream.
            provider = (Provider) pkcs11Constr.newInstance(confStream);
        } catch (NoSuchMethodException e) {
            // Java 9 and later lack that constructor: the JDK's own provider takes the same settings.
            try {
                // The "--" prefix makes configure read the argument as inline config rather than
                // as a file path.
                provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
            } catch (RuntimeException ex) {
                throw SystemTypedException.createException(KeyStoreLoaderException.FAILED_TO_LOAD_PROVIDER, ex);
            }
        } catch (ClassNotFoundException | SecurityException | InstantiationException
                    | IllegalAccessException | IllegalArgumentException e) {
			throw SystemTypedException.createException(KeyStoreLoaderException.FAILED_TO_LOAD_PROVIDER, e);
        } catch (InvocationTargetException e) {
            // A constructor failure wrapping a ProviderException whose cause says
            // CKR_TOKEN_NOT_RECOGNIZED becomes TOKEN_NOT_RECOGNIZED; every other failure is
            // FAILED_TO_LOAD_PROVIDER.
            if (e.getCause() != null && e.getCause() instanceof ProviderException) {
                ProviderException ex = (ProviderException) e.getCause();
                if (ex.getCause() != null) {
                    if ("CKR_TOKEN_NOT_RECOGNIZED".equalsIgnoreCase(ex.getCause().getMessage().trim())) {
                    	throw SystemTypedException.createException(KeyStoreLoaderException.TOKEN_NOT_RECOGNIZED, e);
                    }
                }
            }
            throw SystemTypedException.createException(KeyStoreLoaderException.FAILED_TO_LOAD_PROVIDER, e);
        }
    }

	/**
	 * Null until load has built a provider.
	 */
	public Provider getProvider() {
		return provider;
	}

	@Override
	public KeyStoreLoader setCallbackHandler(CallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
		return this;
	}

}
