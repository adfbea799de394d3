/*
 * Builds the ESS signing-certificate attribute for one X.509 certificate, using SHA-1 as the
 * digest. getASN1Set hashes the certificate's DER encoding and pairs that hash with the issuer
 * name and serial number. It wraps the result in the set value that a CMS attribute carries, and
 * getDERObjectIdentifier supplies the matching attribute type.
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
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Implementação da classe ESS signing-certificate utilizando sha1 para o cálculo 
 * 
 *
 */
public class ESSSigningCertificate implements br.com.mivovia.assinatura.signingCertificate.ESSSigningCertificate {

    /**
     * OID do atributo signing-certificate
     */
    private static final String OID = "1.2.840.113549.1.9.16.2.12";
    
    /**
     * This is fixed for the class. Unlike the V2 variant, the algorithm is not written into the
     * structure, so the hash is tied to SHA-1 only through the attribute type.
     */
    private static final DigestAlgorithm ALGORITHM = DigestAlgorithmsEnum.SHA1;
    
    private X509Certificate certificate;
    
    /**
     * Construtor baseado no certificado que será utilizado pelo algoritmo de assinatura
     */
    public ESSSigningCertificate(final X509Certificate certificate) {
        this.certificate = certificate;
    }
    
    @Override
    public ASN1Set getASN1Set() {
        final byte[] certHash;
        try {
            // The hash covers the whole encoded certificate. An encoding failure is rethrown
            // unchecked, so callers never receive a partial attribute.
            certHash = getAlgorithm().digest(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
        // The issuer and serial number together identify the certificate. The issuer is wrapped as
        // a directory name inside a GeneralNames holding one entry.
        X509Name dirName = new X509Name(certificate.getIssuerDN().getName());
        GeneralName name = new GeneralName(dirName);
        GeneralNames issuer = new GeneralNames(name);
        DERInteger serialNumber = new DERInteger(certificate.getSerialNumber());
        IssuerSerial issuerSerial = new IssuerSerial(issuer, serialNumber);

        ESSCertID essCertId = new ESSCertID(certHash, issuerSerial);
        // The outer sequence holds two elements: a sequence with the single certificate ID, then a
        // sequence containing only NULL.
        ASN1Encodable[] signingCertificateStructure = new ASN1Encodable[2];
        signingCertificateStructure[0] = new DERSequence(essCertId);
        signingCertificateStructure[1] = new DERSequence(new DERNull());
        return new DERSet(new DERSequence(signingCertificateStructure));
    }

    @Override
    public DigestAlgorithm getAlgorithm() {
        return ALGORITHM;
    }
    
    @Override
    public DERObjectIdentifier getDERObjectIdentifier() {
        return new DERObjectIdentifier(OID);
    }

}
