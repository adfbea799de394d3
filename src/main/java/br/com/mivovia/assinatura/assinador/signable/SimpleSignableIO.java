/*
 * Keeps signable bytes in memory together with the hash and append flags, and stores whatever
 * signature the signer passes back through setSignature. signWith and sign both copy the two flags
 * onto the given Assinador before calling its sign with this object, so the signer always works
 * with this object's settings. signWith returns the object itself for chaining, while sign returns
 * the stored signature.
 */
package br.com.mivovia.assinatura.assinador.signable;

import br.com.mivovia.assinatura.assinador.Assinador;

public class SimpleSignableIO implements SignableIO {

	private byte[] data;
	private byte[] signature;
	private boolean hash;
	private boolean appendSignature;

	public SimpleSignableIO() {
		this(null, false, false);
	}

	public SimpleSignableIO(byte[] data) {
		this(data, false, false);
	}

	public SimpleSignableIO(byte[] data, boolean hash, boolean appendSignature) {
		this.data = data;
		this.hash = hash;
		this.appendSignature = appendSignature;
	}

	@Override
	public byte[] getData() {
		return this.data;
	}

	@Override
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	@Override
	public boolean isHash() {
		return this.hash;
	}

	@Override
	public boolean isAppendSignature() {
		return this.appendSignature;
	}

	public byte[] getSignature() {
		return this.signature;
	}

	public SimpleSignableIO signWith(Assinador assinador) {
		assinador.setContentHashed(this.isHash()).setEncapsulate(isAppendSignature()).sign(this);
		return this;
	}
	
	/**
	 * Returns the signature field as it stands once assinador.sign returns, so it holds the last
	 * value passed to setSignature, or null if none was passed.
	 */
	public byte[] sign(Assinador assinador) {
		assinador.setContentHashed(this.isHash()).setEncapsulate(isAppendSignature()).sign(this);
		return this.signature;
	}

}
