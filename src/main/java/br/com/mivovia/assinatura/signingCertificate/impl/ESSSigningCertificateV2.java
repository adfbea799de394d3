/*
 * Builds the signing-certificate-v2 attribute for one X.509 certificate, using SHA-256. getASN1Set
 * digests the certificate's DER encoding and puts the issuer name, serial number and the digest
 * algorithm's OID into an ESSCertIDv2. It returns this as the set value of a CMS attribute, and
 * getDERObjectIdentifier gives the attribute type.
 */
package br.com.mivovia.assinatura.signingCertificate.impl;

import br.com.mivovia.assinatura.crypto.algorithms.DigestAlgorithm;
import br.com.mivovia.assinatura.crypto.algorithms.DigestAlgorithmsEnum;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Implementação da classe ESS signing-certificate utilizando SHA256 para o cálculo.
 * 
 *
 */
public class ESSSigningCertificateV2 implements br.com.mivovia.assinatura.signingCertificate.ESSSigningCertificate {

    /**
     * OID do atributo signing-certificate-v2
     */
    public static final String OID = "1.2.840.113549.1.9.16.2.47";
    
    /**
     * This drives both the hash computation and the algorithm identifier stored in the structure,
     * so changing it keeps the two consistent.
     */
    private static final DigestAlgorithm ALGORITHM = DigestAlgorithmsEnum.SHA256;
    
    private X509Certificate certificate;
    
    /**
     * Construtor baseado no certificado que será utilizado para calcular o hash
     */
    public ESSSigningCertificateV2(final X509Certificate certificate) {
        this.certificate = certificate;
    }
    @Override
    public ASN1Set getASN1Set() {
        final byte[] certHash;
        try {
            // An encoding failure becomes an unchecked exception, so no attribute is produced from
            // a certificate that cannot be encoded.
            certHash = getAlgorithm().digest(certificate.getEncoded());
        } catch (CertificateEncodingException ex) {
            throw new RuntimeException(ex);
        }
        X509Name dirName = new X509Name(certificate.getIssuerDN().getName());
        GeneralName name = new GeneralName(dirName);
        GeneralNames issuer = new GeneralNames(name);
        DERInteger serial = new DERInteger(certificate.getSerialNumber());
        IssuerSerial issuerSerial = new IssuerSerial(issuer, serial);

        // Records the OID of the same algorithm that produced certHash, so the structure states
        // which digest the hash was made with.
        String algorithmHashOID = getAlgorithm().getHashAlgorithmOID();
        AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(algorithmHashOID);
        ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(algorithmId, certHash, issuerSerial);
        // The layout matches the v1 attribute: a sequence holding the ID sequence, followed by a
        // sequence containing only NULL, all wrapped in a single-element set.
        ASN1Encodable[] signingCertificateStructure = new ASN1Encodable[2];
        signingCertificateStructure[0] = new DERSequence(essCertIDv2);
        signingCertificateStructure[1] = new DERSequence(new DERNull());
        return new DERSet(new DERSequence(signingCertificateStructure));
    }
    
    @Override
    public DigestAlgorithm getAlgorithm() {
        return ALGORITHM;
    }
    
    @Override
    public DERObjectIdentifier getDERObjectIdentifier() {
        // A new identifier object is built on each call from the public OID constant.
        return new DERObjectIdentifier(OID);
    }

}
