package br.com.mivovia.assinador.rest.api;

/**
 * Argument of the program, as JSON: the signing server's URL and the token whose documents are
 * signed.
 */
public class ConfiguracoesAssinador {

	private String url;
	private String token;

	public String getUrl() {
		return url;
	}

	public String getToken() {
		return token;
	}
}
