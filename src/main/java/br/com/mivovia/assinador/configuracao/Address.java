package br.com.mivovia.assinador.configuracao;

/**
 * Host and port of a proxy, stored by Gson in the settings file.
 */
public class Address {

    private String host;
    private int port;

    public Address() {
    }

    public Address(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Address(Address address) {
        this(address.host, address.port);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
