/*
 * Digest algorithms, each with its JCA name and hash OID, and each able to hash a byte array.
 */
package br.com.mivovia.assinatura.crypto.algorithms;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public enum DigestAlgorithmsEnum implements DigestAlgorithm {

	SHA1("SHA-1", "1.3.14.3.2.26"),

	SHA256("SHA-256", "2.16.840.1.101.3.4.2.1");

	private final String algorithm;
	private final String hashAlgorithmOID;

	private DigestAlgorithmsEnum(String algorithm, String hashAlgorithmOID) {
		this.algorithm = algorithm;
		this.hashAlgorithmOID = hashAlgorithmOID;
	}

	@Override
	public String getAlgorithm() {
		return this.algorithm;
	}

	@Override
	public String getHashAlgorithmOID() {
		return this.hashAlgorithmOID;
	}

	@Override
	public byte[] digest(byte[] data) {
		try {
			// A new MessageDigest is made on every call, so calls share no digest state. Every
			// Java platform must support SHA-1 and SHA-256, so the checked exception is only
			// rethrown unchecked for a name no provider knows.
			return MessageDigest.getInstance(this.algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

}
