/*
 * Shared helpers for the launcher tests: one lazily created HTTPS server reused by every test in
 * the JVM, config files written as temporary files, emptying of lib/cache, and capture of
 * System.out. It also runs a main class in a child JVM with the same class path and trust store.
 * server() sets the trust-store properties so in-process launcher code accepts the server's
 * certificate, and java() passes the same settings on the child's command line.
 */
package com.selrevel.bootstrap.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import stub.ProbeServer;

/**
 * The probe-configuration server stand-in on a free port, trusted through its keystore, and the
 * launcher's files in the working directory (target/test-work).
 */
final class TestSupport {

    /**
     * basedir must be set for the test run; without it Paths.get receives null and initialising
     * this class fails.
     */
    static final Path KEYSTORE = Paths.get(System.getProperty("basedir"), "stubs", "localhost.p12");
    /**
     * Relative paths, so they resolve against the same working directory that in-process launcher
     * starts use.
     */
    static final Path CACHE = Paths.get("lib", "cache");
    static final Path CACHED_JAR = CACHE.resolve("marwatch-probe.jar");
    static final Path MARKER = CACHE.resolve(".CLEARME");

    /**
     * Created on first use and never stopped; access goes through the synchronized server().
     */
    private static ProbeServer server;

    /**
     * Like Runnable but allowed to throw anything, so test lambdas can call throwing code
     * directly.
     */
    interface Action {
        void run() throws Throwable;
    }

    /**
     * Exit status and combined stdout and stderr of a child JVM.
     */
    record Result(int exit, String out) {
    }

    private TestSupport() {
    }

    static synchronized ProbeServer server() throws Exception {
        if (server == null) {
            // Set before this JVM's first TLS connection, because the default SSL context reads
            // these properties when it is first created.
            System.setProperty("javax.net.ssl.trustStore", KEYSTORE.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // Port 0 takes a free port; port() reports the one chosen.
            server = new ProbeServer(0, "probe", "secret");
        }
        return server;
    }

    static String config(String... lines) throws IOException {
        // Created with a unique name in the working directory and never deleted, so every call
        // gives a new file. For example, config("URL=x", "VERIFY=true") gives a two-line file.
        Path file = Files.createTempFile(Paths.get("").toAbsolutePath(), "probe", ".cfg");
        Files.write(file, Arrays.asList(lines));
        return file.toString();
    }

    static void clearCache() throws IOException {
        if (Files.exists(CACHE)) {
            try (Stream<Path> paths = Files.walk(CACHE)) {
                // Reverse order visits children before their folders, such as
                // lib/cache/marwatch-probe.jar before lib/cache, so each folder is empty when
                // deleted. A failed delete is ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** What the action prints to System.out. */
    static String captureOut(Action action) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // UTF-8 on both writing and decoding so the bytes read back as the printed text.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored even when the action throws, so later tests print to the real console.
            System.setOut(old);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Runs a main class in a child JVM, for the paths that end the JVM. */
    static Result java(List<String> jvmArgs, String mainClass, String... args) throws Exception {
        // The same java binary and class path as this JVM, plus the trust store so the child
        // accepts the server's certificate.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + KEYSTORE, "-Djavax.net.ssl.trustStorePassword=changeit"));
        command.addAll(jvmArgs);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout so one read collects both, and the child cannot block on an
        // unread stderr pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps a child with much output from stalling on
        // a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), out);
    }

    /** The child JVM ended with this code and printed this text. */
    static void assertExit(int code, String text, Result result) {
        // The child's output is the failure message, so a wrong exit shows what it printed.
        assertEquals(code, result.exit(), result.out());
        assertTrue(result.out().contains(text), result.out());
    }
}
