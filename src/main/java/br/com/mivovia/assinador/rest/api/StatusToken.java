/*
 * States a signing token can be in, as read from the server.
 */
package br.com.mivovia.assinador.rest.api;

public enum StatusToken {
	AGUARDANDO_ASSINATURA,
	ERRO,
	EXPIRADO,
	SUCESSO
}
