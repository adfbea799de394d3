/*
 * Pairs a digest algorithm with hash and cipher OIDs for signing.
 */
package br.com.mivovia.assinatura.crypto.algorithms;

public interface SignatureAlgorithm {
	
	public String getAlgorithm();
	
	public String getHashOID();
	
	public String getCipherOID();
	
	public DigestAlgorithm getDigestAlgorithm();

}
