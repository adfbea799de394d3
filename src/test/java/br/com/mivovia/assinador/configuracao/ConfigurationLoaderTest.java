/*
 * Exercises the settings loader on disk and in the JVM: finding a library file among search
 * folders, writing and rereading the settings file, and turning a proxy setting into JVM proxy
 * properties that the REST client then follows. The loader caches the settings in its singleton,
 * so reiniciar clears that cache by reflection whenever a test must prove that a value came back
 * from the file. Proxy properties and the root log level written here stay set for the rest of the
 * JVM run. The last test plays an HTTP proxy on a local socket to catch the request the REST
 * client sends.
 */
package br.com.mivovia.assinador.configuracao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;
import br.com.mivovia.assinador.rest.api.ExecutionConfiguration;
import br.com.mivovia.assinador.rest.api.TokenAssinaturaBaseResource;
import br.com.mivovia.connection.RestClientFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.Test;

/**
 * The settings file, the library search and the proxy, with user.home under target/.
 */
public class ConfigurationLoaderTest {

    /**
     * Scratch folder for library files, wiped by the tests that fill it; the relative path
     * resolves against the working directory.
     */
    private static final File PASTA = new File("target/bibliotecas");

    /**
     * As a new start of the program: the loader forgets the settings it holds.
     */
    private static void reiniciar() throws Exception {
        // ConfigurationLoader keeps its singleton in the static INSTANCE field of a nested
        // LazyLoader class, and the settings in that object's configuration field. Nulling the
        // field makes the next load read the file again. Renaming the nested class or either field
        // makes this throw a reflection exception.
        Field instance = Class.forName(ConfigurationLoader.class.getName() + "$LazyLoader").getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        Field configuration = ConfigurationLoader.class.getDeclaredField("configuration");
        configuration.setAccessible(true);
        configuration.set(instance.get(null), null);
    }

    private static File arquivo(String caminho) throws Exception {
        File arquivo = new File(PASTA, caminho);
        arquivo.getParentFile().mkdirs();
        // One byte gives a non-empty regular file; these tests compare only paths.
        Files.write(arquivo.toPath(), new byte[] { 1 });
        return arquivo;
    }

    private static Proxy proxyManual(boolean todosOsProtocolos) {
        Proxy proxy = new Proxy();
        proxy.setUseSystemProxy(false);
        proxy.setUseHttpProxyForAllProtocols(todosOsProtocolos);
        proxy.setHttpProxyAddress(new Address("127.0.0.1", 3128));
        proxy.setHttpsProxyAddress(new Address("seguro.proxy", 3129));
        proxy.setFtpProxyAddress(new Address("ftp.proxy", 2121));
        proxy.setHttpNonProxyHosts(new NonProxyHosts(new String[] { "localhost", "*.interno" }));
        return proxy;
    }

    @Test
    public void resolverAchaSoAsBibliotecasLegiveisUmaVezCada() throws Exception {
        // Leftovers from an earlier run would add matches.
        FileUtils.deleteDirectory(PASTA);
        File biblioteca = arquivo("a/libaetpkss1.so");
        arquivo("a/libopensc.so");
        new File(PASTA, "b").mkdirs();
        // The link gets an absolute target because a relative one would resolve against folder b,
        // not the working directory. It names the same file as a/libaetpkss1.so, which must still
        // be listed once.
        Files.createSymbolicLink(new File(PASTA, "b/libaetpkss.so").toPath(), biblioteca.getAbsoluteFile().toPath());
        // The target nada.so is never created, so this link dangles and must be skipped, as must
        // the missing folder faltando.
        Files.createSymbolicLink(new File(PASTA, "b/libaetpkss-quebrada.so").toPath(), new File(PASTA, "nada.so").getAbsoluteFile().toPath());

        List<File> encontradas = new java.util.ArrayList<>();
        new LibraryResolver().resolveFilesFor(new String[] { PASTA + "/a", PASTA + "/b", PASTA + "/faltando" })
                .forEach(encontradas::add);
        // Only libaetpkss1.so is found: libopensc.so does not match, the link in b duplicates it
        // and the broken link is unreadable. File equality compares path strings, so the result
        // keeps the search folder path as given, not a canonical path.
        assertEquals(Collections.singletonList(new File(PASTA, "a/libaetpkss1.so")), encontradas);
    }

    @Test
    public void arquivoDeConfiguracoesGuardaBibliotecaProxyENivelDeLog() throws Exception {
        // Deleting the file makes load act as a first start that creates it.
        File arquivo = new File(ConfigurationLoader.CONFIG_FILE_NAME);
        arquivo.delete();
        FileUtils.deleteDirectory(PASTA);
        File biblioteca = arquivo("libaetpkss.so");
        // The default library is searched for in java.library.path, pointed here at PASTA, so the
        // found path is the absolute path of libaetpkss.so.
        System.setProperty("java.library.path", PASTA.getPath());
        reiniciar();

        Configuration configuration = ConfigurationLoader.load();
        assertTrue(arquivo.exists());
        assertEquals(biblioteca.getAbsolutePath(), configuration.getPkcs11Library());
        // Defaults on a first start: the log level reads back as the text ERROR, and the proxy
        // follows the system.
        assertEquals("ERROR", configuration.getLogLevel());
        assertTrue(configuration.getProxy().isUseSystemProxy());

        configuration.setPkcs11Library("/usr/lib/softhsm/libsofthsm2.so");
        configuration.setProxy(proxyManual(false));
        configuration.setLogLevel(Level.DEBUG);
        ConfigurationLoader.store(configuration);
        // Without clearing the cache, load would return the object just stored, and the checks
        // below would never reach the file.
        reiniciar();

        configuration = ConfigurationLoader.load();
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", configuration.getPkcs11Library());
        assertFalse(configuration.getProxy().isUseSystemProxy());
        assertEquals("seguro.proxy", configuration.getProxy().getHttpsProxyAddress().getHost());
        assertEquals(3129, configuration.getProxy().getHttpsProxyAddress().getPort());
        assertEquals("localhost|*.interno", configuration.getProxy().getHttpNonProxyHosts().toString());
        // Storing or reloading DEBUG also sets log4j's root logger level.
        assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
    }

    @Test
    public void proxyManualViraPropriedadesDaJvmEServeAsChamadasAoServidor() throws Exception {
        // Uses whatever settings file exists; only the proxy is replaced.
        Configuration configuration = ConfigurationLoader.load();
        configuration.setProxy(new Proxy());
        // Clearing first means the null below shows that a system-proxy setting writes no host,
        // whatever an earlier test set.
        for (String protocolo : Arrays.asList("http", "https", "ftp")) {
            System.clearProperty(protocolo + ".proxyHost");
        }
        ConfigurationLoader.store(configuration);
        assertNull(System.getProperty("http.proxyHost"));

        configuration.setProxy(proxyManual(false));
        ConfigurationLoader.store(configuration);
        assertEquals("seguro.proxy", System.getProperty("https.proxyHost"));
        // Ports are written as decimal text, e.g. 2121.
        assertEquals("2121", System.getProperty("ftp.proxyPort"));
        assertEquals("localhost|*.interno", System.getProperty("http.nonProxyHosts"));

        // Port 0 binds any free port; this socket plays the HTTP proxy.
        try (ServerSocket proxy = new ServerSocket(0)) {
            Proxy todos = proxyManual(true);
            todos.setHttpProxyAddress(new Address("127.0.0.1", proxy.getLocalPort()));
            configuration.setProxy(todos);
            ConfigurationLoader.store(configuration);
            // With all protocols on the HTTP proxy, https and ftp get the HTTP host and port too.
            assertEquals(String.valueOf(proxy.getLocalPort()), System.getProperty("https.proxyPort"));
            assertEquals("127.0.0.1", System.getProperty("ftp.proxyHost"));

            // One connection is accepted in the background, and its first line is the request
            // line. The reply is a fixed HTTP answer whose Content-Length of 14 is the byte count
            // of {"debug":true}, and the connection closes after sending.
            CompletableFuture<String> linhaDoPedido = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = proxy.accept()) {
                    String linha = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                    OutputStream saida = socket.getOutputStream();
                    saida.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 14\r\n"
                            + "Connection: close\r\n\r\n{\"debug\":true}").getBytes(StandardCharsets.US_ASCII));
                    saida.flush();
                    return linha;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The host assinador.exemplo is never contacted. With the proxy set and the host
            // outside the non-proxy list, the client must go through the local socket.
            ExecutionConfiguration executionConfiguration = RestClientFactory
                    .create(TokenAssinaturaBaseResource.class, "http://assinador.exemplo:8080/").getExecutionConfiguration();
            assertTrue(executionConfiguration.isDebug());
            // A proxied request carries the absolute URL in its request line. The path joins the
            // base URL with the token and configuracao paths of TokenAssinaturaBaseResource. If
            // the handler threw, get fails the test with an ExecutionException.
            assertEquals("GET http://assinador.exemplo:8080/token/configuracao HTTP/1.1", linhaDoPedido.get());
        }
    }
}
