/*
 * Tests the signing library with an RSA key pair and a certificate that are created once in
 * criarCertificado and held in static fields that every test reads. Each test builds an Assinador
 * through assinador(), signs bytes through SimpleSignableIO or the file-system SignableIO classes,
 * and parses the resulting CMS package with Bouncy Castle. verificar checks the signature against
 * the certificate and returns the signer. The other helpers read single signed attributes from
 * that signer: the issuer named by the signing-certificate attribute, the policy hash algorithm
 * and the message digest. The tests cover detached, attached and pre-hashed signing, both
 * policies, reuse of one Assinador, a folder of PDFs, validation errors and the info extractor.
 */
package br.com.mivovia.assinatura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.mivovia.assinatura.assinador.Assinador;
import br.com.mivovia.assinatura.assinador.impl.AssinadorFactory;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.assinatura.assinador.signable.SimpleSignableIO;
import br.com.mivovia.assinatura.assinador.signable.provider.FileSystemSignableIO;
import br.com.mivovia.assinatura.assinador.signable.provider.FileSystemSignableIOProvider;
import br.com.mivovia.assinatura.icpBrasil.politicas.PKCS7InfoExtractor;
import br.com.mivovia.assinatura.icpBrasil.politicas.PoliticaAssinaturaICPBrasilCMSv1_0;
import br.com.mivovia.assinatura.icpBrasil.politicas.PoliticaAssinaturaICPBrasilCMSv2_1;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The signing library on a key pair and a certificate made here, whose issuer is not its subject.
 */
public class AssinaturaCMSTest {

    /**
     * The text is encoded explicitly as UTF-8, so its bytes do not depend on the platform charset;
     * every comparison of content in the tests uses these exact bytes.
     */
    private static final byte[] DOCUMENTO = "conteúdo do documento".getBytes(StandardCharsets.UTF_8);
    /**
     * These are the identifiers of the signing-certificate and signing-certificate-v2 signed
     * attributes; the tests check which of the two each policy writes.
     */
    private static final DERObjectIdentifier SIGNING_CERTIFICATE = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.12");
    private static final DERObjectIdentifier SIGNING_CERTIFICATE_V2 = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.47");

    /**
     * Both fields are null until criarCertificado runs, so the helpers that read them must only be
     * called from tests.
     */
    private static KeyPair keyPair;
    private static X509Certificate certificate;

    @BeforeClass
    public static void criarCertificado() throws Exception {
        // Registering Bouncy Castle makes the "BC" provider name resolve, both in generate below
        // and in signer.verify in verificar.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        keyPair = keyPairGenerator.generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // Serial 10 is what emissorReferido later expects to find in the IssuerSerial of the
        // signed attribute.
        generator.setSerialNumber(BigInteger.TEN);
        // The issuer differs from the subject, so the expected "CN=Autoridade" shows that the
        // attribute names the issuer and not the signer.
        generator.setIssuerDN(new X500Principal("CN=Autoridade"));
        generator.setSubjectDN(new X500Principal("CN=Signatario"));
        // 3600000 ms is one hour, so the certificate is valid from an hour before the run to an
        // hour after it.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 3600000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        // The certificate is signed with the signer's own private key, even though its issuer name
        // is different.
        certificate = generator.generate(keyPair.getPrivate(), "BC");
    }

    private static Assinador assinador() {
        // The setters chain and return the Assinador. The chain holds only the generated
        // certificate.
        return AssinadorFactory.getDefault().setPrivateKey(keyPair.getPrivate()).setCertificateChain(new Certificate[] { certificate });
    }

    /**
     * Verifies the signature over the content with the certificate, and answers its signer.
     */
    private static SignerInformation verificar(byte[] conteudo, byte[] assinatura) throws Exception {
        // Null content stands for an attached signature, whose content is read from inside the
        // package; otherwise the detached content is supplied beside the signature bytes.
        CMSSignedData signedData = conteudo == null ? new CMSSignedData(assinatura)
                : new CMSSignedData(new CMSProcessableByteArray(conteudo), assinatura);
        // Only the first signer is checked.
        SignerInformation signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
        // Verification uses the certificate's public key through the Bouncy Castle provider, and a
        // false result fails the calling test.
        assertTrue(signer.verify(certificate, "BC"));
        return signer;
    }

    /**
     * The issuer that the signing-certificate attribute of the given type names.
     */
    private static String emissorReferido(SignerInformation signer, DERObjectIdentifier tipo) {
        // The first attribute value is the SigningCertificate or SigningCertificateV2 sequence.
        // Its first element is the list of certificate ids, and the first of those ids is taken. A
        // missing attribute makes get return null and throws here.
        ASN1Sequence certIds = (ASN1Sequence) ((ASN1Sequence) signer.getSignedAttributes().get(tipo).getAttrValues().getObjectAt(0)).getObjectAt(0);
        ASN1Sequence certId = (ASN1Sequence) certIds.getObjectAt(0);
        // A v1 certificate id is (hash, issuerSerial), while a v2 id can put an optional hash
        // algorithm first. Reading the last element therefore reaches the IssuerSerial in both
        // forms.
        IssuerSerial issuerSerial = IssuerSerial.getInstance(certId.getObjectAt(certId.size() - 1));
        assertEquals(certificate.getSerialNumber(), issuerSerial.getSerial().getValue());
        // The first general name of the issuer is rendered as text, for example "CN=Autoridade".
        return X509Name.getInstance(issuerSerial.getIssuer().getNames()[0].getName()).toString();
    }

    private static String algoritmoDoHashDaPolitica(SignerInformation signer) {
        // Reads the signature-policy attribute and returns the dotted identifier of the algorithm
        // that hashed the policy document, for example "1.3.14.3.2.26" under v1.0.
        return SignaturePolicyIdentifier.getInstance(signer.getSignedAttributes().get(new DERObjectIdentifier(PoliticaAssinatura.OID))
                .getAttrValues().getObjectAt(0)).getSignaturePolicyId().getSigPolicyHash().getHashAlgorithm().getObjectId().getId();
    }

    private static byte[] messageDigest(SignerInformation signer) {
        // The messageDigest attribute holds the hash that the signature commits to; the tests
        // compare it with the hash they compute themselves.
        return ASN1OctetString.getInstance(
                signer.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets();
    }

    @Test
    public void assinaDestacadoAnexadoOuHashComAPoliticaADRBv21() throws Exception {
        // With only the content given, the signature is detached, as the null signed content on
        // the next line confirms.
        byte[] destacada = new SimpleSignableIO(DOCUMENTO).sign(assinador());
        assertNull(new CMSSignedData(destacada).getSignedContent());
        SignerInformation signer = verificar(DOCUMENTO, destacada);
        // The default policy digests with SHA-256 ("2.16.840.1.101.3.4.2.1") and writes the v2
        // signing-certificate attribute.
        assertEquals("2.16.840.1.101.3.4.2.1", signer.getDigestAlgOID());
        AttributeTable atributos = signer.getSignedAttributes();
        assertNotNull(atributos.get(SIGNING_CERTIFICATE_V2));
        SignaturePolicyIdentifier politica = SignaturePolicyIdentifier.getInstance(
                atributos.get(new DERObjectIdentifier(PoliticaAssinatura.OID)).getAttrValues().getObjectAt(0));
        assertEquals("2.16.76.1.7.1.1.2.1", politica.getSignaturePolicyId().getSigPolicyId().getId());
        assertEquals("2.16.840.1.101.3.4.2.1", algoritmoDoHashDaPolitica(signer));
        assertEquals("CN=Autoridade", emissorReferido(signer, SIGNING_CERTIFICATE_V2));

        // The flags (false, true) embed the content, so the package carries the document and
        // verifies with no content passed in.
        byte[] anexada = new SimpleSignableIO(DOCUMENTO, false, true).sign(assinador());
        assertArrayEquals(DOCUMENTO, (byte[]) new CMSSignedData(anexada).getSignedContent().getContent());
        verificar(null, anexada);

        // With the flags (true, false), the input is the SHA-256 of the document. The signature
        // still verifies against the document itself because the messageDigest attribute equals
        // that hash unchanged.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DOCUMENTO);
        SignerInformation signerHash = verificar(DOCUMENTO, new SimpleSignableIO(hash, true, false).sign(assinador()));
        assertArrayEquals(hash, messageDigest(signerHash));
    }

    @Test
    public void politicaADRBv10AssinaComSha1ESigningCertificate() throws Exception {
        // setPoliticaAssinatura also returns the Assinador. Under v1.0 the test expects SHA-1
        // ("1.3.14.3.2.26") for both the content digest and the policy hash, and only the v1
        // signing-certificate attribute.
        byte[] assinatura = new SimpleSignableIO(DOCUMENTO).sign(assinador().setPoliticaAssinatura(new PoliticaAssinaturaICPBrasilCMSv1_0()));
        SignerInformation signer = verificar(DOCUMENTO, assinatura);
        assertEquals("1.3.14.3.2.26", signer.getDigestAlgOID());
        assertNotNull(signer.getSignedAttributes().get(SIGNING_CERTIFICATE));
        assertNull(signer.getSignedAttributes().get(SIGNING_CERTIFICATE_V2));
        assertEquals("1.3.14.3.2.26", algoritmoDoHashDaPolitica(signer));
        assertEquals("CN=Autoridade", emissorReferido(signer, SIGNING_CERTIFICATE));
    }

    @Test
    public void oMesmoAssinadorAssinaOutroConteudoSoComOsAtributosDele() throws Exception {
        Assinador assinador = assinador();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DOCUMENTO);
        // The Assinador is first used with a pre-computed hash. The next signature of other
        // content must carry that content's own digest and not the earlier hash.
        new SimpleSignableIO(hash, true, false).sign(assinador);
        byte[] outro = "outro documento".getBytes(StandardCharsets.UTF_8);
        SignerInformation signer = verificar(outro, new SimpleSignableIO(outro).sign(assinador));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(outro), messageDigest(signer));

        // Switching the policy on the same instance must change the attributes of the next
        // signature: the policy hash becomes SHA-1 and no v2 attribute is written.
        assinador.setPoliticaAssinatura(new PoliticaAssinaturaICPBrasilCMSv1_0());
        SignerInformation signerV10 = verificar(DOCUMENTO, new SimpleSignableIO(DOCUMENTO).sign(assinador));
        assertEquals("1.3.14.3.2.26", algoritmoDoHashDaPolitica(signerV10));
        assertNull(signerV10.getSignedAttributes().get(SIGNING_CERTIFICATE_V2));
    }

    @Test
    public void assinaOsPdfsDeUmaPastaGravandoOP7sAoLado() throws Exception {
        File pasta = new File("target/pdfs");
        // The folder is recreated on each run, so .p7s files left by an earlier run cannot change
        // the listing checked below.
        FileUtils.deleteDirectory(pasta);
        pasta.mkdirs();
        for (String nome : new String[] { "contrato.pdf", "anexo.pdf", "leiame.txt" }) {
            // Each file holds its own name as content, which is why contrato.p7s is verified
            // against the bytes of "contrato.pdf".
            Files.write(new File(pasta, nome).toPath(), nome.getBytes(StandardCharsets.UTF_8));
        }
        List<SignableIO> documentos = new FileSystemSignableIOProvider(pasta.getPath()).getDocumentSignatureIOList();
        // Of the three files, only the two .pdf files become signable documents.
        assertEquals(2, documentos.size());
        for (SignableIO documento : documentos) {
            // Signing through a SignableIO writes the result to disk. The signature file replaces
            // the extension, so contrato.pdf gets contrato.p7s and not contrato.pdf.p7s.
            assinador().sign(documento);
        }
        // File.list gives no fixed order, so the names are sorted into natural order before they
        // are compared.
        List<String> nomes = new ArrayList<>(List.of(pasta.list()));
        nomes.sort(null);
        assertEquals(List.of("anexo.p7s", "anexo.pdf", "contrato.p7s", "contrato.pdf", "leiame.txt"), nomes);
        verificar("contrato.pdf".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(pasta, "contrato.p7s").toPath()));
        // The output file takes the input's path with .pdf replaced by .p7s, and a relative file
        // stays relative.
        assertEquals(new File("avulso.p7s"), new FileSystemSignableIO(new File("avulso.pdf")).getOutputFile());
    }

    private static void rejeita(byte[] conteudo, byte[] assinatura, String mensagem) {
        // If validate returns normally, fail throws an AssertionError. That is an Error and not a
        // RuntimeException, so it escapes the catch and fails the test.
        try {
            new PoliticaAssinaturaICPBrasilCMSv2_1().validate(conteudo, assinatura);
            fail(mensagem);
        } catch (RuntimeException e) {
            // The message must match word for word, not just the exception type.
            assertEquals(mensagem, e.getMessage());
        }
    }

    @Test
    public void validacaoRejeitaOutroConteudoBytesVaziosENuloEAssinaturaForaDaVigencia() {
        byte[] assinatura = new SimpleSignableIO(DOCUMENTO).sign(assinador());
        // The cases in order are: other content breaks the messageDigest check, empty bytes are
        // not a PKCS7 package, and null content is refused. The matching content with a fresh
        // signature is still expected to fail, because the signing time is after the end date that
        // the v2.1 validation states.
        rejeita("outro".getBytes(StandardCharsets.UTF_8), assinatura, "Valor do atributo CMS messageDigest difere do hash gerado pelo conteúdo");
        rejeita(DOCUMENTO, new byte[0], "Bytes inválidos para um pacote PKCS7");
        rejeita(null, assinatura, "Conteúdo nulo");
        rejeita(DOCUMENTO, assinatura, "Atributo CMS signingTime inválido. Não é válido para datas posteriores a 06/21/2023");
    }

    @Test
    public void extratorDaOCertificadoDaAssinaturaAnexadaOuDestacada() throws Exception {
        // The one-argument constructor reads an attached package, and the two-argument one takes
        // the detached content first. Both must give back the signer's certificate.
        PKCS7InfoExtractor anexada = new PKCS7InfoExtractor(new SimpleSignableIO(DOCUMENTO, false, true).sign(assinador()));
        assertEquals(certificate, anexada.getX509Certificate());
        assertEquals(certificate.getPublicKey(), anexada.getPublicKey());

        PKCS7InfoExtractor destacada = new PKCS7InfoExtractor(DOCUMENTO, new SimpleSignableIO(DOCUMENTO).sign(assinador()));
        assertEquals(certificate, destacada.getX509Certificate());
        // For a detached signature, the extractor's signed data carries the supplied content.
        assertArrayEquals(DOCUMENTO, (byte[]) destacada.getSignedData().getSignedContent().getContent());
    }
}
