/*
 * Main Pivot window that drives the signing workflow by reacting to status changes reported by an
 * AssinaturaController. initialize wires the BXML-bound panes and buttons, reads the execution
 * configuration and IO provider from the namespace, and builds the controller only once. Each
 * status the controller reports is queued onto the UI thread and handled by handleStateChange.
 * That method shows the pane for the current status and moves the flow on: a ready state becomes
 * signing, signing starts a background SignableIOThreadPool, and the end of that phase either
 * exits or falls to FAILED. The window is also the SigningApplication that the pool calls back for
 * progress, status changes and signing each document.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.assinador.ApplicationStatusListener;
import br.com.mivovia.assinador.ExceptionHandler;
import br.com.mivovia.assinador.SigningApplication;
import br.com.mivovia.assinador.SubmitPinAction;
import br.com.mivovia.assinador.gui.configuracao.ConfiguracaoBibliotecaFrame;
import br.com.mivovia.assinador.gui.configuracao.ProxyFrame;
import br.com.mivovia.assinador.rest.api.ExecutionConfiguration;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.assinatura.assinador.signable.SignableIOProvider;
import br.com.mivovia.l10n.LocaleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.pivot.beans.BXML;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.ApplicationContext;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.DesktopApplicationContext;
import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.Menu;
import org.apache.pivot.wtk.MenuButton;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.Window;

/**
 * Janela principal da aplicação
 */
public class MainWindow extends Window implements Bindable, SubmitPinAction, SigningApplication {

    @BXML
    private StatusPane statusPane;
    @BXML
    private InsertPinPane insertPinPane;
    @BXML
    private SelectCertificatePane selectCertificatePane;
    @BXML
    private ProxyFrame configuracaoProxyForm;
    @BXML
    private ConfiguracaoBibliotecaFrame configuracaoBibliotecaFrame;
    @BXML
    private AssinaturaDocumentosBoxPane assinaturaDocumentosBoxPane;

    @BXML
    private PushButton restartButton;
    @BXML
    private PushButton closeButton;
    @BXML
    private MenuButton configuracoesAvancadasMenuButton;
    @BXML
    private Menu.Item proxySettingsMenuItem;
    @BXML
    private Menu.Item librarySettingsMenuItem;
    @BXML
    private Label versionLabel;
    /**
     * Created together with the controller in configureAssinador. Its hasUnhandledExceptions
     * result decides between exiting and FAILED when the signing phase ends.
     */
    private ExceptionHandler exceptionHandler;
    /**
     * Null until the first initializing call. Every status change, PIN and signing request from
     * this window is forwarded to it.
     */
    private AssinaturaController assinador;
    private SignableIOProvider documentSignatureIOProvider;
    private ExecutionConfiguration executionConfiguration;

    /**
     * Reads the version from the Maven pom.properties packaged with the application. Returns "-"
     * when the file or the key is absent or reading fails with an IOException.
     */
    private String getVersion() {
        try (InputStream stream = MainWindow.class.getResourceAsStream(
                "/META-INF/maven/br.com.mivovia.certificadoDigital/certificado-digital/pom.properties")) {
            final Properties properties = new Properties();
            if (stream != null) {
                properties.load(stream);
            }
            return properties.getProperty("version", "-");
        } catch (IOException e) {
            return "-";
        }
    }

    @Override
    public void initialize(Map<String, Object> namespace, URL location, Resources resources) {
        versionLabel.setText(getVersion());
        librarySettingsMenuItem.setAction(new OpenFrameAction(configuracaoBibliotecaFrame, this));
        proxySettingsMenuItem.setAction(new OpenFrameAction(configuracaoProxyForm, this));
        insertPinPane.setSubmitPinAction(this);
        // Both values must be read before initializing() runs at the end of this method, because
        // the controller is built from executionConfiguration at that point.
        executionConfiguration = (ExecutionConfiguration) namespace.get("executionConfiguration");
        documentSignatureIOProvider = (SignableIOProvider) namespace.get("documentSignatureIOProvider");
        restartButton.setButtonData(LocaleUtils.getLocalizedMessage("MainWindow.restartButton"));
        restartButton.getButtonPressListeners().add(new ButtonPressListener() {
            @Override
            public void buttonPressed(final Button button) {
                // Requests INITIALIZING. When that status comes back through the listener,
                // handleStateChange calls initializing(), where configureAssinador returns early.
                // Only loadConfiguration then runs again, on the same controller and exception
                // handler.
                assinador.setApplicationStatus(ApplicationStatus.INITIALIZING);
            }
        });
        closeButton.setButtonData(LocaleUtils.getLocalizedMessage("MainWindow.closeButton"));
        closeButton.getButtonPressListeners().add(new ButtonPressListener() {
            @Override
            public void buttonPressed(final Button button) {
                DesktopApplicationContext.exit();
            }
        });
        initializing();
    }

    /**
     * Builds the controller on first use and then reloads its configuration. It runs from
     * initialize and again on each INITIALIZING status handled afterwards.
     */
    private void initializing() {
        configureAssinador();
        assinador.loadConfiguration();
    }

    public ApplicationStatus getApplicationStatus() {
        return assinador.getApplicationStatus();
    }

    /**
     * Runs on the UI thread, queued by the status listener. Each pane is visible only for its own
     * status, and the restart and close buttons only for FAILED, so the window shows one step at a
     * time.
     */
    private void handleStateChange(final ApplicationStatus status) {
        statusPane.setApplicationStatus(status);
        insertPinPane.setVisible(ApplicationStatus.WAITING_PIN_NUMBER.equals(status));
        selectCertificatePane.setVisible(ApplicationStatus.WAITING_CHOOSE_ALIAS.equals(status));
        assinaturaDocumentosBoxPane.setVisible(ApplicationStatus.SIGNING_DOCUMENTS.equals(status));
        restartButton.setVisible(ApplicationStatus.FAILED.equals(status));
        closeButton.setVisible(ApplicationStatus.FAILED.equals(status));
        switch (status) {
            case INITIALIZING:
                initializing();
                break;
            // READY_TO_SIGN is passed straight on. Confirming a certificate, for example, lands
            // here and at once becomes SIGNING_DOCUMENTS, which starts the worker below.
            case READY_TO_SIGN:
                assinador.setApplicationStatus(ApplicationStatus.SIGNING_DOCUMENTS);
                break;
            case SIGNING_DOCUMENTS:
                beginSignaturePhase();
                break;
            case SIGNATURE_PHASE_DONE:
                // Errors from individual documents are collected by the exception handler instead
                // of stopping the pool, so they are checked here. Any left unhandled turn the
                // phase into FAILED; otherwise the application closes.
                if (exceptionHandler.hasUnhandledExceptions()) {
                    assinador.setApplicationStatus(ApplicationStatus.FAILED);
                } else {
                    DesktopApplicationContext.exit(false);
                }
                break;
            default:
                break;
        }
    }

    private void beginSignaturePhase() {
        // Signing runs on its own thread so that the UI thread stays free to process the status
        // and meter callbacks the pool queues.
        new Thread(new SignableIOThreadPool(this, exceptionHandler)).start();
    }

    private void configureAssinador() {
        // Only the first call builds the controller. Later INITIALIZING transitions, from the
        // restart button, reach this point and return.
        if (assinador != null) {
            return;
        }
        assinador = new AssinaturaController(executionConfiguration);
        exceptionHandler = new ExceptionHandlerHolder(assinador, this);
        // The returned controller replaces the field, so the listener and the panes set up below
        // are attached to that instance.
        assinador = assinador.setExceptionHandler(exceptionHandler);
        assinador.getStatusListeners().add(new ApplicationStatusListener() {
            @Override
            public void update(final ApplicationStatus applicationStatus) {
                // Status updates can arrive from the signing threads, so queueCallback moves their
                // handling onto the UI thread.
                DesktopApplicationContext.queueCallback(new Runnable() {
                    @Override
                    public void run() {
                        handleStateChange(applicationStatus);
                    }
                });
            }
        });
        // Set directly: the controller already holds INITIALIZING, so its listeners are not told.
        statusPane.setApplicationStatus(ApplicationStatus.INITIALIZING);
        assinador.setApplicationStatus(ApplicationStatus.INITIALIZING);
        selectCertificatePane.setCertChainAliasPicker(assinador);
        selectCertificatePane.setSigningApplication(this);
    }

    @Override
    public void submit(String pinNumber) {
        assinador.setPassword(pinNumber);
        assinador.sign();
    }

    @Override
    public SignableIOProvider getSignableIOProvider() {
        return documentSignatureIOProvider;
    }

    @Override
    public void setApplicationStatus(ApplicationStatus applicationStatus) {
        assinador.setApplicationStatus(applicationStatus);
    }

    @Override
    public void setTotalSignables(final int totalSignables) {
        assinaturaDocumentosBoxPane.setTotalSignables(totalSignables);
        updateMeter();
    }

    @Override
    public void setTotalProcessedSignables(final int totalProcessedSignables) {
        assinaturaDocumentosBoxPane.setTotalProcessedSignables(totalProcessedSignables);
        updateMeter();
    }

    /**
     * Queues the redraw on the UI thread, so that progress reported from the worker thread reaches
     * the Pivot components there.
     */
    private void updateMeter() {
        ApplicationContext.queueCallback(new Runnable() {
            @Override
            public void run() {
                assinaturaDocumentosBoxPane.updateMeter();
            }
        });
    }

    @Override
    public void sign(SignableIO signableIO) {
        assinador.sign(signableIO);
    }

    public void setExecutionConfiguration(ExecutionConfiguration executionConfiguration) {
        this.executionConfiguration = executionConfiguration;
    }
}
