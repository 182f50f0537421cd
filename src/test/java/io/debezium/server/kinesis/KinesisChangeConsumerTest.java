/*
 * Runs the Kinesis sink against a local Kinesis endpoint. Two fresh streams must receive their
 * events in order, with the key JSON as the partition key and the value JSON as the data. An event
 * for a stream that does not exist must log a send failure naming that stream.
 */
package io.debezium.server.kinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kinesis.KinesisClient;
import software.amazon.awssdk.services.kinesis.model.GetRecordsRequest;
import software.amazon.awssdk.services.kinesis.model.GetRecordsResponse;
import software.amazon.awssdk.services.kinesis.model.ShardIteratorType;
import software.amazon.awssdk.services.kinesis.model.StreamStatus;

/**
 * Needs kinesalite on 127.0.0.1:4567 (stubs/kinesis/start.sh).
 */
public class KinesisChangeConsumerTest {

    @Test
    public void putsRecordsToStreamsAndFailsOnMissingStream() throws Exception {
        // Tells the AWS SDK to use JSON rather than CBOR; the setting applies to the whole JVM and
        // is never cleared.
        System.setProperty("aws.cborEnabled", "false");
        // Uses the same endpoint, region and credentials that the sink is given below.
        KinesisClient kinesis = KinesisClient.builder().region(Region.EU_CENTRAL_1).endpointOverride(URI.create("http://127.0.0.1:4567"))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret")))
                .httpClientBuilder(UrlConnectionHttpClient.builder()).build();
        // Timestamp suffixes give fresh streams on each run.
        String customers = "customers" + System.currentTimeMillis();
        String orders = "orders" + System.currentTimeMillis();
        for (String stream : List.of(customers, orders)) {
            kinesis.createStream(r -> r.streamName(stream).shardCount(1));
        }
        // Waits up to 50 × 200 ms = 10 s for orders, the stream created last, to become ACTIVE.
        for (int i = 0; i < 50 && kinesis.describeStreamSummary(r -> r.streamName(orders)).streamDescriptionSummary()
                .streamStatus() != StreamStatus.ACTIVE; i++) {
            Thread.sleep(200);
        }
        TestApp app = TestApp.start("debezium.sink.type=kinesis", "debezium.sink.kinesis.region=eu-central-1",
                "debezium.sink.kinesis.endpoint=http://127.0.0.1:4567",
                "debezium.sink.kinesis.access.key.id=key", "debezium.sink.kinesis.secret.access.key=secret");
        try {
            app.event(customers, "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event(orders, "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"c\"}");
            app.event(customers, "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"x\"},\"op\":\"u\"}");
            assertEquals(List.of("{\"id\":1} {\"after\":{\"id\":1},\"op\":\"c\"}", "{\"id\":1} {\"after\":{\"id\":1,\"name\":\"x\"},\"op\":\"u\"}"),
                    read(kinesis, customers, 2));
            assertEquals(List.of("{\"id\":7} {\"after\":{\"id\":7},\"op\":\"c\"}"), read(kinesis, orders, 1));

            // A destination with no stream behind it; its name starts with missing so the check
            // below can match it.
            app.event("missing" + System.currentTimeMillis(), "{\"id\":2}", "{\"op\":\"c\"}");
            String message = app.awaitLog("not found");
            assertTrue(message.contains("Failed to send record to stream 'missing"), message);
        }
        finally {
            app.close();
        }
    }

    /**
     * Each stream has one shard, so reading the first shard id from TRIM_HORIZON, the oldest
     * record, gets everything. Up to 60 reads, 500 ms apart (about 30 s), stop once count records
     * have been seen; a single response may bring more than count.
     */
    private static List<String> read(KinesisClient kinesis, String stream, int count) throws InterruptedException {
        String iterator = kinesis.getShardIterator(r -> r.streamName(stream).shardId("shardId-000000000000")
                .shardIteratorType(ShardIteratorType.TRIM_HORIZON)).shardIterator();
        List<String> records = new ArrayList<>();
        for (int i = 0; i < 60 && records.size() < count; i++) {
            GetRecordsResponse response = kinesis.getRecords(GetRecordsRequest.builder().shardIterator(iterator).build());
            response.records().forEach(record -> records.add(record.partitionKey() + " " + record.data().asUtf8String()));
            iterator = response.nextShardIterator();
            Thread.sleep(500);
        }
        return records;
    }
}
