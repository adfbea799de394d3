package br.com.mivovia.assinatura.assinador.impl;

import br.com.mivovia.assinatura.assinador.Assinador;

/**
 * Factory que instancia assinadores
 *
 */
public class AssinadorFactory {

	private AssinadorFactory() {
	}

	/**
	 * Assinador padrão CADES.
	 * 
	 * @return Assinador
	 */
	public static Assinador getDefault() {
		// Each call returns a new signer with an empty state.
		return new AssinadorCADES();
	}
}
