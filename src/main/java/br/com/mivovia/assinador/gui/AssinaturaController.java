/*
 * Drives the signing flow. It builds a keystore through KeyStoreFactory, acting as the callback
 * handler that supplies the PIN and the PKCS#11 library setting. It then catalogues each alias's
 * certificate, selects one, and signs documents with that certificate's private key and chain.
 * Progress is published as ApplicationStatus values, and listeners hear only real changes. The
 * keystore, selected container, key and chain are cached across calls, so the store is built once
 * and key and chain are reloaded only after being cleared. The exception handler must be set
 * before sign or a failing keystore load runs, since errors are routed to it.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.assinador.ApplicationStatusListener;
import br.com.mivovia.assinador.ApplicationStatusProvider;
import br.com.mivovia.assinador.ExceptionHandler;
import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;
import br.com.mivovia.assinador.rest.api.ExecutionConfiguration;
import br.com.mivovia.assinatura.assinador.Assinador;
import br.com.mivovia.assinatura.assinador.impl.AssinadorFactory;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.assinatura.keyStoreLoader.KeyStoreFactory;
import br.com.mivovia.assinatura.keyStoreLoader.KeyStoreLoaderException;
import br.com.mivovia.certificado.X509CertificateContainer;
import br.com.mivovia.exception.ErrorCode;
import br.com.mivovia.exception.SystemTypedException;
import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.codec.digest.DigestUtils;

public class AssinaturaController implements CallbackHandler, ApplicationStatusProvider, X509CertificateContainerController {

    private static final LogProvider LOG = Logging.getLogProvider(AssinaturaController.class);
    private boolean debug;
    /**
     * Current stage; setApplicationStatus compares against it to decide whether listeners are
     * told.
     */
    private ApplicationStatus applicationStatus;
    private List<ApplicationStatusListener> statusListeners;
    private KeyStore keyStore;
    private ExceptionHandler exceptionHandler;
    /**
     * Handed unchanged to PasswordCallback and KeyStore.getKey; null when no password was set.
     */
    private char[] password;
    private Certificate[] certificateChain;
    private PrivateKey privateKey;
    /**
     * Certificate containers keyed by alias, filled by getAliases; values come back in HashMap
     * order, not keystore order.
     */
    private Map<String, X509CertificateContainer> certificateContainers;
    /**
     * Certificate used for signing; when nothing was chosen it defaults to the first alias the
     * keystore listed.
     */
    private X509CertificateContainer certificateContainer;

    public AssinaturaController() {
        this(new ExecutionConfiguration());
    }

    public AssinaturaController(ExecutionConfiguration executionConfiguration) {
        this.debug = executionConfiguration.isDebug();
        statusListeners = new ArrayList<ApplicationStatusListener>();
        // The listener list is still empty here, so no listener sees this first INITIALIZING.
        setApplicationStatus(ApplicationStatus.INITIALIZING);
        certificateContainers = new HashMap<String, X509CertificateContainer>();
    }

    /**
     * Same effect as sign(): only loads or re-checks the keystore and updates the status.
     */
    public void loadConfiguration() {
        loadKeyStore();
    }

    public void sign() {
        loadKeyStore();
    }

    /**
     * Loads or reuses the keystore, requires a selected certificate, and lazily loads its key and
     * chain. It then builds a signer whose encapsulation and hashing follow the document's flags.
     * Every exception, including the ones thrown here, goes to the exception handler and the log
     * instead of propagating.
     */
    public void sign(SignableIO documentSignatureIO) {
        try {
            loadKeyStore();
            // Null when the keystore failed to load or held no aliases, so FAILED is set before
            // throwing.
            if (certificateContainer == null) {
                setApplicationStatus(ApplicationStatus.FAILED);
                throw new SystemTypedException(KeyStoreLoaderException.VALID_CERTIFICATE_NOT_FOUND);
            }
            if (privateKey == null) {
                privateKey = loadPrivateKey(certificateContainer.getAlias());
            }
            // getKey may return null when the alias has no key entry.
            if (privateKey == null) {
                throw new SystemTypedException(KeyStoreLoaderException.FAILED_TO_LOAD_KEYSTORE);
            }
            if (certificateChain == null) {
                certificateChain = loadCertificateChain(certificateContainer.getAlias());
            }
            if (certificateChain == null) {
                throw new SystemTypedException(KeyStoreLoaderException.VALID_CERTIFICATE_NOT_FOUND);
            }

            Assinador assinador = AssinadorFactory.getDefault()
                    .setPrivateKey(privateKey)
                    .setEncapsulate(documentSignatureIO.isAppendSignature())
                    .setContentHashed(documentSignatureIO.isHash())
                    .setCertificateChain(certificateChain);
            assinador.sign(documentSignatureIO);
        } catch (Exception e) {
            exceptionHandler.handleException(e);
            LOG.error(e);
        }
    }

    public void setPassword(String password) {
        // A null string keeps the password null instead of failing on toCharArray.
        this.password = password == null ? null : password.toCharArray();
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    private PrivateKey loadPrivateKey(String alias) {
        try {
            // Logs the alias and, in place of the password, the result of a SHA-1 digest of its
            // bytes, or "-" when none is set.
            LOG.debug(String.format("Lendo private key referente a '%s' do keystore '%s'", alias, password == null ? "-" : DigestUtils.getSha1Digest().digest(new String(password).getBytes())));
            PrivateKey resultKey = (PrivateKey) keyStore.getKey(alias, password);
            LOG.debug(String.format("Leu private key '%s'", resultKey == null ? "-" : resultKey.getAlgorithm()));
            return resultKey;
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
            // Checked keystore errors are rethrown wrapped, so sign's catch sees them as ordinary
            // exceptions.
            throw SystemTypedException.createException(e);
        }
    }

    /**
     * Also stores the chain in the field, so the caller's assignment repeats it; the result is
     * null when the alias has no chain.
     */
    private Certificate[] loadCertificateChain(String alias) {
        Certificate[] certificateChain;
        try {
            certificateChain = keyStore.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw SystemTypedException.createException(e);
        }
        this.certificateChain = certificateChain;
        return certificateChain;
    }

    /**
     * Walks every alias, wrapping each alias's certificate in a container stored under that alias,
     * and selects the first alias when none is selected. For aliases "a" and "b" with nothing
     * chosen, both get containers and "a" becomes current. An existing selection is kept.
     */
    private List<String> getAliases() {
        List<String> aliasesList = new ArrayList<>();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                aliasesList.add(alias);
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                X509CertificateContainer certificadoContainer = new X509CertificateContainer(alias, certificate);
                certificateContainers.put(alias, certificadoContainer);
            }
            if (certificateContainer == null && aliasesList != null && !aliasesList.isEmpty()) {
                certificateContainer = certificateContainers.get(aliasesList.get(0));
            }
        } catch (KeyStoreException e) {
            throw SystemTypedException.createException(e);
        } catch (ProviderException e) {
            throw SystemTypedException.createException(e);
        }
        return aliasesList;
    }

    /**
     * The first successful call builds the store; later calls only re-evaluate the status through
     * afterLoadKeystore, whose exceptions then propagate to the caller. A build failure leaves
     * keyStore null, so the next call retries, for example after setPassword. A missing library or
     * password waits silently for the PIN. A bad PIN also waits but shows an alert. Any other
     * error shows an alert and sets FAILED.
     */
    private void loadKeyStore() {
        if (keyStore != null) {
            afterLoadKeystore();
        } else {
            setApplicationStatus(ApplicationStatus.LOADING_KEYSTORE);
            try {
                // Passing this makes the factory call handle() for the password and library path.
                keyStore = KeyStoreFactory.instance()
                        .setCallbackHandler(this)
                        .build();
                afterLoadKeystore();
            } catch (SystemTypedException e) {
                if (isNecessitaMaisConfiguracao(e.getErrorCode()))
                    setApplicationStatus(ApplicationStatus.WAITING_PIN_NUMBER);
                else if (isErroValidacaoPIN(e.getErrorCode())) {
                    setApplicationStatus(ApplicationStatus.WAITING_PIN_NUMBER);
                    exceptionHandler.handleException(e);
                } else {
                    exceptionHandler.handleException(e);
                    setApplicationStatus(ApplicationStatus.FAILED);
                }
            }
        }
    }

    /**
     * Skipped while documents are being signed. Aliases are read only right after a fresh build,
     * when the status is still LOADING_KEYSTORE. One container gives READY_TO_SIGN and two or more
     * give WAITING_CHOOSE_ALIAS. None sets FAILED and throws.
     */
    private void afterLoadKeystore() {
        if (ApplicationStatus.SIGNING_DOCUMENTS.equals(getApplicationStatus())) {
            return;
        }
        if (ApplicationStatus.LOADING_KEYSTORE.equals(getApplicationStatus())) {
            getAliases();
        }
        if (getCertificateContainers() != null && !getCertificateContainers().isEmpty()) {
            if (getCertificateContainers().size() <= 1) {
                setApplicationStatus(ApplicationStatus.READY_TO_SIGN);
            } else {
                setApplicationStatus(ApplicationStatus.WAITING_CHOOSE_ALIAS);
            }
        } else {
            setApplicationStatus(ApplicationStatus.FAILED);
            throw new SystemTypedException(KeyStoreLoaderException.VALID_CERTIFICATE_NOT_FOUND);
        }
    }

    private boolean isErroValidacaoPIN(ErrorCode errorCode) {
        return KeyStoreLoaderException.INVALID_PIN_LENGTH.equals(errorCode)
                || KeyStoreLoaderException.INCORRECT_PIN.equals(errorCode);
    }

    private boolean isNecessitaMaisConfiguracao(ErrorCode errorCode) {
        return KeyStoreLoaderException.LIBRARY_NOT_DEFINED.equals(errorCode)
                || KeyStoreLoaderException.PASSWORD_NOT_DEFINED.equals(errorCode);
    }

    /**
     * Listeners run before the field changes, so getApplicationStatus still returns the old stage
     * during update. Setting the same stage twice only logs.
     */
    public synchronized void setApplicationStatus(ApplicationStatus applicationStatus) {
        LOG.debug(applicationStatus);
        if (!Objects.equals(this.applicationStatus, applicationStatus)) {
            executeStatusListeners(applicationStatus);
        }
        this.applicationStatus = applicationStatus;
    }

    @Override
    public ApplicationStatus getApplicationStatus() {
        return applicationStatus;
    }

    /**
     * Returns the live list, through which callers register listeners.
     */
    public List<ApplicationStatusListener> getStatusListeners() {
        return statusListeners;
    }

    private void executeStatusListeners(ApplicationStatus applicationStatus) {
        for (ApplicationStatusListener statusListener : getStatusListeners()) {
            statusListener.update(applicationStatus);
        }
    }

    /**
     * Only a prompt equal to "library", ignoring case, is answered; other prompts are left without
     * text.
     */
    private void handleTextInputCallback(TextInputCallback callback) {
        if (callback.getPrompt().equalsIgnoreCase("library")) {
            handleTextInputLibraryCallback(callback);
        }
    }

    private void handleTextInputLibraryCallback(TextInputCallback callback) {
        // Reads the configuration anew on every library request.
        callback.setText(ConfigurationLoader.load().getPkcs11Library());
    }

    private void handlePasswordCallback(PasswordCallback callback) {
        callback.setPassword(password);
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                handlePasswordCallback((PasswordCallback) callback);
            } else if (callback instanceof TextInputCallback) {
                handleTextInputCallback((TextInputCallback) callback);
            }
        }
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public AssinaturaController setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
        return this;
    }

    @Override
    public X509CertificateContainer getCertificateContainer() {
        return certificateContainer;
    }

    @Override
    public void setCertificateContainer(X509CertificateContainer certificateContainer) {
        this.certificateContainer = certificateContainer;
        // Loads the key at once, so the keystore must already be loaded and the container must not
        // be null. The chain of the earlier certificate is dropped, so sign loads this one's.
        privateKey = loadPrivateKey(certificateContainer.getAlias());
        certificateChain = null;
    }

    @Override
    public Collection<X509CertificateContainer> getCertificateContainers() {
        return certificateContainers.values();
    }
}
