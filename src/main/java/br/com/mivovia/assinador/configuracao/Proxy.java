/*
 * Mutable proxy settings: addresses for HTTP, HTTPS and FTP, non-proxy host lists for HTTP and
 * FTP, and two flags ConfigurationLoader reads to choose which JVM proxy properties to set. The
 * instance initializer gives every field a non-null default before any constructor body runs, with
 * useSystemProxy on. Getters hand out new Address and NonProxyHosts objects built from the stored
 * ones, while setters keep the reference given, so a caller editing a returned value must set it
 * back.
 */
package br.com.mivovia.assinador.configuracao;

public class Proxy {

    private Address httpProxyAddress;
    private NonProxyHosts httpNonProxyHosts;

    private Address httpsProxyAddress;

    private Address ftpProxyAddress;
    private NonProxyHosts ftpNonProxyHosts;

    /**
     * When true, ConfigurationLoader sets no proxy system properties at all.
     */
    private boolean useSystemProxy;
    /**
     * When true, the HTTP address also serves HTTPS and FTP, and the HTTP non-proxy list serves
     * FTP.
     */
    private boolean useHttpProxyForAllProtocols;

    {
        useSystemProxy = true;
        useHttpProxyForAllProtocols = false;
        httpProxyAddress = new Address();
        httpsProxyAddress = new Address();
        ftpProxyAddress = new Address();
        httpNonProxyHosts = new NonProxyHosts();
        ftpNonProxyHosts = new NonProxyHosts();
    }

    public Proxy() {
    }

    /**
     * Flags are copied directly and the objects through the getters, so the new Proxy holds its
     * own Address and NonProxyHosts objects.
     */
    public Proxy(Proxy proxy) {
        this.useSystemProxy = proxy.useSystemProxy;
        this.useHttpProxyForAllProtocols = proxy.useHttpProxyForAllProtocols;
        this.httpProxyAddress = proxy.getHttpProxyAddress();
        this.httpNonProxyHosts = proxy.getHttpNonProxyHosts();
        this.httpsProxyAddress = proxy.getHttpsProxyAddress();
        this.ftpProxyAddress = proxy.getFtpProxyAddress();
        this.ftpNonProxyHosts = proxy.getFtpNonProxyHosts();
    }

    public Address getHttpProxyAddress() {
        return new Address(httpProxyAddress);
    }

    public NonProxyHosts getHttpNonProxyHosts() {
        return new NonProxyHosts(httpNonProxyHosts);
    }

    public Address getHttpsProxyAddress() {
        return new Address(httpsProxyAddress);
    }

    public Address getFtpProxyAddress() {
        return new Address(ftpProxyAddress);
    }

    public NonProxyHosts getFtpNonProxyHosts() {
        return new NonProxyHosts(ftpNonProxyHosts);
    }

    public void setHttpProxyAddress(Address httpProxyAddress) {
        this.httpProxyAddress = httpProxyAddress;
    }

    public void setHttpNonProxyHosts(NonProxyHosts httpNonProxyHosts) {
        this.httpNonProxyHosts = httpNonProxyHosts;
    }

    public void setHttpsProxyAddress(Address httpsProxyAddress) {
        this.httpsProxyAddress = httpsProxyAddress;
    }

    public void setFtpProxyAddress(Address ftpProxyAddress) {
        this.ftpProxyAddress = ftpProxyAddress;
    }

    public void setFtpNonProxyHosts(NonProxyHosts ftpNonProxyHosts) {
        this.ftpNonProxyHosts = ftpNonProxyHosts;
    }

    public boolean isUseSystemProxy() {
        return useSystemProxy;
    }

    public boolean isUseHttpProxyForAllProtocols() {
        return useHttpProxyForAllProtocols;
    }

    public void setUseSystemProxy(boolean useSystemProxy) {
        this.useSystemProxy = useSystemProxy;
    }

    public void setUseHttpProxyForAllProtocols(boolean useHttpProxyForAllProtocols) {
        this.useHttpProxyForAllProtocols = useHttpProxyForAllProtocols;
    }

}
