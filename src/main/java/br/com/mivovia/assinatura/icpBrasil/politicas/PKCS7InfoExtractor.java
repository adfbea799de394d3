/*
 * Parses a PKCS#7/CMS signed-data package and extracts its signer's certificate and that
 * certificate's public key. A detached signature can be given together with its content, in which
 * case the content is first put back into the package. Otherwise the signature bytes, or an
 * already parsed CMSSignedData, are used as they are. Every constructor ends in the CMSSignedData
 * one, which runs extractInfo, so the getters are filled once, during construction.
 */
package br.com.mivovia.assinatura.icpBrasil.politicas;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKCS7InfoExtractor {

	private CMSSignedData signedData;

	private X509Certificate x509Certificate;

	private PublicKey publicKey;
	
	/**
	 * Rebuilds the package in attached form. It keeps the digest algorithms, certificates, CRLs
	 * and signer infos of the detached SignedData and only sets the encapsulated content to the
	 * given bytes under the data content type. The result is then DER-encoded and parsed again as
	 * CMSSignedData.
	 */
	private static CMSSignedData attachContent(byte[] content, byte[] signature) throws CMSException {
		try {
			try (ASN1InputStream inputStream = new ASN1InputStream(signature)) {
				
				// The signature must begin with a DER sequence for this cast to succeed.
				DERSequence seqContentData = (DERSequence) inputStream.readObject();
				ContentInfo contentInfo = new ContentInfo(seqContentData);
				SignedData detachedSignedData = new SignedData((ASN1Sequence)contentInfo.getContent());
				
				ContentInfo encapsulatedContentInfo = new ContentInfo(CMSObjectIdentifiers.data,
						new BERConstructedOctetString(content));
				
				SignedData attachedSignedData = new SignedData(detachedSignedData.getDigestAlgorithms(),
						encapsulatedContentInfo, detachedSignedData.getCertificates(), detachedSignedData.getCRLs(),
						detachedSignedData.getSignerInfos());
				
				ContentInfo contentInfoAttached = new ContentInfo(PKCSObjectIdentifiers.signedData, attachedSignedData);
				
				return new CMSSignedData(contentInfoAttached.getDEREncoded());
			}
		} catch (IOException e) {
			throw new CMSException("Bytes inválidos para um pacote PKCS7", e);
		}
	}
	
	public PKCS7InfoExtractor(byte[] content, byte[] signature) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
		this(attachContent(content, signature));
	}
	
	public PKCS7InfoExtractor(byte[] signature) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
		this(new CMSSignedData(signature));
	}
	
	public PKCS7InfoExtractor(CMSSignedData signedData) throws NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException {
		this.signedData = signedData;
		extractInfo();
	}
	
	private void extractInfo() throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, CertStoreException {
		// Needed because the cert store below is requested from the provider named "BC".
		// Security.addProvider does not add a provider whose name is already installed, so
		// repeated constructions register it once.
		Security.addProvider(new BouncyCastleProvider());
		
		CertStore certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		SignerInformationStore signerInformationStore = signedData.getSignerInfos();
		// Only the first signer the store returns is examined, and any other signers are ignored.
		SignerInformation signerInformation = (SignerInformation) signerInformationStore.getSigners().iterator().next();
		Collection<? extends Certificate> collCertificados = certs.getCertificates(signerInformation.getSID());
		
		// When no certificate matches the signer ID, both fields stay null.
		if (!collCertificados.isEmpty()) {
			x509Certificate = (X509Certificate) collCertificados.iterator().next();
			publicKey = x509Certificate.getPublicKey();
		}
		
	}

	public CMSSignedData getSignedData() {
		return signedData;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

}
