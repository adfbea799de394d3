/*
 * Exposes the object identifier string of a cipher algorithm.
 */
package br.com.mivovia.assinatura.crypto.algorithms;

public interface Cipher {

	public String getCipherOID();
	
}
