/*
 * Lists the supported signature algorithms, each built from a digest algorithm and a cipher OID
 * that is given either directly as a string or taken from a Cipher constant. The hash OID is
 * copied from the digest algorithm when the constant is created, and getAlgorithm forwards to the
 * digest algorithm's own name.
 */
package br.com.mivovia.assinatura.crypto.algorithms;

public enum SignatureAlgorithmsEnum implements SignatureAlgorithm {
	
	/**
	 * Algoritmo utilizado na ICP Brasil.
	 */
	SHA1_WITH_RSA(DigestAlgorithmsEnum.SHA1, CiphersEnum.RSA),
	
	/**
	 * Algoritmo de processo de assinatura digital disponiveis no java.
	 */
	SHA1_WITH_DSA(DigestAlgorithmsEnum.SHA1,"1.2.840.10040.4.3"),
	
	/**
	 * Hash SHA256, da familia SHA-2, com cifrador RSA.
	 */
	SHA256_WITH_RSA(DigestAlgorithmsEnum.SHA256, CiphersEnum.RSA);
	
	private final DigestAlgorithm algorithm;
	private final String hashOID;
	private final String cipherOID;
	
	private SignatureAlgorithmsEnum(DigestAlgorithm algorithm, String cipherOID) {
		this.algorithm = algorithm;
		this.hashOID = algorithm.getHashAlgorithmOID();
		this.cipherOID = cipherOID;
	}
	
	/**
	 * Delegates to the string constructor, so both forms fill the same three fields.
	 */
	private SignatureAlgorithmsEnum(DigestAlgorithm algorithm, Cipher cipher) {
		this(algorithm, cipher.getCipherOID());
	}
	
	@Override
	public String getAlgorithm() {
		return this.algorithm.getAlgorithm();
	}
	
	@Override
	public String getHashOID() {
		return this.hashOID;
	}
	
	@Override
	public String getCipherOID() {
		return this.cipherOID;
	}
	
	@Override
	public DigestAlgorithm getDigestAlgorithm() {
		return this.algorithm;
	}

}
