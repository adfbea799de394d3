/*
 * Builds and checks CMS signatures under one ICP-Brasil signature policy that fixes SHA-256 with
 * RSA. getASN1Set packs the policy OID, the hash OID taken from getSignatureAlgorithm, a fixed
 * policy hash and a URL qualifier into a signature-policy-identifier set, and getAttribute pairs
 * that set with the attribute OID so a signer can add it as a signed attribute. validate parses a
 * PKCS7 package against given content and runs its checks in a fixed sequence, throwing a
 * RuntimeException at the first that fails: content type, digest algorithm, message digest,
 * signature, signing-time window, then presence of the signing-certificate attribute. The class
 * keeps no mutable state, and each call builds its own objects.
 */
package br.com.mivovia.assinatura.icpBrasil.politicas;

import br.com.mivovia.assinatura.crypto.algorithms.SignatureAlgorithmsEnum;
import br.com.mivovia.assinatura.icpBrasil.PoliticaAssinaturaICPBrasil;
import br.com.mivovia.assinatura.signingCertificate.ESSSigningCertificate;
import br.com.mivovia.assinatura.signingCertificate.impl.ESSSigningCertificateV2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PoliticaAssinaturaICPBrasilCMSv2_1 implements PoliticaAssinaturaICPBrasil
{
    /**
     * Fixed policy hash placed into the policy identifier as is; nothing here computes it or
     * compares it.
     */
    private static final byte[] SIGNATURE_POLICY_ID_HASH = new byte[] {
            (byte) 0xEF, (byte) 0xBF, (byte) 0xBD, (byte) 0x57, (byte) 0xC9,
            (byte) 0x8A, (byte) 0x43, (byte) 0x13, (byte) 0xEF, (byte) 0xBF,
            (byte) 0xBD, (byte) 0x13, (byte) 0xEF, (byte) 0xBF, (byte) 0xBD,
            (byte) 0xEF, (byte) 0xBF, (byte) 0xBD, (byte) 0x65, (byte) 0x43,
            (byte) 0xD3, (byte) 0x80, (byte) 0x24, (byte) 0x58, (byte) 0xEF,
            (byte) 0xBF, (byte) 0xBD, (byte) 0x7C, (byte) 0xEF, (byte) 0xBF,
            (byte) 0xBD, (byte) 0x16, (byte) 0xEF, (byte) 0xBF, (byte) 0xBD,
            (byte) 0x32, (byte) 0xEF, (byte) 0xBF, (byte) 0xBD, (byte) 0xEF,
            (byte) 0xBF, (byte) 0xBD, (byte) 0x4D, (byte) 0xEF, (byte) 0xBF,
            (byte) 0xBD, (byte) 0x26, (byte) 0x25, (byte) 0x12, (byte) 0xEF,
            (byte) 0xBF, (byte) 0xBD, (byte) 0xEF, (byte) 0xBF, (byte) 0xBD
    };

    @Override
    public ASN1Set getASN1Set()
    {
        final DERObjectIdentifier objectIdentifier = new DERObjectIdentifier(AD_RB_CMS_V_2_1);
        // The hash algorithm beside the policy hash comes from getSignatureAlgorithm, so changing
        // that method also changes this identifier.
        final OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(new AlgorithmIdentifier(getSignatureAlgorithm().getHashOID()), new DEROctetString(SIGNATURE_POLICY_ID_HASH));
        List<SigPolicyQualifierInfo> sigPolicyQualifierInfos = new ArrayList<>();
        sigPolicyQualifierInfos.add(SIGNATURE_POLICY_QUALIFIER_URL.getSigPolicyQualifierInfo());
        // The list holds exactly one qualifier, the policy URL, and is converted to the array form
        // the constructor takes.
        SigPolicyQualifiers sigPolicyQualifiers = new SigPolicyQualifiers(sigPolicyQualifierInfos.toArray(new SigPolicyQualifierInfo[sigPolicyQualifierInfos.size()]));
        SignaturePolicyId signaturePolicyId = new SignaturePolicyId(objectIdentifier, otherHashAlgAndValue, sigPolicyQualifiers);
        SignaturePolicyIdentifier signaturePolicyIdentifier = new SignaturePolicyIdentifier(signaturePolicyId);
        // Wrapped in a set because a CMS attribute carries its values as a set.
        return new DERSet(signaturePolicyIdentifier);
    }
    
    public Attribute getAttribute()
    {
        return new Attribute(getDERObjectIdentifier(), getASN1Set());
    }
    
    @Override
    public DERObjectIdentifier getDERObjectIdentifier()
    {
        // OID constant from the interface; getAttribute pairs it with the set from getASN1Set.
        return new DERObjectIdentifier(OID);
    }
    
    @Override
    public ESSSigningCertificate createCertificadoAssinatura(X509Certificate certificate)
    {
        // Version 2 of the signing-certificate attribute, whose OID validate later requires among
        // the signed attributes.
        return new ESSSigningCertificateV2(certificate);
    }
    
    @Override
    public SignatureAlgorithmsEnum getSignatureAlgorithm()
    {
        // Single source of the algorithm: getASN1Set takes its hash OID from here, and validate
        // takes both the required digest OID and the digest function.
        return SignatureAlgorithmsEnum.SHA256_WITH_RSA;
    }
    
    @Override
    public void validate(byte[] content, byte[] contentSigned)
    {
        // Null content is rejected before parsing; an empty content array is allowed, but a null
        // or empty package is not.
        if (content == null) { throw new RuntimeException("Conteúdo nulo"); }
        if ((contentSigned == null) || (contentSigned.length == 0)) { throw new RuntimeException("Bytes inválidos para um pacote PKCS7"); }
        X509Certificate certificate = null;
        PublicKey publicKey = null;
        CMSSignedData signedData = null;
        try
        {
            // Content is given as detached data; if the package also embeds content, that copy
            // replaces it further down.
            signedData = new CMSSignedData(new CMSProcessableByteArray(Objects.requireNonNull(content)), contentSigned);
        }
        catch (CMSException exception)
        {
            throw new RuntimeException("Bytes inválidos para um pacote PKCS7", exception);
        }
        final SignerInformationStore signerInformationStore = signedData.getSignerInfos();
        // Only the first signer is checked; an empty signer collection makes next() throw
        // NoSuchElementException.
        final SignerInformation signerInformation = (SignerInformation) signerInformationStore.getSigners().iterator().next();
        try
        {
            // Registers BouncyCastle so the "BC" name below resolves; addProvider leaves the list
            // as it is when a provider of that name is already installed.
            Security.addProvider(new BouncyCastleProvider());
            final CertStore certs = signedData.getCertificatesAndCRLs("Collection", "BC");
            // Certificates are filtered by the signer identifier; when none match, certificate and
            // publicKey stay null.
            final Collection<? extends Certificate> collCertificados = certs.getCertificates(signerInformation.getSID());
            if (!collCertificados.isEmpty())
            {
                certificate = (X509Certificate) collCertificados.iterator().next();
                publicKey = certificate.getPublicKey();
            }
        }
        catch (NoSuchAlgorithmException exception)
        {
            throw new RuntimeException(exception);
        }
        catch (NoSuchProviderException exception)
        {
            throw new RuntimeException(exception);
        }
        catch (CMSException exception)
        {
            throw new RuntimeException(exception);
        }
        catch (CertStoreException exception)
        {
            throw new RuntimeException(exception);
        }
        final AttributeTable signedAttributesTable = signerInformation.getSignedAttributes();
        // The contentType attribute must exist, and its first value must be the id-data OID.
        final Attribute attributeContentType = Objects.requireNonNull(signedAttributesTable.get(CMSAttributes.contentType), "Pacote PKCS7 não possui atributo CMS contentType");
        if (!attributeContentType.getAttrValues().getObjectAt(0).equals(ContentInfo.data)) { throw new RuntimeException("atributo CMS contentType não é do tipo data"); }
        try
        {
            CMSProcessable contentProcessable = signedData.getSignedContent();
            if (contentProcessable != null)
            {
                // Embedded content, when present, overrides the content argument, so the digest
                // below is computed over what the package carries.
                content = (byte[]) contentProcessable.getContent();
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
        final Attribute attributeMessageDigest = Objects.requireNonNull(signedAttributesTable.get(CMSAttributes.messageDigest), "Pacote PKCS7 não possui atributo CMS messageDigest");
        // The first value of messageDigest is read as an octet string to get the hash the signer
        // recorded.
        final Object der = attributeMessageDigest.getAttrValues().getObjectAt(0).getDERObject();
        final ASN1OctetString octeto = ASN1OctetString.getInstance(der);
        final byte[] hashContentSigned = octeto.getOctets();
        // The signer's digest OID must equal the policy's digest OID, compared as strings, before
        // any hash is compared.
        if (!Objects.equals(getSignatureAlgorithm().getDigestAlgorithm().getHashAlgorithmOID(), signerInformation.getDigestAlgorithmID().getObjectId().toString())) { throw new RuntimeException("Algoritmo de resumo inválido para esta política"); }
        final byte[] hashContent = getSignatureAlgorithm().getDigestAlgorithm().digest(content);
        // MessageDigest.isEqual compares the recorded and recomputed hashes; a mismatch means
        // content and package differ.
        if (!MessageDigest.isEqual(hashContentSigned, hashContent)) { throw new RuntimeException("Valor do atributo CMS messageDigest difere do hash gerado pelo conteúdo"); }
        Date dataSigner = null;
        try
        {
            // Verifies the signature with the certificate's key through the BC provider; a
            // CMSException here is reported as an invalid signature.
            signerInformation.verify(publicKey, "BC");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchProviderException e)
        {
            throw new RuntimeException(e);
        }
        catch (CMSException e)
        {
            throw new RuntimeException("Assinatura inválida", e);
        }
        try
        {
            // Any failure in this block, from a missing attribute (a null get followed by a
            // dereference) to a value that isn't a UTCTime, becomes the single "absent or
            // unreadable" error.
            Attribute attributeSigningTime = signedAttributesTable.get(CMSAttributes.signingTime);
            ASN1Set valorDateSigner = attributeSigningTime.getAttrValues();
            DERSet derSet = (DERSet)valorDateSigner.getDERObject();
            DERUTCTime time = (DERUTCTime)derSet.getObjectAt(0);
            dataSigner = Objects.requireNonNull(time.getAdjustedDate(), "Existe atributo signingTime no pacote PKCS7, mas está com valor nulo");
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Atributo CMS signingTime ausente ou ilegível", e);
        }
        // Both bounds are built from one calendar in the default time zone.
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(2012, Calendar.MARCH, 6, 0, 0, 0);
        final Date firstDate = calendar.getTime();
        calendar.set(2023, Calendar.JUNE, 21, 23, 59, 59);
        final Date lastDate = calendar.getTime();

        // The signing time must fall inside the window; a time exactly equal to either bound
        // passes because before and after are strict.
        if (dataSigner.before(firstDate)) { throw new RuntimeException("Atributo CMS signingTime inválido. Não é válido para datas anteriores a 03/06/2012"); }
        if (dataSigner.after(lastDate)) { throw new RuntimeException("Atributo CMS signingTime inválido. Não é válido para datas posteriores a 06/21/2023"); }
        final Attribute signedSigningCertificate = signedAttributesTable.get(new DERObjectIdentifier(ESSSigningCertificateV2.OID));
        // Only the presence of the signingCertificate v2 attribute is enforced here; the fetched
        // values are not used.
        Objects.requireNonNull(signedSigningCertificate, "O Atributo signingCertificate não pode ser nulo.").getAttrValues();
    }
}
