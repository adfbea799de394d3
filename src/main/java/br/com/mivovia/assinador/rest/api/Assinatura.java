package br.com.mivovia.assinador.rest.api;

/**
 * The CMS signature of a document, sent to the server.
 */
public class Assinatura {

	private byte[] signature;

	public Assinatura() {
	}

	public Assinatura(byte[] signature) {
		this.signature = signature;
	}

	public byte[] getSignature() {
		return signature;
	}
}
