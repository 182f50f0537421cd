/*
 * Turns rows of change events into question-and-answer examples and appends them to YAML files,
 * one file per configured taxonomy. configure must run first: it reads each taxonomy's destination
 * patterns, field names and target file, and prepares the YAML writer. In each batch, every event
 * adds one example to each taxonomy it matches. Files are loaded once, collected in a map keyed by
 * path, and written back only after every event has become an example. Records are marked
 * processed only after all files are written.
 */
package io.debezium.server.instructlab;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;

/**
 * Writes change events as question-and-answer seed examples into the {@code qna.yaml} files of an
 * InstructLab taxonomy: each configured taxonomy takes the events of its destinations and reads the
 * question, answer and optional context from fields of the {@code after} row.
 */
@Named("instructlab")
@Dependent
public class InstructLabSinkConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(InstructLabSinkConsumer.class);
    private static final String PROP_PREFIX = "debezium.sink.instructlab.";

    /**
     * One configured taxonomy: its destination regexes, the after-row fields for question, answer
     * and optional context (null when unset), and the path of its qna.yaml.
     */
    record Taxonomy(String name, List<Pattern> destinations, String question, String answer, String context, Path file) {
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Taxonomy> taxonomies = new ArrayList<>();
    private Yaml yaml;

    void configure() {
        final Config config = config();
        // Required settings throw when absent; for example, base path /data/taxonomy with domain
        // knowledge/db gives /data/taxonomy/knowledge/db/qna.yaml.
        final Path basePath = Path.of(config.getValue(PROP_PREFIX + "taxonomy.base.path", String.class));
        for (String name : config.getValues(PROP_PREFIX + "taxonomies", String.class)) {
            final String prefix = PROP_PREFIX + "taxonomy." + name + ".";
            final List<Pattern> destinations = new ArrayList<>();
            // The topic setting is a comma-separated list of regexes, each trimmed; handleBatch
            // applies them with matches, so a pattern must cover the whole destination.
            for (String destination : config.getValue(prefix + "topic", String.class).split(",")) {
                destinations.add(Pattern.compile(destination.trim()));
            }
            taxonomies.add(new Taxonomy(name, destinations, config.getValue(prefix + "question", String.class),
                    config.getValue(prefix + "answer", String.class), config.getOptionalValue(prefix + "context", String.class).orElse(null),
                    basePath.resolve(config.getValue(prefix + "domain", String.class)).resolve("qna.yaml")));
        }
        final DumperOptions options = new DumperOptions();
        // Block style writes nested maps and lists as indented lines rather than inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(options);
        LOGGER.infof("Writing taxonomies %s under '%s'", taxonomies.stream().map(Taxonomy::name).toList(), basePath);
    }

    void close() {
        taxonomies.clear();
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        // LinkedHashMap keeps files in the order they are first touched, and lets several events
        // for one file share a single load and a single write.
        final Map<Path, Map<String, Object>> documents = new LinkedHashMap<>();
        for (ChangeEvent<Object, Object> record : records) {
            final String destination = streamNameMapper.map(record.destination());
            try {
                // A tombstone, or a value whose after is not an object (as for a delete), matches
                // no taxonomy and adds nothing.
                final JsonNode after = record.value() == null ? null : mapper.readTree(getString(record.value())).get("after");
                for (Taxonomy taxonomy : taxonomies) {
                    if (after != null && after.isObject() && taxonomy.destinations().stream().anyMatch(p -> p.matcher(destination).matches())) {
                        final Map<String, Object> example = new LinkedHashMap<>();
                        if (taxonomy.context() != null) {
                            // Context is put first so it comes before question and answer in the
                            // written mapping.
                            example.put("context", field(after, taxonomy.context()));
                        }
                        example.put("question", field(after, taxonomy.question()));
                        example.put("answer", field(after, taxonomy.answer()));
                        examples(documents.computeIfAbsent(taxonomy.file(), this::load)).add(example);
                    }
                }
            }
            catch (IOException | RuntimeException e) {
                throw new RuntimeException("Failed to send record to '" + destination + "': " + e.getMessage(), e);
            }
        }
        for (Map.Entry<Path, Map<String, Object>> document : documents.entrySet()) {
            try {
                Files.createDirectories(document.getKey().getParent());
                try (Writer writer = Files.newBufferedWriter(document.getKey())) {
                    // The whole document is written back, keeping the entries read by load and
                    // adding this batch's examples.
                    yaml.dump(document.getValue(), writer);
                }
            }
            catch (IOException e) {
                throw new RuntimeException("Failed to write '" + document.getKey() + "'", e);
            }
        }
        for (ChangeEvent<Object, Object> record : records) {
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }

    private static String field(JsonNode after, String name) {
        // A missing or null field throws, which aborts the batch; a value that is not text gives
        // its textual form, so 42 gives "42".
        if (!after.hasNonNull(name)) {
            throw new IllegalArgumentException("Field '" + name + "' is missing in the after row");
        }
        return after.get(name).asText();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> examples(Map<String, Object> document) {
        // Creates the list when a loaded file has no seed_examples entry.
        return (List<Object>) document.computeIfAbsent("seed_examples", k -> new ArrayList<>());
    }

    private Map<String, Object> load(Path file) {
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                final Map<String, Object> document = yaml.load(reader);
                // An empty existing file loads as null, so a fresh document is built below
                // instead.
                if (document != null) {
                    return document;
                }
            }
            catch (IOException e) {
                throw new RuntimeException("Failed to read '" + file + "'", e);
            }
        }
        final Map<String, Object> document = new LinkedHashMap<>();
        document.put("version", 3);
        document.put("created_by", "debezium");
        document.put("seed_examples", new ArrayList<>());
        return document;
    }
}
