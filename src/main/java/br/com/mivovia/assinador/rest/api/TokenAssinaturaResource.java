/*
 * Per-token API: read the token's status, tell the server processing was cancelled, and reach its
 * documents under assinaveis.
 */
package br.com.mivovia.assinador.rest.api;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface TokenAssinaturaResource {

	@GET
	@Path("status")
	@Produces(MediaType.APPLICATION_JSON)
	StatusToken getStatus();

	@POST
	@Path("cancelamento")
	void processamentoCancelado();

	@Path("assinaveis")
	AssinavelResource getAssinavelResource();

}
