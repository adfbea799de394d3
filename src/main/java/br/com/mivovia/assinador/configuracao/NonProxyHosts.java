package br.com.mivovia.assinador.configuracao;

/**
 * Hosts reached without the proxy, stored by Gson in the settings file.
 */
public class NonProxyHosts {

    private String[] hosts;

    public NonProxyHosts() {
        this(new String[0]);
    }

    public NonProxyHosts(String[] hosts) {
        this.hosts = hosts.clone();
    }

    public NonProxyHosts(NonProxyHosts nonProxyHosts) {
        this(nonProxyHosts.hosts);
    }

    /**
     * The hosts joined with '|', the form of the JVM's http.nonProxyHosts.
     */
    @Override
    public String toString() {
        return String.join("|", hosts);
    }
}
