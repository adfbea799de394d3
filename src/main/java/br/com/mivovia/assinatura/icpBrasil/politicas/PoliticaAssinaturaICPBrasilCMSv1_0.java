/*
 * Describes the ICP-Brasil AD-RB CMS version 1.0 signature policy. It fixes the signature
 * algorithm at SHA-1 with RSA and builds the signature policy identifier attribute for a CMS
 * signature. getAttribute pairs the attribute type OID with the set built by getASN1Set. That set
 * reads its hash OID from getSignatureAlgorithm, so changing the algorithm also changes the hash
 * algorithm named in the policy identifier.
 */
package br.com.mivovia.assinatura.icpBrasil.politicas;

import br.com.mivovia.assinatura.crypto.algorithms.SignatureAlgorithmsEnum;
import br.com.mivovia.assinatura.icpBrasil.PoliticaAssinaturaICPBrasil;
import br.com.mivovia.assinatura.signingCertificate.ESSSigningCertificate;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PoliticaAssinaturaICPBrasilCMSv1_0 implements PoliticaAssinaturaICPBrasil {
	
	/**
	 * Hash value of the policy document, placed unchanged in the policy identifier under the hash
	 * OID of the signature algorithm.
	 */
	private static final byte[] SIGNATURE_POLICY_ID_HASH = new byte[] {
		0x20, -17, -65, -67, 0x78, -17, -65, -67, 0x25, 0x51,
		0x3B, -17, -65, -67, -17, -65, -67, 0x29, 0x62, 0x4E, 0x1F, 0x40,
		-17, -65, -67, 0x18, 0x13, -17, -65, -67, 0x5C, -17, -65, -67,
	};

	@Override
	public ASN1Set getASN1Set() {
		// Each call builds a new structure: the policy OID for version 1.0, the policy hash with
		// its algorithm, and the qualifiers, wrapped as a SignaturePolicyIdentifier inside a
		// one-element DER set.
		DERObjectIdentifier objectIdentifier = new DERObjectIdentifier(PoliticaAssinaturaICPBrasil.AD_RB_CMS_V_1_0);
		OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(
				new AlgorithmIdentifier(this.getSignatureAlgorithm().getHashOID()), 
				new DEROctetString(SIGNATURE_POLICY_ID_HASH));
		List<SigPolicyQualifierInfo> sigPolicyQualifierInfos = new ArrayList<SigPolicyQualifierInfo>();
		sigPolicyQualifierInfos.add(PoliticaAssinaturaICPBrasil.SIGNATURE_POLICY_QUALIFIER_URL.getSigPolicyQualifierInfo());
		// SigPolicyQualifiers takes an array, so the list, which holds only the URL qualifier, is
		// converted to one.
		SigPolicyQualifiers sigPolicyQualifiers = new SigPolicyQualifiers(sigPolicyQualifierInfos.toArray(new SigPolicyQualifierInfo[sigPolicyQualifierInfos.size()]));
		SignaturePolicyId signaturePolicyId = new SignaturePolicyId(objectIdentifier, otherHashAlgAndValue, sigPolicyQualifiers);
		SignaturePolicyIdentifier signaturePolicyIdentifier = new SignaturePolicyIdentifier(signaturePolicyId);
		return new DERSet(signaturePolicyIdentifier);
	}
	
	public Attribute getAttribute() {
		return new Attribute(this.getDERObjectIdentifier(), this.getASN1Set());
	}

	@Override
	public DERObjectIdentifier getDERObjectIdentifier() {
		return new DERObjectIdentifier(OID);
	}
	
	@Override
	public ESSSigningCertificate createCertificadoAssinatura(X509Certificate x509Certificate) {
		// The class is written with its full package name because it shares its simple name with
		// the imported return type ESSSigningCertificate.
		return new br.com.mivovia.assinatura.signingCertificate.impl.ESSSigningCertificate(x509Certificate);
	}
	
	@Override
	public SignatureAlgorithmsEnum getSignatureAlgorithm() {
		return SignatureAlgorithmsEnum.SHA1_WITH_RSA;
	}

	@Override
	public void validate(byte[] conteudoAssinavel, byte[] assinatura) {
		throw new RuntimeException("Método não implementado");
	}

}
