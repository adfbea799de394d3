/*
 * Customises the conduit that CXF creates for a client. After the default creation, an HTTP
 * conduit gets fresh TLS parameters. Unless configuration says to use the system proxy, it also
 * gets an explicit proxy chosen by the scheme of the target address. Configuration is reloaded
 * through ConfigurationLoader each time a conduit is created.
 */
package br.com.mivovia.connection;

import br.com.mivovia.assinador.configuracao.Address;
import br.com.mivovia.assinador.configuracao.Proxy;
import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;

import java.io.IOException;
import java.net.URI;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.UpfrontConduitSelector;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.ConduitInitiator;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

class CustomUpfrontConduitSelector extends UpfrontConduitSelector {

	@Override
	protected Conduit createConduit(Message message, Exchange exchange,
			ConduitInitiator conduitInitiator) throws IOException {
		Conduit conduit = super.createConduit(message, exchange, conduitInitiator);
		if (conduit instanceof HTTPConduit) {
			setTlsClientParameters((HTTPConduit) conduit);
			Proxy proxy = ConfigurationLoader.load().getProxy();
			if (!proxy.isUseSystemProxy()) {
				setProxyPolicy((HTTPConduit)conduit	, proxy);
			}
		}
		return conduit;
	}

	private void setTlsClientParameters(HTTPConduit conduit) {
		// A new default parameter object is set on the conduit in place of its previous TLS
		// settings.
		TLSClientParameters params = new TLSClientParameters();
		conduit.setTlsClientParameters(params);
	}

	private static void setProxyPolicy(HTTPClientPolicy policy, Address address) {
		policy.setProxyServer(address.getHost());
		policy.setProxyServerPort(address.getPort());
	}

	private void setProxyPolicy(HTTPConduit conduit, Proxy proxy) {
		HTTPClientPolicy policy = conduit.getClient();
		URI uri = URI.create(conduit.getAddress());
		// When one proxy serves all protocols, the scheme is ignored. Otherwise the switch picks a
		// proxy per scheme, and any scheme other than https or ftp, http included, goes to the
		// HTTP proxy.
		if (proxy.isUseHttpProxyForAllProtocols())
			setProxyPolicy(policy, proxy.getHttpProxyAddress());
		else
			switch (uri.getScheme()) {
			case "http":
				setProxyPolicy(policy, proxy.getHttpProxyAddress());
				break;
			case "https":
				setProxyPolicy(policy, proxy.getHttpsProxyAddress());
				break;
			case "ftp":
				setProxyPolicy(policy, proxy.getFtpProxyAddress());
				break;
			default:
				setProxyPolicy(policy, proxy.getHttpProxyAddress());
				break;
			}
		// This runs after every branch, so the non-proxy host list applies whichever proxy was
		// chosen.
		policy.setNonProxyHosts(proxy.getHttpNonProxyHosts().toString());
	}

}
