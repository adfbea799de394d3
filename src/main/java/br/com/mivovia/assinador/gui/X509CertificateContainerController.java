/*
 * Contract for a component that holds one selected certificate container and can list all
 * containers it offers for selection.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.certificado.X509CertificateContainer;

import java.util.Collection;

/**
 * Interface de controle dos contêineres de certificado
 * 
 */
public interface X509CertificateContainerController {

	public X509CertificateContainer getCertificateContainer();

	public void setCertificateContainer(X509CertificateContainer certificate);

	public Collection<X509CertificateContainer> getCertificateContainers();
}
