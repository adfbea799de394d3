/*
 * Drives AssinaturaController through PIN entry, certificate choice and signing on a real PKCS#11
 * library, checking the status it reports after each step. Each test saves the library path in the
 * settings, then builds a controller whose exception handler records exceptions in a list instead
 * of showing them, so the tests can assert on error codes. The a_ to d_ prefixes with
 * NAME_ASCENDING fix the run order the token needs. verificar checks CMS signatures and is shared
 * with AssinaturaDocumentosTest.
 */
package br.com.mivovia.assinador.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.mivovia.assinador.ExceptionHandler;
import br.com.mivovia.assinador.configuracao.Configuration;
import br.com.mivovia.assinador.configuracao.loader.ConfigurationLoader;
import br.com.mivovia.assinatura.assinador.signable.SimpleSignableIO;
import br.com.mivovia.assinatura.keyStoreLoader.KeyStoreFactory;
import br.com.mivovia.assinatura.keyStoreLoader.KeyStoreLoaderException;
import br.com.mivovia.certificado.X509CertificateContainer;
import br.com.mivovia.exception.SystemTypedException;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The PIN and certificate paths on the SoftHSM token that stubs/criar-token.sh makes for the build
 * (PIN 1234, certificates alice and bob). The wrong PIN runs before the right one: once logged in,
 * the token stays logged in for the whole JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AssinaturaControllerTest {

    /**
     * Package-private so AssinaturaDocumentosTest uses the same library.
     */
    static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

    /**
     * JUnit 4 makes a new instance for each test method, so every test starts with an empty list.
     * Within one test, the list collects from every controller built, in order.
     */
    private final List<Exception> excecoes = new ArrayList<>();

    private AssinaturaController controller(String biblioteca) {
        // The library is written to the settings before the controller is built; the controller
        // and KeyStoreFactory take it from there.
        Configuration configuration = ConfigurationLoader.load();
        configuration.setPkcs11Library(biblioteca);
        ConfigurationLoader.store(configuration);
        // hasUnhandledExceptions answers from the same list, so after the first recorded exception
        // it stays true for the rest of the test.
        return new AssinaturaController().setExceptionHandler(new ExceptionHandler() {
            @Override
            public void handleException(Exception exception) {
                excecoes.add(exception);
            }

            @Override
            public boolean hasUnhandledExceptions() {
                return !excecoes.isEmpty();
            }
        });
    }

    @Test
    public void a_semPinOuSemBibliotecaAguardaOPin() {
        AssinaturaController assinaturaController = controller(SOFTHSM);
        // Loading the settings alone leaves the controller waiting for the PIN.
        assinaturaController.loadConfiguration();
        assertEquals(ApplicationStatus.WAITING_PIN_NUMBER, assinaturaController.getApplicationStatus());

        // An empty PIN is not tried: the status is unchanged and nothing is recorded.
        assinaturaController.setPassword("");
        assinaturaController.sign();
        assertEquals(ApplicationStatus.WAITING_PIN_NUMBER, assinaturaController.getApplicationStatus());

        // An empty library path with the right PIN also keeps waiting without error; the final
        // check covers both controllers.
        assinaturaController = controller("");
        assinaturaController.setPassword("1234");
        assinaturaController.sign();
        assertEquals(ApplicationStatus.WAITING_PIN_NUMBER, assinaturaController.getApplicationStatus());
        assertEquals(new ArrayList<>(), excecoes);
    }

    @Test
    public void b_pinErradoAvisaEVoltaAoPinEBibliotecaInexistenteFalha() {
        AssinaturaController assinaturaController = controller(SOFTHSM);
        assinaturaController.loadConfiguration();
        // A wrong PIN is reported once, as INCORRECT_PIN, and sends the controller back to waiting
        // for a PIN rather than to FAILED.
        assinaturaController.setPassword("9999");
        assinaturaController.sign();
        assertEquals(ApplicationStatus.WAITING_PIN_NUMBER, assinaturaController.getApplicationStatus());
        assertEquals(1, excecoes.size());
        // The handler receives a plain Exception; the cast reaches the typed error code.
        assertEquals(KeyStoreLoaderException.INCORRECT_PIN, ((SystemTypedException) excecoes.get(0)).getErrorCode());

        // A path to no file cannot load the PKCS#11 provider, so the status is FAILED, and the
        // error is the second one recorded in this test.
        assinaturaController = controller("/nao/existe/libpkcs11.so");
        assinaturaController.setPassword("1234");
        assinaturaController.sign();
        assertEquals(ApplicationStatus.FAILED, assinaturaController.getApplicationStatus());
        assertEquals(KeyStoreLoaderException.FAILED_TO_LOAD_PROVIDER, ((SystemTypedException) excecoes.get(1)).getErrorCode());
    }

    @Test
    public void c_pinCertoListaOsCertificadosEAssinaOHash() throws Exception {
        AssinaturaController assinaturaController = controller(SOFTHSM);
        assinaturaController.loadConfiguration();
        assinaturaController.setPassword("1234");
        // With the right PIN the keystore is open, and the controller waits for a certificate
        // choice.
        assinaturaController.sign();
        assertEquals(ApplicationStatus.WAITING_CHOOSE_ALIAS, assinaturaController.getApplicationStatus());

        // A TreeSet compares the aliases whatever order the keystore lists them in.
        Set<String> aliases = new TreeSet<>();
        X509CertificateContainer bob = null;
        for (X509CertificateContainer container : assinaturaController.getCertificateContainers()) {
            aliases.add(container.getAlias());
            bob = "bob".equals(container.getAlias()) ? container : bob;
        }
        assertEquals(new TreeSet<>(List.of("alice", "bob")), aliases);
        // toString gives the certificate subject, so CN=bob shows the certificate itself was
        // loaded, not just the alias.
        assertEquals("CN=bob", bob.toString());

        assinaturaController.setCertificateContainer(bob);
        // The status is set by hand to the signing step that follows a certificate choice.
        assinaturaController.setApplicationStatus(ApplicationStatus.SIGNING_DOCUMENTS);
        byte[] documento = "documento a assinar".getBytes(StandardCharsets.UTF_8);
        // The controller is given the SHA-256 of the document, not the document; here that is the
        // hash of the UTF-8 bytes of the text.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(documento);
        SimpleSignableIO signable = new SimpleSignableIO(hash, true, false);
        // The signature is written back into the signable and read with getSignature.
        assinaturaController.sign(signable);
        assertEquals(new ArrayList<>(), excecoes);

        SignerInformation signer = verificar(documento, signable.getSignature(), "CN=bob");
        // The signed messageDigest attribute equals the hash handed in, so the controller signs
        // that value as the document digest and does not hash it again.
        assertArrayEquals(hash, ASN1OctetString.getInstance(
                signer.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());

        // Choosing alice on the same controller signs with her certificate, without setting the
        // PIN again.
        for (X509CertificateContainer container : assinaturaController.getCertificateContainers()) {
            if ("alice".equals(container.getAlias())) {
                assinaturaController.setCertificateContainer(container);
            }
        }
        SimpleSignableIO outro = new SimpleSignableIO(hash, true, false);
        assinaturaController.sign(outro);
        assertEquals(new ArrayList<>(), excecoes);
        verificar(documento, outro.getSignature(), "CN=alice");
    }

    /**
     * A load after another, here with the same library under another path, binds the keystore to
     * its own provider.
     */
    @Test
    public void d_novaCargaUsaABibliotecaDaCarga() {
        // Adding /./ names the same file by a different string, e.g.
        // /usr/lib/softhsm/./libsofthsm2.so.
        String outroCaminho = SOFTHSM.replace("/softhsm/", "/softhsm/./");
        AssinaturaController assinaturaController = controller(outroCaminho);
        assinaturaController.setPassword("1234");
        // build reads the library from the saved settings and gets the PIN through the controller
        // as callback handler.
        KeyStore keyStore = KeyStoreFactory.instance().setCallbackHandler(assinaturaController).build();
        // The provider info ends with the path of this load, not the one used by earlier tests;
        // the info is also the failure message.
        assertTrue(keyStore.getProvider().getInfo(), keyStore.getProvider().getInfo().endsWith(outroCaminho));
    }

    /**
     * Checks a detached signature over the document with the embedded certificate of the given
     * subject, and answers its signer.
     */
    static SignerInformation verificar(byte[] documento, byte[] assinatura, String subject) throws Exception {
        // The document is passed as detached content, since the signature bytes carry no copy of
        // it.
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(documento), assinatura);
        // Only the first signer is checked.
        SignerInformation signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
        // The signer's certificate is taken by its signer identifier from those embedded in the
        // signature; the BC provider must be registered for this and for verify.
        X509Certificate certificate = (X509Certificate) signedData.getCertificatesAndCRLs("Collection", "BC")
                .getCertificates(signer.getSID()).iterator().next();
        assertEquals(subject, certificate.getSubjectX500Principal().getName());
        // verify recomputes the document digest, compares it with the signed messageDigest
        // attribute and checks the signature with the certificate's public key.
        assertTrue(signer.verify(certificate, "BC"));
        return signer;
    }
}
