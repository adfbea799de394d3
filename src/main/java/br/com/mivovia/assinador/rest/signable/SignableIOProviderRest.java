/*
 * Turns the signable items listed by a REST service into SignableIO objects for the signer. A base
 * URL and token come from a constructor. Each call to getDocumentSignatureIOList runs fetch, which
 * resolves the token's resource, checks its status, lists the items and wraps each one in a
 * SignableIORest bound to a freshly resolved resource. The list is replaced, not appended to, on
 * each fetch.
 */
package br.com.mivovia.assinador.rest.signable;

import br.com.mivovia.assinador.rest.api.Assinavel;
import br.com.mivovia.assinador.rest.api.AssinavelResource;
import br.com.mivovia.assinador.rest.api.ConfiguracoesAssinador;
import br.com.mivovia.assinador.rest.api.StatusToken;
import br.com.mivovia.assinador.rest.api.TokenAssinaturaBaseResource;
import br.com.mivovia.assinador.rest.api.TokenAssinaturaResource;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.assinatura.assinador.signable.SignableIOProvider;
import br.com.mivovia.connection.RestClientFactory;
import br.com.mivovia.exception.SystemTypedException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;

public class SignableIOProviderRest implements SignableIOProvider {

	private List<SignableIO> objetosAssinaveis;
	private String baseURL;
	private String token;

	public SignableIOProviderRest() {
		objetosAssinaveis = new ArrayList<SignableIO>();
	}

	public SignableIOProviderRest(String baseURL, String token) {
		this();
		this.baseURL = baseURL;
		this.token = token;
	}

	public SignableIOProviderRest(ConfiguracoesAssinador configuration) {
	    this();
	    this.baseURL = configuration.getUrl();
	    this.token = configuration.getToken();
	}
	
	public void fetch() throws WebApplicationException{
		objetosAssinaveis = new ArrayList<SignableIO>();
		List<Assinavel> listar = getAssinavelResource().listarAssinaveis();
		for (Assinavel documento : listar) {
			objetosAssinaveis.add(createProxyAssinavel(documento));
		}
	}

	private SignableIO createProxyAssinavel(Assinavel assinavel) {
		return new SignableIORest(assinavel, getAssinavelResource());
	}

	/**
	 * Builds a new REST client and queries the token status on every call, so fetch and each
	 * wrapped item trigger their own status check. Any status other than AGUARDANDO_ASSINATURA
	 * raises a SystemTypedException whose code comes from TokenLifeCycleException.fromStatusToken,
	 * carrying the token and base URL.
	 */
	private AssinavelResource getAssinavelResource() {
		TokenAssinaturaBaseResource tokenAssinaturaRest = RestClientFactory
				.create(TokenAssinaturaBaseResource.class, baseURL);
		TokenAssinaturaResource tokenAssinaturaResource = tokenAssinaturaRest.getTokenAssinaturaResource(token);
		StatusToken status = tokenAssinaturaResource.getStatus();
		if(StatusToken.AGUARDANDO_ASSINATURA.equals(status)){
			return tokenAssinaturaResource.getAssinavelResource();
		}else{
			throw new SystemTypedException(TokenLifeCycleException.fromStatusToken(status)).set("token", token).set("baseURL", baseURL);
		}
	}

	@Override
	public List<SignableIO> getDocumentSignatureIOList() {
		fetch();
		return objetosAssinaveis;
	}

}
