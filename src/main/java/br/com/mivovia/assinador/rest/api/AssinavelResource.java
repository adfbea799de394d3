/*
 * Client-side JAX-RS view of a token's documents. It lists them, fetches each one's hash to sign,
 * and, by the document's UUID, either reports a failure or reaches the signature sub-resource.
 */
package br.com.mivovia.assinador.rest.api;

import br.com.mivovia.connection.RestException;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface AssinavelResource {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	List<Assinavel> listarAssinaveis();

	/**
	 * The document's SHA-256, as Base64 text.
	 */
	@GET
	@Path("{uuid}/sha256")
	@Produces(MediaType.TEXT_PLAIN)
	String getSHA256Hex(@PathParam("uuid") UUID uuid);

	@POST
	@Path("{uuid}/erro")
	@Consumes(MediaType.APPLICATION_JSON)
	void erro(@PathParam("uuid") UUID uuid, RestException erro);

	/**
	 * Returns a sub-resource rooted at {uuid}/assinatura, so the UUID is fixed in the path before
	 * assinar posts.
	 */
	@Path("{uuid}/assinatura")
	AssinaturaResource getAssinaturaResource(@PathParam("uuid") UUID uuid);

}
