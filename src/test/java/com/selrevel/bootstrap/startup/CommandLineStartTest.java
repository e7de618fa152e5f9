/*
 * Runs the command-line launcher end to end against the local HTTPS server from TestSupport. Each
 * test writes a config file whose URL line carries the Basic credentials inside the probe URL,
 * then starts CommandLineMain. It runs in this JVM when the start returns normally, and in a child
 * JVM when the path ends the JVM or needs a fresh authentication cache. Results are judged by
 * printed output, exit status and the files under lib/cache. The BeforeEach hook empties that
 * cache so no test sees a jar fetched by an earlier one.
 */
package com.selrevel.bootstrap.startup;

import static com.selrevel.bootstrap.startup.TestSupport.CACHED_JAR;
import static com.selrevel.bootstrap.startup.TestSupport.MARKER;
import static com.selrevel.bootstrap.startup.TestSupport.assertExit;
import static com.selrevel.bootstrap.startup.TestSupport.captureOut;
import static com.selrevel.bootstrap.startup.TestSupport.config;
import static com.selrevel.bootstrap.startup.TestSupport.java;
import static com.selrevel.bootstrap.startup.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.ProbeServer;

class CommandLineStartTest {

    /**
     * Fully qualified name handed to TestSupport.java so a child JVM runs CommandLineMain's main
     * method.
     */
    private static final String MAIN = CommandLineMain.class.getName();

    @BeforeEach
    void emptyCache() throws IOException {
        TestSupport.clearCache();
    }

    @Test
    void fetchesTheJarWithTheCredentialsAndRunsItWithTheProbeUrl() throws Throwable {
        String probeUrl = server().probeUrl();
        // config writes each argument as one line of a temporary file and returns its path, which
        // is the launcher's only argument.
        String[] args = { config("URL=" + probeUrl) };

        // The printed line comes from the downloaded jar's own main, so finding it shows the jar
        // was fetched, loaded and given the probe URL as its argument.
        String out = captureOut(() -> CommandLineMain.fromCommandLine(args).start());

        assertTrue(out.contains("Started probe with " + probeUrl), out);
        // A successful start leaves the fetched jar at lib/cache/marwatch-probe.jar, relative to
        // the working directory.
        assertTrue(Files.isRegularFile(CACHED_JAR));
    }

    @Test
    void cachedJarIsKeptWhenUnchangedAndReplacedWhenNewer() throws Throwable {
        ProbeServer server = server();
        String[] args = { config("URL=" + server.probeUrl()) };
        // The first start fills the cache so the later steps have a cached copy whose time they
        // can plant and compare.
        CommandLineMain.fromCommandLine(args).start();

        // Not older than the served jar: the server answers 304 and the cached copy stays.
        FileTime cachedTime = FileTime.from(Instant.now().plusSeconds(600));
        Files.setLastModifiedTime(CACHED_JAR, cachedTime);
        CommandLineMain.fromCommandLine(args).start();
        // Had the jar been written again, its time would no longer equal the planted one.
        assertEquals(cachedTime, Files.getLastModifiedTime(CACHED_JAR));

        // The server is shared by every test in the run, so its jar's time is saved here and
        // restored in the finally block; left an hour ahead, it would change what later
        // conditional requests get.
        FileTime servedTime = Files.getLastModifiedTime(server.jar());
        // An hour ahead is later than the cached copy's ten minutes ahead, so the server answers
        // 200 with the full jar and the launcher is expected to replace the cached copy.
        Files.setLastModifiedTime(server.jar(), FileTime.from(Instant.now().plusSeconds(3600)));
        try {
            CommandLineMain.fromCommandLine(args).start();
        } finally {
            Files.setLastModifiedTime(server.jar(), servedTime);
        }
        assertNotEquals(cachedTime, Files.getLastModifiedTime(CACHED_JAR));
    }

    @Test
    void wrongCredentialsFailWithTheServers401AndTheNextStartClearsTheCache() throws Throwable {
        String probeUrl = server().probeUrl();
        CommandLineMain.fromCommandLine(new String[] { config("URL=" + probeUrl) }).start();
        // As in the previous test, a planted future time makes a kept copy recognisable.
        FileTime cachedTime = FileTime.from(Instant.now().plusSeconds(600));
        Files.setLastModifiedTime(CACHED_JAR, cachedTime);

        // A child JVM: this one's authentication cache would send the right credentials again.
        TestSupport.Result wrong = java(List.of(), MAIN, config("URL=" + probeUrl.replace(":secret@", ":wrong@")));
        // Swapping the password makes the server answer 401. The launcher is expected to exit with
        // -1, which reads back as 255 on POSIX systems, and to leave the .CLEARME marker in the
        // cache folder.
        assertExit(255, "Unable to retrieve JAR from https://localhost:" + server().port() + ": Error 401", wrong);
        assertTrue(Files.exists(MARKER));

        // The next start with the right credentials consumes the marker. The jar is fetched again
        // even though the planted time would otherwise have earned a 304.
        CommandLineMain.fromCommandLine(new String[] { config("URL=" + probeUrl) }).start();
        assertFalse(Files.exists(MARKER));
        // The cached copy would have been kept (304); it was deleted and fetched again.
        assertNotEquals(cachedTime, Files.getLastModifiedTime(CACHED_JAR));
    }

    @Test
    void startedJarsThreadLoadsItsClassesAfterMainReturns() throws Exception {
        // The worker action returns from the jar's main while a second thread waits for main's
        // thread and then loads the nested Worker class. In a child JVM that thread can finish
        // before the process exits, and exit 0 with its line shows the jar still yields classes
        // once main has returned.
        TestSupport.Result worker = java(List.of("-Dprobe.action=worker"), MAIN, config("URL=" + server().probeUrl()));

        assertExit(0, "Worker ran after main returned", worker);
    }

    @Test
    void configErrorsExitMinusOne() throws Exception {
        // Each bad configuration ends the JVM, so each runs in a child process; 255 is how an exit
        // code of -1 reads back on POSIX systems.
        List<String> none = List.of();
        TestSupport.Result missing = java(none, MAIN, "no-such-file.cfg");
        TestSupport.Result noUrl = java(none, MAIN, config("VERIFY=true"));
        TestSupport.Result badUrl = java(none, MAIN, config("URL=not a url"));
        // A key other than URL or VERIFY is expected to be rejected as an invalid flag, even
        // beside a good URL.
        TestSupport.Result otherKey = java(none, MAIN, config("URL=https://localhost/probe", "MODE=test"));

        assertExit(255, "Usage: marprobe probeConfigFileLocation", missing);
        assertExit(255, "Usage: marprobe probeURL", noUrl);
        assertExit(255, "Bad URL: not a url", badUrl);
        assertExit(255, "Invalid flag.", otherKey);
    }

    @Test
    void startedJarCallsBackThroughTheApi() throws Throwable {
        String probeUrl = server().probeUrl();

        // restart ends the JVM with status 1, so it needs a child process.
        TestSupport.Result restart = java(List.of("-Dprobe.action=restart"), MAIN, config("URL=" + probeUrl));
        assertExit(1, "Restart Requested.", restart);
        // The syslog appender that CommandLineMain sets prints the bare message.
        assertTrue(restart.out().lines().anyMatch("Probe logged through syslogInfo"::equals), restart.out());

        // clearCache returns normally, so it runs in this JVM. The started jar reads the action
        // from this JVM's system properties, and the finally block removes it so later in-process
        // starts do nothing extra.
        System.setProperty("probe.action", "clearCache");
        try {
            CommandLineMain.fromCommandLine(new String[] { config("URL=" + probeUrl) }).start();
        } finally {
            System.clearProperty("probe.action");
        }
        // Through the API, clearCache only leaves the marker; the cache itself is cleared at the
        // next start, as the previous test shows.
        assertTrue(Files.exists(MARKER));
    }
}
