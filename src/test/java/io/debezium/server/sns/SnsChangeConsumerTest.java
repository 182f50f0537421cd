package io.debezium.server.sns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.debezium.server.TestApp;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sns.SnsClient;

/**
 * Needs the SNS stand-in on 127.0.0.1:9911 (stubs/sns/start.sh).
 */
public class SnsChangeConsumerTest {

    @Test
    public void publishesToTopicsAndFailsOnMissingTopic() throws Exception {
        // This client is used only to create topics; its region, endpoint and key pair match the
        // settings the app is started with below.
        SnsClient sns = SnsClient.builder().region(Region.EU_WEST_1).endpointOverride(URI.create("http://127.0.0.1:9911"))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret")))
                .httpClientBuilder(UrlConnectionHttpClient.builder()).build();
        // The currentTimeMillis suffix makes fresh topic names per run, so messages from earlier
        // runs fall outside the filter below.
        String customers = sns.createTopic(r -> r.name("customers" + System.currentTimeMillis())).topicArn();
        String orders = sns.createTopic(r -> r.name("orders" + System.currentTimeMillis())).topicArn();
        TestApp app = TestApp.start("debezium.sink.type=sns", "debezium.sink.sns.region=eu-west-1",
                "debezium.sink.sns.account.id=000000000000", "debezium.sink.sns.endpoint=http://127.0.0.1:9911",
                "debezium.sink.sns.access.key.id=key", "debezium.sink.sns.secret.access.key=secret");
        try {
            app.event(name(customers), "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event(name(orders), "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"c\"}");
            app.event(name(customers), "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"x\"},\"op\":\"u\"}");
            List<String> received = new ArrayList<>();
            // Re-reads the full listing every 500 ms, up to 60 times, clearing received first so
            // no message is counted twice; messages of other topics on the endpoint are skipped.
            for (int i = 0; i < 60 && received.size() < 3; i++) {
                Thread.sleep(500);
                received.clear();
                String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9911/messages")).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
                for (JsonNode message : new ObjectMapper().readTree(body)) {
                    String topic = message.get("TopicArn").asText();
                    if (topic.equals(customers) || topic.equals(orders)) {
                        received.add(name(topic) + " " + message.get("Message").asText());
                    }
                }
            }
            // Only topic name and message text are compared; the event key does not take part.
            assertEquals(List.of(name(customers) + " {\"after\":{\"id\":1},\"op\":\"c\"}", name(orders) + " {\"after\":{\"id\":7},\"op\":\"c\"}",
                    name(customers) + " {\"after\":{\"id\":1,\"name\":\"x\"},\"op\":\"u\"}"), received);

            // No topic exists for this destination, so the publish fails, and the error is
            // expected in the log rather than as an exception.
            app.event("missing" + System.currentTimeMillis(), "{\"id\":2}", "{\"op\":\"c\"}");
            String message = app.awaitLog("Topic does not exist");
            assertTrue(message.contains("missing"), message);
        }
        finally {
            app.close();
        }
    }

    /**
     * Returns the text after the last colon, e.g. "a:b:orders1" gives "orders1"; this is the
     * destination the events are sent to.
     */
    private static String name(String topicArn) {
        return topicArn.substring(topicArn.lastIndexOf(':') + 1);
    }
}
