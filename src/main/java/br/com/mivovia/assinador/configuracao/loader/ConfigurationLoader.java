/*
 * Reads and writes the Configuration as JSON in a fixed file under the user's home folder, through
 * one lazily created instance that caches the last configuration. load() writes a default file
 * when none exists, otherwise parses it once with Gson and sets log4j's root level from it;
 * store() fills defaults, writes pretty-printed JSON and caches the result. Both end by copying
 * the proxy settings into JVM system properties, and both are synchronized on the single instance.
 */
package br.com.mivovia.assinador.configuracao.loader;

import br.com.mivovia.assinador.configuracao.Address;
import br.com.mivovia.assinador.configuracao.Configuration;
import br.com.mivovia.assinador.configuracao.ConfigurationException;
import br.com.mivovia.assinador.configuracao.NonProxyHosts;
import br.com.mivovia.assinador.configuracao.Proxy;
import br.com.mivovia.exception.SystemTypedException;
import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

public class ConfigurationLoader {

    public static final LogProvider LOG = Logging.getLogProvider(ConfigurationLoader.class);

    /**
     * Resolved once from user.home when the class is initialized.
     */
    public static final String CONFIG_FOLDER_NAME = System.getProperty("user.home") + File.separator + ".infox";
    public static final String CONFIG_FILE_NAME = CONFIG_FOLDER_NAME + File.separator + "certificado-digital.json";

    private Configuration configuration;

    private void setSystemProperty(String key, String value) {
        LOG.debug("System.setProperty( " + key + " , " + value + " );");
        System.setProperty(key, value);
    }

    private void setProxyAddress(String protocol, Address address) {
        if (address == null) {
            return;
        }
        setSystemProperty(protocol + ".proxyHost", address.getHost());
        setSystemProperty(protocol + ".proxyPort", String.valueOf(address.getPort()));
    }

    private void setNonProxyHosts(String protocol, NonProxyHosts nonProxyHosts) {
        if (nonProxyHosts == null) {
            return;
        }
        setSystemProperty(protocol + ".nonProxyHosts", nonProxyHosts.toString());
    }

    private void setProxyProperties() {
        setProxyProperties(configuration.getProxy());
    }

    /**
     * Nothing is cleared when the system proxy is selected, so properties from an earlier call
     * remain. Example: HTTP proxy h:3128 with useHttpProxyForAllProtocols sets http, https and ftp
     * .proxyHost=h and .proxyPort=3128, plus http and ftp .nonProxyHosts from the HTTP list.
     */
    private void setProxyProperties(Proxy proxy) {
        if (proxy == null || proxy.isUseSystemProxy()) {
            return;
        }

        setProxyAddress("http", proxy.getHttpProxyAddress());
        setNonProxyHosts("http", proxy.getHttpNonProxyHosts());

        if (proxy.isUseHttpProxyForAllProtocols()) {
            setProxyAddress("https", proxy.getHttpProxyAddress());
            setProxyAddress("ftp", proxy.getHttpProxyAddress());
            setNonProxyHosts("ftp", proxy.getHttpNonProxyHosts());
        } else {
            setProxyAddress("https", proxy.getHttpsProxyAddress());
            setProxyAddress("ftp", proxy.getFtpProxyAddress());
            setNonProxyHosts("ftp", proxy.getFtpNonProxyHosts());
        }
    }

    private void setProperties() {
        setProxyProperties();
    }

    /**
     * The file check comes before the cache, so deleting the file makes the next load replace the
     * cache with defaults; that branch returns early since storeConfig already applied the
     * properties, and it leaves log4j untouched.
     */
    private synchronized Configuration loadConfig() {
        if (!new File(CONFIG_FILE_NAME).exists()) {
            configuration = new Configuration();
            storeConfig(configuration);
            return configuration;
        } else if (configuration == null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(CONFIG_FILE_NAME))) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // Gson builds the object through the no-arg constructor, so fields absent from the
                // JSON keep its defaults, such as logLevel ERROR; without initialize(), a missing
                // proxy reads back as a default Proxy. An empty file yields null, then a
                // NullPointerException below, wrapped as a load error.
                configuration = gson.fromJson(reader, Configuration.class);

                final LoggerContext context = Configurator.initialize("log4j", "META-INF/log4j.xml");

                final XmlConfiguration cfg = (XmlConfiguration) context.getConfiguration();
                // Level.toLevel maps a null or unknown name to DEBUG.
                cfg.getRootLogger().setLevel(Level.toLevel(configuration.getLogLevel()));

                // A stopped context restarts with this configuration; a running one only pushes
                // the new level to its existing loggers.
                if (context.isStopped() || context.isStopping()) {
                    context.start(cfg);
                } else {
                    context.updateLoggers(cfg);
                }

            } catch (Exception e) {
                throw SystemTypedException.createException(ConfigurationException.CONFIGURATION_LOAD_EXCEPTION, e);
            }
        }

        setProperties();
        return configuration;
    }

    /**
     * The object is cached only after the write succeeds; on failure the exception is wrapped and
     * the previous cache stays. Reader and writer use the platform default charset.
     */
    private synchronized void storeConfig(Configuration configuration) {
        configuration.initialize();
        new File(CONFIG_FOLDER_NAME).mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(CONFIG_FILE_NAME))) {
            String json = new GsonBuilder().setPrettyPrinting().create().toJson(configuration);
            writer.write(json);
        } catch (Exception e) {
            throw SystemTypedException.createException(ConfigurationException.CONFIGURATION_STORE_EXCEPTION, e);
        }
        this.configuration = configuration;

        setProperties();
    }

    private static final class LazyLoader {

        private static final ConfigurationLoader INSTANCE = new ConfigurationLoader();

    }

    public static Configuration load() {
        return LazyLoader.INSTANCE.loadConfig();
    }

    public static void store(Configuration configuration) {
        LazyLoader.INSTANCE.storeConfig(configuration);
    }

}
