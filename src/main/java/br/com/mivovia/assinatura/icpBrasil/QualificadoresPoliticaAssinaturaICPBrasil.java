/*
 * Defines signature policy qualifiers, each a pair of a qualifier OID and an ASN.1 value, ready to
 * be embedded in a signature policy identifier. The single constant carries an IA5 string holding
 * the location of the policy document. It goes through the one-argument constructor, which takes
 * the OID from SIGNATURE_POLICY_QUALIFIER_OID.
 */
package br.com.mivovia.assinatura.icpBrasil;

import br.com.mivovia.assinatura.QualificadorPoliticaAssinatura;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;

public enum QualificadoresPoliticaAssinaturaICPBrasil implements QualificadorPoliticaAssinatura {

	URL(new DERIA5String("http://www.iti.gov.br/images/twiki/URL/pub/Certificacao/" +
			"DocIcp/docs13082012/DOC-ICP-15.03_-_Versao_6.1.pdf"))
	;

	private final DERObjectIdentifier sigPolicyQualifierId;
	private final DEREncodable sigQualifier;
	
	private QualificadoresPoliticaAssinaturaICPBrasil(String oid, DEREncodable sigQualifier) {
		this.sigPolicyQualifierId = new DERObjectIdentifier(oid);
		this.sigQualifier = sigQualifier;
	}

	private QualificadoresPoliticaAssinaturaICPBrasil(DEREncodable sigQualifier) {
		this(SIGNATURE_POLICY_QUALIFIER_OID, sigQualifier);
	}
	
	@Override
	public DERObjectIdentifier getSigPolicyQualifierId() {
		return this.sigPolicyQualifierId;
	}

	@Override
	public DEREncodable getSigQualifier() {
		return this.sigQualifier;
	}

	@Override
	public SigPolicyQualifierInfo getSigPolicyQualifierInfo() {
		// Builds a new SigPolicyQualifierInfo on every call from the two stored fields.
		return new SigPolicyQualifierInfo(sigPolicyQualifierId, sigQualifier);
	}

}
