/*
 * Holds the settings that ConfigurationLoader writes and reads as JSON: the log level name, the
 * PKCS#11 library path and a Proxy. Before each store, initialize() replaces a missing library
 * with one found on java.library.path and a missing proxy with a default, and copies a present
 * proxy. The getters shield callers from nulls and return Proxy copies, so changes reach the
 * object only through the setters.
 */
package br.com.mivovia.assinador.configuracao;

import br.com.mivovia.assinador.rest.api.ConfiguracoesAssinador;

import java.io.File;

import org.apache.logging.log4j.Level;

public class Configuration {

    private String logLevel;
    private String pkcs11Library;
    private Proxy proxy;

    /**
     * Transient, so Gson leaves it out of the JSON and it is null after a load until set.
     */
    private transient ConfiguracoesAssinador configuracoesAssinador;

    public Configuration() {
        pkcs11Library = null;
        logLevel = Level.ERROR.name();
    }

    /**
     * Leaves logLevel null, unlike the no-arg constructor's ERROR.
     */
    public Configuration(String pkcs11Library, Proxy proxy) {
        this.pkcs11Library = pkcs11Library;
        this.proxy = proxy;
    }

    public void initialize() {
        setPkcs11Library(pkcs11Library == null ? findPkcs11() : pkcs11Library);
        setProxy(proxy == null ? new Proxy() : new Proxy(proxy));
    }

    public String getPkcs11Library() {
        return pkcs11Library == null ? "" : pkcs11Library;
    }

    public void setPkcs11Library(String pkcs11Library) {
        this.pkcs11Library = pkcs11Library;
    }

    /**
     * Returns "" on Windows; elsewhere splits java.library.path on the platform path separator and
     * returns the first candidate in LibraryResolver's path order, or "" when none is found.
     */
    private String findPkcs11() {
        final String OS = System.getProperty("os.name").toLowerCase();
        if (OS.contains("win")) {
            return "";
        }

        String[] librariesPath = System.getProperty("java.library.path").split(File.pathSeparator);

        // first library found on the library path
        for (File file : new LibraryResolver().resolveFilesFor(librariesPath)) {
            // The listed entry's own path is returned, which may itself be a symbolic link.
            return file.getAbsolutePath();
        }
        return "";
    }

    public Proxy getProxy() {
        return proxy == null ? new Proxy() : new Proxy(proxy);
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setConfiguracoesAssinador(ConfiguracoesAssinador configuracoesAssinador) {
        this.configuracoesAssinador = configuracoesAssinador;
    }

    public ConfiguracoesAssinador getConfiguracoesAssinador() {
        return configuracoesAssinador;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel.name();
    }

}
