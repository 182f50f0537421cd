package io.quarkus.runner;

import io.quarkus.runtime.Quarkus;

/*
 * The main Quarkus' build generates: starts io.quarkus.runner.ApplicationImpl.
 */
public class GeneratedMain {
    public static void main(String[] args) {
        Quarkus.run(args);
    }
}
