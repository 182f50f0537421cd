/*
 * POSTs the value of each change event to one configured URL, as UTF-8 bytes when it is a String,
 * and names the mapped destination in the X-DEBEZIUM-DESTINATION header. connect must run before
 * handleBatch, since it sets the URL, timeout and client that every request uses. A batch is sent
 * one record at a time in order. A record is marked processed only after its request got a 2xx
 * answer, so a failure stops the batch with the earlier records already marked.
 */
package io.debezium.server.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;

/**
 * Implementation of the consumer that delivers the messages to an HTTP endpoint: each value is POSTed as JSON.
 */
@Named("http")
@Dependent
public class HttpChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(HttpChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.http.";
    private static final String PROP_URL = PROP_PREFIX + "url";
    private static final String PROP_TIMEOUT = PROP_PREFIX + "timeout.ms";

    private HttpClient client;
    private URI url;
    private Duration timeout;

    void connect() {
        final Config config = config();
        url = URI.create(config.getValue(PROP_URL, String.class));
        // Without timeout.ms the wait is 60000 ms. The same Duration bounds both the connection
        // setup and each whole request.
        timeout = Duration.ofMillis(config.getOptionalValue(PROP_TIMEOUT, Long.class).orElse(60_000L));
        client = HttpClient.newBuilder().connectTimeout(timeout).build();
        LOGGER.infof("Using HTTP sink with endpoint '%s'", url);
    }

    void close() {
        client = null;
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String destination = streamNameMapper.map(record.destination());
            // A tombstone (null value) sends nothing but is still marked processed below.
            if (record.value() != null) {
                final HttpRequest request = HttpRequest.newBuilder(url)
                        .timeout(timeout)
                        .header("Content-Type", "application/json")
                        .header("X-DEBEZIUM-DESTINATION", destination)
                        .POST(HttpRequest.BodyPublishers.ofByteArray(getBytes(record.value())))
                        .build();
                final HttpResponse<String> response;
                try {
                    // send blocks until the response body has been read as a String, which the
                    // error below quotes. An interrupt propagates as InterruptedException.
                    response = client.send(request, HttpResponse.BodyHandlers.ofString());
                }
                catch (IOException e) {
                    throw new IllegalStateException("Failed to send the record of '" + destination + "' to " + url + ": " + e, e);
                }
                // Only status codes 200 to 299 count as delivered. For example, 204 passes, while
                // 404 throws with the response body in the message.
                if (response.statusCode() < 200 || response.statusCode() > 299) {
                    throw new IllegalStateException("Failed to send the record of '" + destination + "' to " + url
                            + ": HTTP " + response.statusCode() + " " + response.body());
                }
            }
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
