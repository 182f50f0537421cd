/*
 * Handles POST /signals: it checks the API flag and the request fields, then hands a signal to the
 * engine's signaler.
 */
package io.debezium.server.rest.signal;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import io.debezium.engine.DebeziumEngine;
import io.debezium.server.DebeziumServer;
import io.debezium.server.DebeziumServerConfig;

/**
 * Takes signals (id, type, data) as JSON and passes them to the running engine.
 */
@Path("/signals")
public class SignalResource {

    @Inject
    DebeziumServerConfig config;

    @Inject
    DebeziumServer server;

    public record SignalRequest(String id, String type, String data) {
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response signal(SignalRequest request) {
        // Answers 404 while the API is disabled, as if the endpoint did not exist.
        if (!config.api().enabled()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // data may be null; only id and type are required.
        if (request == null || request.id() == null || request.type() == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A signal needs an id and a type").build();
        }
        final DebeziumEngine.Signaler signaler = server.getSignaler();
        // No signaler means the engine is not running, so the answer is 503.
        if (signaler == null) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("The engine is not running").build();
        }
        signaler.signal(new DebeziumEngine.Signal(request.id(), request.type(), request.data()));
        // 202 means the signal was handed over, not that it was applied.
        return Response.accepted().build();
    }
}
