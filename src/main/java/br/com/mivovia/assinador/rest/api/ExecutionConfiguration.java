package br.com.mivovia.assinador.rest.api;

/**
 * Settings of a run that the server gives.
 */
public class ExecutionConfiguration {

	private boolean debug;

	public ExecutionConfiguration() {
	}

	public ExecutionConfiguration(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return debug;
	}
}
