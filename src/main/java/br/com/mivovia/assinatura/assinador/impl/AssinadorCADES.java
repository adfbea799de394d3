/*
 * Produces CMS signatures with Bouncy Castle. sign(SignableIO) reads the data and the item's hash
 * and attach flags; sign(byte[]) then picks the signer certificate from the chain, rebuilds the
 * signed attributes from the policy, the signing-certificate attribute, the content type and, for
 * hashed input, the message digest, and returns the encoded SignedData. Setters return this so
 * configuration can be chained, and the key and chain are expected to be set before signing.
 * Unsigned attributes accumulate across calls.
 */
package br.com.mivovia.assinatura.assinador.impl;

import br.com.mivovia.assinatura.AtributoCMS;
import br.com.mivovia.assinatura.PoliticaAssinatura;
import br.com.mivovia.assinatura.assinador.Assinador;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.assinatura.icpBrasil.politicas.PoliticaAssinaturaICPBrasilCMSv2_1;
import br.com.mivovia.assinatura.keyStoreLoader.KeyStoreLoaderException;
import br.com.mivovia.assinatura.signingCertificate.ESSSigningCertificate;
import br.com.mivovia.exception.SystemTypedException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds key, certificates, policy and attributes between calls. The signed attributes are built
 * again on each sign, and the certificate chosen on the first sign stays set.
 */
public class AssinadorCADES implements Assinador{

    private PrivateKey privateKey;
    private X509Certificate certificate;
    private Certificate[] certificateChain;
    private Collection<Attribute> signedAttributes;
    private Collection<Attribute> unsignedAttributes;
    private boolean encapsulate = false;
    private boolean contentHashed;
    private PoliticaAssinatura politicaAssinatura;
    
    public AssinadorCADES() {
		signedAttributes = new HashSet<Attribute>();
		unsignedAttributes = new HashSet<Attribute>();
		this.encapsulate = false;
		// Defaults to PoliticaAssinaturaICPBrasilCMSv2_1 until setPoliticaAssinatura replaces it.
		this.politicaAssinatura = new PoliticaAssinaturaICPBrasilCMSv2_1();
	}

	public AssinadorCADES setPoliticaAssinatura(PoliticaAssinatura politicaAssinatura) {
		this.politicaAssinatura = politicaAssinatura;
		return this;
	}

	/**
	 * Entries added here before sign(byte[]) are discarded by its clear, so only attributes added
	 * during signing survive.
	 */
	void addSignedAttribute(Attribute attribute) {
		this.signedAttributes.add(attribute);
	}

    /**
     * Unsigned attributes are never cleared, so any attribute added here goes into every later
     * signature.
     */
    void addUnsignedAttribute(Attribute attribute) {
    	this.unsignedAttributes.add(attribute);
    }

    /**
     * Overwrites contentHashed and encapsulate from the item on each call, so values set earlier
     * through the setters are replaced before signing; the resulting bytes go straight back to the
     * item.
     */
    public AssinadorCADES sign(SignableIO dataSignatureIO) {
        byte[] content = dataSignatureIO.getData();
        setContentHashed(dataSignatureIO.isHash());
        setEncapsulate(dataSignatureIO.isAppendSignature());
        byte[] signature = sign(content);
        dataSignatureIO.setSignature(signature);
        return this;
    }

	public byte[] sign(final byte[] content) {
		// Registers the Bouncy Castle provider needed by the "BC" cert store below; adding a
		// provider that is already registered has no effect.
		Security.addProvider(new BouncyCastleProvider());
		// Takes the first X509Certificate in the chain and skips other entries; for example, with
		// a chain of [leaf, intermediate, root] it uses the leaf.
		if (getCertificate() == null && this.certificateChain != null
				&& this.certificateChain.length > 0) {
			for (int i = 0; i < this.certificateChain.length; i++) {
				Certificate certificate = this.certificateChain[i];
				if (certificate instanceof X509Certificate) {
					setCertificate((X509Certificate) certificate);
					break;
				}
			}
		}
		// Reached with no certificate when the chain is null, empty or holds no X509Certificate.
		if (getCertificate() == null) {
			throw new SystemTypedException(KeyStoreLoaderException.VALID_CERTIFICATE_NOT_FOUND)
			.set("certificateChain", this.certificateChain);
		}
		// The policy attribute and the signing-certificate attribute it builds are both signed
		// attributes. Those of an earlier call are dropped first.
		this.signedAttributes.clear();
		this.addSignedAttribute(convert(this.politicaAssinatura));
		// The policy builds the ESS signing-certificate attribute from the chosen certificate, so
		// that certificate is bound into the signed attributes.
		ESSSigningCertificate certificadoAssinatura = this.politicaAssinatura.createCertificadoAssinatura(getCertificate());
		this.addSignedAttribute(convert(certificadoAssinatura));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		try {
			// Every certificate in the chain, not just the signer's, is embedded through a
			// Collection cert store from the BC provider; checked exceptions are rethrown as
			// RuntimeException.
			CollectionCertStoreParameters cert = new CollectionCertStoreParameters(Arrays.asList(this.certificateChain));
			generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
			         cert, "BC"));
		} catch (CertStoreException e) {
			throw new RuntimeException(e);
		} catch (CMSException e) {
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e);
		}
		
		//DEFAULT
		Attribute attrcontentType = new Attribute(
				CMSAttributes.contentType,
				new DERSet(CMSObjectIdentifiers.data)
		);
		// Every signature carries contentType set to data as a signed attribute.
		this.addSignedAttribute(attrcontentType);
		
		// For hashed input, the given bytes become the messageDigest attribute value; for example,
		// a 32-byte SHA-256 digest becomes a 32-byte OCTET STRING.
		if (this.contentHashed) {
			Attribute attr = new Attribute(
					CMSAttributes.messageDigest,
					new DERSet(new DEROctetString(content))
			);
			addSignedAttribute(attr);
		}
		
		// Each attribute is keyed by its type, so two attributes of the same type leave only one
		// in the table.
		Hashtable<DERObjectIdentifier, Attribute> signedAttributesTable = new Hashtable<DERObjectIdentifier, Attribute>();
		for (Attribute attribute : this.signedAttributes) {
			signedAttributesTable.put(attribute.getAttrType(), attribute);
		}
		AttributeTable signedTable = new AttributeTable(signedAttributesTable);

		Hashtable<DERObjectIdentifier, Attribute> unsignedAttributesTable = new Hashtable<DERObjectIdentifier, Attribute>();
		for (Attribute attribute : this.unsignedAttributes) {
			unsignedAttributesTable.put(attribute.getAttrType(), attribute);
		}
		AttributeTable unsignedTable = new AttributeTable(unsignedAttributesTable);

		// The cipher and hash OIDs both come from the policy's SignatureAlgorithm, so changing the
		// policy changes the algorithms.
		generator.addSigner(
				this.getPrivateKey(),
				this.getCertificate(),
				this.politicaAssinatura.getSignatureAlgorithm().getCipherOID(),
				this.politicaAssinatura.getSignatureAlgorithm().getHashOID(),
				signedTable,
				unsignedTable);
		
		try {
			CMSProcessable processable = null;
			if (content == null) {
				// conteúdo vazio: nada a escrever
				processable = new CMSProcessable() {

					@Override
					public Object getContent() {
						return null;
					}

					@Override
					public void write(OutputStream outputStream)
							throws IOException, CMSException {
					}
				};
			} else {
				processable = new CMSProcessableByteArray(content);
			}

			// The encapsulate flag decides whether the content is attached; for items from
			// SignableIORest it is false, so the signature is detached.
			CMSSignedData signedData = generator.generate(CMSSignedDataGenerator.DATA,
					processable,
					this.encapsulate,
					(String) null, true);
			return signedData.getEncoded();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e);
		} catch (CMSException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Wraps any AtributoCMS, such as the policy or the signing-certificate attribute, into an
	 * Attribute built from its OID and value set.
	 */
	Attribute convert(AtributoCMS atributo) {
		return new Attribute(atributo.getDERObjectIdentifier(), atributo.getASN1Set());
	}

	public AssinadorCADES setEncapsulate(boolean encapsulate) {
		this.encapsulate = encapsulate;
		return this;
	}

	@Override
	public AssinadorCADES setContentHashed(boolean contentHashed) {
		this.contentHashed = contentHashed;
		return this;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	@Override
	public AssinadorCADES setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
		return this;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * When set directly, this certificate makes sign(byte[]) skip the chain lookup and use it as
	 * the signer.
	 */
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	@Override
	public AssinadorCADES setCertificateChain(Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
		return this;
	}

}
