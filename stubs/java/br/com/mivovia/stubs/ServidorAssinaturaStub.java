/*
 * One instance serves every request: iniciar binds it as CXF's singleton resource. The Token,
 * Assinaveis and AssinaturaDocumento objects it returns re-read the folder on each call and share
 * its erro flag. Once a cancellation or a document error sets that flag, every later status is
 * ERRO until the process stops.
 */
package br.com.mivovia.stubs;

import br.com.mivovia.assinador.rest.api.Assinatura;
import br.com.mivovia.assinador.rest.api.AssinaturaResource;
import br.com.mivovia.assinador.rest.api.Assinavel;
import br.com.mivovia.assinador.rest.api.AssinavelResource;
import br.com.mivovia.assinador.rest.api.ExecutionConfiguration;
import br.com.mivovia.assinador.rest.api.StatusToken;
import br.com.mivovia.assinador.rest.api.TokenAssinaturaBaseResource;
import br.com.mivovia.assinador.rest.api.TokenAssinaturaResource;
import br.com.mivovia.connection.RestException;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;

/**
 * Stand-in for the signing server, a host that can't be had here. It serves the rest.api
 * interfaces over CXF's Jetty transport on 127.0.0.1 for one token: each file of a folder is a
 * document whose UUID comes from its name, and a signature is stored as NAME.p7s beside it. Each
 * call is printed.
 * Usage: ServidorAssinaturaStub PORT TOKEN FOLDER [debug]
 */
public class ServidorAssinaturaStub implements TokenAssinaturaBaseResource {

    private final String token;
    private final File pasta;
    private final boolean debug;
    private volatile boolean erro;
    private Server server;

    public ServidorAssinaturaStub(String token, File pasta, boolean debug) {
        this.token = token;
        this.pasta = pasta;
        this.debug = debug;
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        new ServidorAssinaturaStub(args[1], new File(args[2]), args.length > 3 && "debug".equals(args[3])).iniciar(port);
        System.out.println("Servidor de assinatura em http://127.0.0.1:" + port + "/ token " + args[1]);
    }

    public ServidorAssinaturaStub iniciar(int port) {
        JAXRSServerFactoryBean factoryBean = new JAXRSServerFactoryBean();
        factoryBean.setAddress("http://127.0.0.1:" + port + "/");
        factoryBean.setResourceClasses(ServidorAssinaturaStub.class);
        factoryBean.setResourceProvider(ServidorAssinaturaStub.class, new SingletonResourceProvider(this));
        factoryBean.setProvider(new JacksonJsonProvider());
        server = factoryBean.create();
        return this;
    }

    public void parar() {
        server.destroy();
    }

    private static void log(String chamada) {
        System.out.println("[servidor de assinatura] " + chamada);
    }

    private File[] documentos() {
        File[] arquivos = pasta.listFiles(arquivo -> arquivo.isFile() && !arquivo.getName().endsWith(".p7s"));
        Arrays.sort(arquivos);
        return arquivos;
    }

    private static UUID uuid(File documento) {
        return UUID.nameUUIDFromBytes(documento.getName().getBytes(StandardCharsets.UTF_8));
    }

    private static File assinatura(File documento) {
        return new File(documento.getPath() + ".p7s");
    }

    private File documento(UUID uuid) {
        for (File documento : documentos()) {
            if (uuid(documento).equals(uuid)) {
                return documento;
            }
        }
        throw new NotFoundException();
    }

    @Override
    public ExecutionConfiguration getExecutionConfiguration() {
        log("GET token/configuracao");
        return new ExecutionConfiguration(debug);
    }

    @Override
    public TokenAssinaturaResource getTokenAssinaturaResource(String token) {
        if (!this.token.equals(token)) {
            log("token desconhecido " + token);
            throw new NotFoundException();
        }
        return new Token();
    }

    public class Token implements TokenAssinaturaResource {

        @Override
        public StatusToken getStatus() {
            StatusToken status = StatusToken.SUCESSO;
            for (File documento : documentos()) {
                if (!assinatura(documento).exists()) {
                    status = StatusToken.AGUARDANDO_ASSINATURA;
                }
            }
            status = erro ? StatusToken.ERRO : status;
            log("GET token/" + token + "/status: " + status);
            return status;
        }

        @Override
        public void processamentoCancelado() {
            log("POST token/" + token + "/cancelamento: processamento cancelado");
            erro = true;
        }

        @Override
        public AssinavelResource getAssinavelResource() {
            return new Assinaveis();
        }
    }

    public class Assinaveis implements AssinavelResource {

        @Override
        public List<Assinavel> listarAssinaveis() {
            List<Assinavel> assinaveis = new ArrayList<>();
            for (File documento : documentos()) {
                assinaveis.add(new Assinavel(uuid(documento)));
            }
            log("GET token/" + token + "/assinaveis: " + assinaveis.size() + " documentos");
            return assinaveis;
        }

        @Override
        public String getSHA256Hex(UUID uuid) {
            File documento = documento(uuid);
            log("GET token/" + token + "/assinaveis/" + uuid + "/sha256 (" + documento.getName() + ")");
            try {
                return Base64.getEncoder().encodeToString(DigestUtils.sha256(Files.readAllBytes(documento.toPath())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void erro(UUID uuid, RestException erro) {
            log("POST token/" + token + "/assinaveis/" + uuid + "/erro: " + erro.getCode() + " " + erro.getMessage());
            ServidorAssinaturaStub.this.erro = true;
        }

        @Override
        public AssinaturaResource getAssinaturaResource(UUID uuid) {
            return new AssinaturaDocumento(documento(uuid));
        }
    }

    public class AssinaturaDocumento implements AssinaturaResource {

        private final File documento;

        AssinaturaDocumento(File documento) {
            this.documento = documento;
        }

        @Override
        public Response assinar(Assinatura assinatura) {
            log("POST token/" + token + "/assinaveis/" + uuid(documento) + "/assinatura (" + documento.getName() + ")");
            try {
                Files.write(assinatura(documento).toPath(), assinatura.getSignature());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return Response.ok().build();
        }
    }
}
