/*
 * Declares a source that hands out a list of SignableIO documents.
 */
package br.com.mivovia.assinatura.assinador.signable;

import java.util.List;

public interface SignableIOProvider {
	
	public List<SignableIO> getDocumentSignatureIOList();

}
