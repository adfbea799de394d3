/*
 * Exposes a signature policy qualifier as a SigPolicyQualifierInfo, its qualifier value and its
 * qualifier identifier, with a constant qualifier OID.
 */
package br.com.mivovia.assinatura;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;

public interface QualificadorPoliticaAssinatura {

	static final String SIGNATURE_POLICY_QUALIFIER_OID = "1.2.840.113549.1.9.16.5.1";

	SigPolicyQualifierInfo getSigPolicyQualifierInfo();

	DEREncodable getSigQualifier();

	DERObjectIdentifier getSigPolicyQualifierId();

}
