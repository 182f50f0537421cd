/*
 * Stand-in for Debezium's engine API (io.debezium:debezium-api), which this project may not take
 * from a registry: only the members Debezium Server calls. The engine behind it is
 * io.debezium.engine.FileDebeziumEngine, a plain stand-in that reads change events from a file.
 */
package io.debezium.engine;

import java.io.Closeable;
import java.util.List;
import java.util.Properties;

import io.debezium.engine.format.SerializationFormat;

public interface DebeziumEngine<R> extends Runnable, Closeable {

    Signaler getSignaler();

    interface ChangeConsumer<R> {
        void handleBatch(List<R> records, RecordCommitter<R> committer) throws InterruptedException;
    }

    interface RecordCommitter<R> {
        void markProcessed(R record) throws InterruptedException;

        void markBatchFinished() throws InterruptedException;
    }

    interface CompletionCallback {
        void handle(boolean success, String message, Throwable error);
    }

    interface Signaler {
        void signal(Signal signal);
    }

    record Signal(String id, String type, String data) {
    }

    interface Builder<R> {
        Builder<R> notifying(ChangeConsumer<R> handler);

        Builder<R> using(Properties config);

        Builder<R> using(CompletionCallback completionCallback);

        DebeziumEngine<R> build();
    }

    static <K, V> Builder<ChangeEvent<K, V>> create(Class<? extends SerializationFormat<K>> keyFormat,
                                                     Class<? extends SerializationFormat<V>> valueFormat) {
        return new FileDebeziumEngine.EngineBuilder<>();
    }
}
