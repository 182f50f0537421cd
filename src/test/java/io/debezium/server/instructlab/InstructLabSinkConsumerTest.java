/*
 * Runs the InstructLab sink with three taxonomies under a temporary base folder and reads back
 * each taxonomy's qna.yaml. Matching events become seed examples holding the configured question
 * and answer fields, plus the context field where one is configured. An event whose destination
 * matches no taxonomy is dropped. A missing field is logged and nothing is written. A failed write
 * makes handleBatch throw with no record marked processed.
 */
package io.debezium.server.instructlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import io.debezium.server.TestApp;
import io.quarkus.arc.Arc;

public class InstructLabSinkConsumerTest {

    @Test
    public void shouldAppendSeedExamplesToTheTaxonomiesAndFailOnAMissingField() throws Exception {
        final Path base = Files.createTempDirectory("taxonomy");
        final Path geography = base.resolve("knowledge/geography/qna.yaml");
        final Path chemistry = base.resolve("compositional_skills/chemistry/qna.yaml");
        final String p = "debezium.sink.instructlab.";
        // A plain file named blocked, so the blocked taxonomy's domain folder can't be created
        // under the base path.
        Files.createFile(base.resolve("blocked"));
        try (TestApp app = TestApp.start("debezium.sink.type=instructlab", p + "taxonomy.base.path=" + base, p + "taxonomies=geo,chem,blocked",
                p + "taxonomy.geo.topic=server\\.public\\.capitals", p + "taxonomy.geo.question=q", p + "taxonomy.geo.answer=a",
                p + "taxonomy.geo.context=ctx", p + "taxonomy.geo.domain=knowledge/geography",
                p + "taxonomy.chem.topic=server\\..*\\.elements,other", p + "taxonomy.chem.question=q", p + "taxonomy.chem.answer=a",
                p + "taxonomy.chem.domain=compositional_skills/chemistry", p + "taxonomy.blocked.topic=blocked", p + "taxonomy.blocked.question=q",
                p + "taxonomy.blocked.answer=a", p + "taxonomy.blocked.domain=blocked")) {
            app.event("server.public.capitals", "{\"id\":1}", "{\"after\":{\"id\":1,\"q\":\"Capital of France?\",\"a\":\"Paris\",\"ctx\":\"Europe\"},\"op\":\"c\"}");
            app.event("server.public.other", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event("server.public.elements", "{\"id\":1}", "{\"after\":{\"id\":1,\"q\":\"Symbol of gold?\",\"a\":\"Au\"},\"op\":\"c\"}");
            // This destination differs only in the dots, showing that the escaped dots in the geo
            // topic match only a literal dot.
            app.event("serverXpublicXcapitals", "{\"id\":9}", "{\"after\":{\"id\":9,\"q\":\"Capital of X?\",\"a\":\"Nowhere\",\"ctx\":\"None\"},\"op\":\"c\"}");
            app.event("server.public.capitals", "{\"id\":2}", "{\"after\":{\"id\":2,\"q\":\"Capital of Peru?\",\"a\":\"Lima\",\"ctx\":\"America\"},\"op\":\"c\"}");
            // Waits up to 30 s for the chemistry file to exist and for both geography examples.
            for (int i = 0; i < 300 && !(Files.exists(chemistry) && examples(geography).size() == 2); i++) {
                Thread.sleep(100);
            }
            // Geography configures a context field, so its examples carry context; chemistry
            // configures none, so its example holds only question and answer.
            assertEquals(List.of(Map.of("context", "Europe", "question", "Capital of France?", "answer", "Paris"),
                    Map.of("context", "America", "question", "Capital of Peru?", "answer", "Lima")), examples(geography));
            assertFalse(Files.readString(geography).contains("Nowhere"));
            assertEquals(List.of(Map.of("question", "Symbol of gold?", "answer", "Au")), examples(chemistry));

            // Matches chemistry's second topic, other, but has no 'a' field.
            app.event("other", "{\"id\":3}", "{\"after\":{\"id\":3,\"q\":\"Symbol of iron?\"},\"op\":\"c\"}");
            app.awaitLog("Field 'a' is missing");
            // The failing event adds nothing to the file.
            assertEquals(1, examples(chemistry).size());
            assertFalse(Files.readString(chemistry).contains("iron"));

            final List<Object> processed = new ArrayList<>();
            // Calls the sink bean directly; writing for the blocked destination fails, so the
            // batch throws.
            assertThrows(RuntimeException.class, () -> TestApp.handleBatch(Arc.container().instance(InstructLabSinkConsumer.class).get(), processed,
                    "blocked", "{\"id\":4}", "{\"after\":{\"id\":4,\"q\":\"Symbol of tin?\",\"a\":\"Sn\"},\"op\":\"c\"}"));
            assertEquals(List.of(), processed);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> examples(Path file) throws Exception {
        // A file that has not been written yet counts as no examples.
        return Files.exists(file) ? (List<Object>) new Yaml().<Map<String, Object>> load(Files.readString(file)).get("seed_examples") : List.of();
    }
}
