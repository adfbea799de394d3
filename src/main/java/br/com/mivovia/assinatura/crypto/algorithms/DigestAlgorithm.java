/*
 * Describes a hash algorithm by name and OID, and computes digests.
 */
package br.com.mivovia.assinatura.crypto.algorithms;

public interface DigestAlgorithm {
	
	public String getAlgorithm();
	
	public String getHashAlgorithmOID();
	
	public byte[] digest(byte[] data);

}
