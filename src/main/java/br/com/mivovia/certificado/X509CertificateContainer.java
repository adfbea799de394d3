package br.com.mivovia.certificado;

import java.security.cert.X509Certificate;

/**
 * A certificate of the keystore with its alias; toString is the text of the certificate menu.
 */
public class X509CertificateContainer {

	private final String alias;
	private final X509Certificate certificate;

	public X509CertificateContainer(String alias, X509Certificate certificate) {
		this.alias = alias;
		this.certificate = certificate;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public String toString() {
		return certificate == null ? alias : certificate.getSubjectX500Principal().getName();
	}
}
