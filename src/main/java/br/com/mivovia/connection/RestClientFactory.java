/*
 * Creates JAX-RS client proxies over CXF that exchange JSON through Jackson and connect through
 * CustomUpfrontConduitSelector, so each client picks up the TLS and proxy settings applied there.
 * A static initializer registers the CXF bus manager extensions once, when the class is loaded,
 * and therefore before any call to create. After building a client, the factory logs the proxy
 * that the client ended up with.
 */
package br.com.mivovia.connection;

import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.util.Arrays;
import java.util.List;

import org.apache.cxf.bus.extension.Extension;
import org.apache.cxf.bus.extension.ExtensionRegistry;
import org.apache.cxf.bus.managers.CXFBusLifeCycleManager;
import org.apache.cxf.bus.managers.ClientLifeCycleManagerImpl;
import org.apache.cxf.bus.managers.EndpointResolverRegistryImpl;
import org.apache.cxf.bus.managers.HeaderManagerImpl;
import org.apache.cxf.bus.managers.PhaseManagerImpl;
import org.apache.cxf.bus.managers.ServerLifeCycleManagerImpl;
import org.apache.cxf.bus.managers.ServerRegistryImpl;
import org.apache.cxf.bus.managers.WorkQueueManagerImpl;
import org.apache.cxf.bus.resource.ResourceManagerImpl;
import org.apache.cxf.buslifecycle.BusLifeCycleManager;
import org.apache.cxf.catalog.OASISCatalogManager;
import org.apache.cxf.endpoint.ClientLifeCycleManager;
import org.apache.cxf.endpoint.ConduitSelector;
import org.apache.cxf.endpoint.EndpointResolverRegistry;
import org.apache.cxf.endpoint.ServerLifeCycleManager;
import org.apache.cxf.endpoint.ServerRegistry;
import org.apache.cxf.headers.HeaderManager;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.phase.PhaseManager;
import org.apache.cxf.resource.ResourceManager;
import org.apache.cxf.service.factory.FactoryBeanListenerManager;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.workqueue.WorkQueueManager;

public class RestClientFactory {

	private static final LogProvider LOG = Logging
			.getLogProvider(RestClientFactory.class);

	static {
		// Runs when the class is initialised, before create can be reached, so the extensions are
		// already in ExtensionRegistry when the first client is built.
		loadExtensions();
	}

	private RestClientFactory() {
		// Esta classe desabilita o construtor padrão
	}

	private static void loadExtensions() {
		// Each Extension pairs an implementation class with the interface it is registered under.
		// FactoryBeanListenerManager is given without an interface, and OASISCatalogManager is
		// registered under its own class.
		List<Extension> ext = Arrays.asList(new Extension(
				PhaseManagerImpl.class, PhaseManager.class), new Extension(
				WorkQueueManagerImpl.class, WorkQueueManager.class),
				new Extension(CXFBusLifeCycleManager.class,
						BusLifeCycleManager.class), new Extension(
						ServerRegistryImpl.class, ServerRegistry.class),
				new Extension(EndpointResolverRegistryImpl.class,
						EndpointResolverRegistry.class), new Extension(
						HeaderManagerImpl.class, HeaderManager.class),
				new Extension(FactoryBeanListenerManager.class), new Extension(
						ServerLifeCycleManagerImpl.class,
						ServerLifeCycleManager.class), new Extension(
						ClientLifeCycleManagerImpl.class,
						ClientLifeCycleManager.class), new Extension(
						ResourceManagerImpl.class, ResourceManager.class),
				new Extension(OASISCatalogManager.class,
						OASISCatalogManager.class));
		ExtensionRegistry.addExtensions(ext);
	}

	public static <T> T create(final Class<T> serviceClass,
			final String baseURL) {
		JAXRSClientFactoryBean factoryBean = new JAXRSClientFactoryBean();
		// baseURL becomes the client's address, which CustomUpfrontConduitSelector later parses to
		// choose a proxy by scheme.
		factoryBean.setAddress(baseURL);
		factoryBean.setServiceClass(serviceClass);
		factoryBean.setProviders(Arrays.asList(new JacksonJsonProvider()));
		// The selector is set before create, so conduits for this client pass through the custom
		// TLS and proxy setup.
		ConduitSelector selector = new CustomUpfrontConduitSelector();
		factoryBean.setConduitSelector(selector);
		T webClient = factoryBean.create(serviceClass);
		logProxyInfo(webClient);
		return webClient;
	}

	private static void logProxyInfo(Object webClient) {
		// The conduit is read through the client's configuration and treated as an HTTP conduit.
		// When none is returned, nothing is logged.
		HTTPConduit conduit = (HTTPConduit) WebClient.getConfig(webClient)
				.getConduit();
		if (conduit == null)
			return;
		HTTPClientPolicy policy = conduit.getClient();
		// CustomUpfrontConduitSelector sets this port when it applies an explicit proxy. When the
		// system proxy is used, it leaves the port alone, and this block is skipped unless
		// something else set the port.
		if (policy.isSetProxyServerPort()) {
			LOG.debug("Applying proxy");
			LOG.debug(String.format("Proxy[ %s:%d ] Non Proxy hosts [ %s ]",
					policy.getProxyServer(), policy.getProxyServerPort(),
					policy.getNonProxyHosts()));
		}

	}
}
