/*
 * Runs the full desktop flow. A Pivot application is started, the main window is built from
 * mainWindow.bxml against a local signing server, the PIN and first certificate are submitted, and
 * the .p7s files that appear beside each document are verified. A second run on the same token
 * checks that the window ends in FAILED and shows the localized SUCESSO message in an alert. All
 * UI access goes through naInterface on the Swing event thread, and every wait polls through
 * aguardar with a 60 second limit.
 */
package br.com.mivovia.assinador.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.mivovia.assinador.configuracao.Configuration;
import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;
import br.com.mivovia.assinador.rest.api.ConfiguracoesAssinador;
import br.com.mivovia.assinador.rest.api.TokenAssinaturaBaseResource;
import br.com.mivovia.assinador.rest.signable.SignableIOProviderRest;
import br.com.mivovia.assinador.rest.signable.TokenLifeCycleException;
import br.com.mivovia.connection.RestClientFactory;
import br.com.mivovia.l10n.LocaleUtils;
import br.com.mivovia.stubs.ServidorAssinaturaStub;

import com.google.gson.Gson;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.pivot.beans.BXMLSerializer;
import org.apache.pivot.collections.Map;
import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.Application;
import org.apache.pivot.wtk.Component;
import org.apache.pivot.wtk.DesktopApplicationContext;
import org.apache.pivot.wtk.Display;
import org.apache.pivot.wtk.MenuButton;
import org.junit.Test;

/**
 * Signs a token's documents through the main window, as SignerDesktopApplication opens it, on the
 * stand-in token and the stand-in signing server.
 */
public class AssinaturaDocumentosTest {

    /**
     * Hosts the windows. Its shutdown records the exit that MainWindow asks for and cancels it,
     * since Pivot would end this JVM.
     */
    public static class Aplicacao extends Application.Adapter {
        /**
         * Written from Pivot's callbacks and read from other threads, hence volatile.
         */
        static volatile Display display;
        static volatile boolean saida;

        @Override
        public void startup(Display display, Map<String, String> properties) {
            Aplicacao.display = display;
        }

        @Override
        public boolean shutdown(boolean optional) {
            // saida stays true once set; the second run does not wait on it.
            saida = true;
            return true;
        }
    }

    private static <T> T naInterface(Callable<T> tarefa) throws Exception {
        // invokeAndWait's Runnable has no result, so the value is passed out through an
        // AtomicReference. invokeAndWait rethrows any throwable from the task, assertion errors
        // included, wrapped in an InvocationTargetException, so failures reach the test thread.
        AtomicReference<T> resultado = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                resultado.set(tarefa.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return resultado.get();
    }

    private static void aguardar(BooleanSupplier condicao) throws Exception {
        // The condition is read on the UI thread every 100 ms, and a condition still false after
        // 60 seconds fails with tempo esgotado. Example: a condition that turns true after 250 ms
        // is checked about four times.
        for (long fim = System.currentTimeMillis() + 60000; !naInterface(condicao::getAsBoolean);) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < fim);
            Thread.sleep(100);
        }
    }

    /**
     * What SignerDesktopApplication.createMainWindow does, on the test's display: the namespace,
     * then mainWindow.bxml read with the program's resources.
     */
    private static BXMLSerializer abrirJanela(ConfiguracoesAssinador configuracoes) throws Exception {
        // Everything here runs on the UI thread, the REST call for the execution configuration
        // included.
        return naInterface(() -> {
            BXMLSerializer bxmlSerializer = new BXMLSerializer();
            bxmlSerializer.getNamespace().put("executionConfiguration", RestClientFactory
                    .create(TokenAssinaturaBaseResource.class, configuracoes.getUrl()).getExecutionConfiguration());
            // SignableIOProviderRest gets the URL and token of the run.
            bxmlSerializer.getNamespace().put("documentSignatureIOProvider", new SignableIOProviderRest(configuracoes));
            MainWindow mainWindow = (MainWindow) bxmlSerializer.readObject(MainWindow.class.getResource("mainWindow.bxml"),
                    LocaleUtils.getResources());
            mainWindow.open(Aplicacao.display);
            return bxmlSerializer;
        });
    }

    /**
     * Submits the PIN and, when asked, confirms the preselected certificate, which must be the first
     * one listed; it is kept in escolhido.
     */
    private static String escolhido;

    private static MainWindow assinar(ConfiguracoesAssinador configuracoes) throws Exception {
        BXMLSerializer bxmlSerializer = abrirJanela(configuracoes);
        // The main window is reached as the window holding the statusPane component.
        MainWindow mainWindow = (MainWindow) ((Component) bxmlSerializer.getNamespace().get("statusPane")).getWindow();
        aguardar(() -> ApplicationStatus.WAITING_PIN_NUMBER.equals(mainWindow.getApplicationStatus()));
        naInterface(() -> {
            // submit is called on the UI thread, like a button press.
            mainWindow.submit("1234");
            return null;
        });
        SelectCertificatePane selectCertificatePane = (SelectCertificatePane) bxmlSerializer.getNamespace().get("selectCertificatePane");
        aguardar(selectCertificatePane::isVisible);
        naInterface(() -> {
            // The aliases menu button is the pane's second child, at index 1.
            MenuButton aliases = (MenuButton) selectCertificatePane.get(1);
            // The preselected entry must be the first item of the first menu section.
            assertEquals(aliases.getMenu().getSections().get(0).get(0).getButtonData(), aliases.getButtonData());
            // The button text is the certificate subject, which verificar later matches, e.g.
            // CN=alice.
            escolhido = aliases.getButtonData().toString();
            selectCertificatePane.confirmSelectedCertificate();
            return null;
        });
        // Returned so the caller can watch the status after submission.
        return mainWindow;
    }

    @Test
    public void assinaOsDocumentosDoTokenEFalhaQuandoOTokenNaoAguardaMais() throws Exception {
        // A first start, with the system proxy: no settings file yet.
        new File(ConfigurationLoader.CONFIG_FILE_NAME).delete();
        // Stores the library so the controller opens the token from the settings.
        Configuration configuration = ConfigurationLoader.load();
        configuration.setPkcs11Library(AssinaturaControllerTest.SOFTHSM);
        ConfigurationLoader.store(configuration);

        File pasta = new File("target/documentos");
        FileUtils.deleteDirectory(pasta);
        pasta.mkdirs();
        // Two documents with known content for the server to offer under the token.
        Files.write(new File(pasta, "contrato.pdf").toPath(), "contrato".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(pasta, "recibo.pdf").toPath(), "recibo".getBytes(StandardCharsets.UTF_8));
        int porta;
        // Port 0 makes the system choose a free port; the socket is closed so the server can bind
        // to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            porta = socket.getLocalPort();
        }
        // The server serves the documents of folder pasta under token t0k3n.
        ServidorAssinaturaStub servidor = new ServidorAssinaturaStub("t0k3n", pasta, false).iniciar(porta);
        // Gson fills the private fields, since the class has no setters. The URL's trailing slash
        // is the base of the API paths.
        ConfiguracoesAssinador configuracoes = new Gson().fromJson(
                "{\"url\":\"http://127.0.0.1:" + porta + "/\",\"token\":\"t0k3n\"}", ConfiguracoesAssinador.class);
        try {
            // Starts Pivot with Aplicacao on the Swing thread; startup records the display the
            // windows open on.
            SwingUtilities.invokeAndWait(() -> DesktopApplicationContext.main(Aplicacao.class, new String[0]));

            assinar(configuracoes);
            // MainWindow asks to exit once the documents are signed.
            aguardar(() -> Aplicacao.saida);
            for (String nome : new String[] { "contrato.pdf", "recibo.pdf" }) {
                // Each .p7s is verified as a detached signature of its document, made with the
                // certificate chosen in the window.
                AssinaturaControllerTest.verificar(Files.readAllBytes(new File(pasta, nome).toPath()),
                        Files.readAllBytes(new File(pasta, nome + ".p7s").toPath()), escolhido);
            }

            // Every document is signed now, so the token answers SUCESSO.
            MainWindow mainWindow = assinar(configuracoes);
            // The token no longer waits for signatures, so the window fails.
            aguardar(() -> ApplicationStatus.FAILED.equals(mainWindow.getApplicationStatus()));
            String mensagem = LocaleUtils.getLocalizedMessage(TokenLifeCycleException.SUCESSO);
            // Searches the windows of every Pivot display for an alert with the localized message
            // of TokenLifeCycleException.SUCESSO.
            aguardar(() -> {
                for (Display display : DesktopApplicationContext.getDisplays()) {
                    for (Component component : display) {
                        if (component instanceof Alert && mensagem.equals(((Alert) component).getMessage())) {
                            return true;
                        }
                    }
                }
                return false;
            });
        } finally {
            // Stops the server even when an assertion fails.
            servidor.parar();
        }
    }
}
