package br.com.mivovia.assinador.rest.api;

import java.util.UUID;

/**
 * A document waiting under a token.
 */
public class Assinavel {

	private UUID uuid;

	public Assinavel() {
	}

	public Assinavel(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}
}
