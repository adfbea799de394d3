package br.com.mivovia.assinatura;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Atributos contidos nas mensagens
 *
 */
public interface AtributoCMS {
	
	/**
	 * Conjunto de dados.
	 * 
	 * @return Conjunto de dados
	 */
	ASN1Set getASN1Set();
	
	/**
	 * Attribute type; convert in AssinadorCADES pairs it with getASN1Set into one CMS Attribute.
	 */
	DERObjectIdentifier getDERObjectIdentifier();
}
