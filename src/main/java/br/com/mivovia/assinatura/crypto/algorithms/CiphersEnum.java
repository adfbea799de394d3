package br.com.mivovia.assinatura.crypto.algorithms;

public enum CiphersEnum implements Cipher {

	RSA("1.2.840.113549.1.1.1");

	/**
	 * Representa os Object IDs do Cifrador. Para nao ser nulla
	 * no construtor pois facilita a definicao utilizando o padrao 
	 * do bouncycastle.
	 */
	private final String cipherOID;

	private CiphersEnum(String cipherOID) {
		this.cipherOID = cipherOID;
	}

	@Override
	public String getCipherOID() {
		return this.cipherOID;
	}
	
}
