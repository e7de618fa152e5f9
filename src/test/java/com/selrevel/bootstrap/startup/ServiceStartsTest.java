/*
 * Checks the two service entry points and the Diagnostic tool against the same local HTTPS server.
 * JSVCDaemon is driven in this JVM through the init and start calls that jsvc makes.
 * WindowsService takes its probe URL from a folder tree named by the registry.root system
 * property. Diagnostic fetches the probe endpoint with user and password given apart from the URL.
 * Paths that end the JVM run in a child process through TestSupport.java and are judged by exit
 * status and output.
 */
package com.selrevel.bootstrap.startup;

import static com.selrevel.bootstrap.startup.TestSupport.assertExit;
import static com.selrevel.bootstrap.startup.TestSupport.captureOut;
import static com.selrevel.bootstrap.startup.TestSupport.config;
import static com.selrevel.bootstrap.startup.TestSupport.java;
import static com.selrevel.bootstrap.startup.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.daemon.DaemonController;
import org.apache.commons.daemon.DaemonContext;
import org.junit.jupiter.api.Test;

import com.selrevel.Diagnostic;

class ServiceStartsTest {

    @Test
    void jsvcDaemonInitAndStartRunTheJar() throws Throwable {
        // Cleared so start downloads the jar rather than finding one left by another test class.
        TestSupport.clearCache();
        String probeUrl = server().probeUrl();
        String[] arguments = { config("URL=" + probeUrl) };
        // init receives the arguments before start, the order jsvc uses; the context returns null
        // for the controller, and start is still expected to succeed.
        JSVCDaemon daemon = new JSVCDaemon();
        // What jsvc hands over.
        daemon.init(new DaemonContext() {
            @Override
            public DaemonController getController() {
                return null;
            }

            @Override
            public String[] getArguments() {
                return arguments;
            }
        });

        // captureOut collects what the started jar prints, including its line with the probe URL.
        String out = captureOut(daemon::start);

        assertTrue(out.contains("Started probe with " + probeUrl), out);
    }

    @Test
    void windowsServiceStartsTheJarWithTheUrlFromTheRegistry() throws Exception {
        TestSupport.clearCache();
        String probeUrl = server().probeUrl();

        // The registry classes on the test class path read the folder named by registry.root.
        // WindowsService gets no arguments, so the URL can only come from that tree.
        TestSupport.Result started = java(List.of("-Dregistry.root=" + registry("registry-url", probeUrl)),
                WindowsService.class.getName());

        assertExit(0, "Started probe with " + probeUrl, started);
    }

    @Test
    void windowsServiceExitsWithoutAUsableUrl() throws Exception {
        // No tree is written for registry-empty, so the lookup finds no ProbeURL.
        TestSupport.Result none = java(List.of("-Dregistry.root=registry-empty"), WindowsService.class.getName());
        TestSupport.Result bad = java(List.of("-Dregistry.root=" + registry("registry-bad", "not a url")),
                WindowsService.class.getName());

        assertExit(255, "No URL in Registry", none);
        assertExit(255, "MarProbe Configured with bad URL: not a url", bad);
    }

    @Test
    void diagnosticShowsTheResponseWithTheCredentials() throws Throwable {
        // The URL carries no credentials here; a 200 with the JSON content type shows the separate
        // user:password argument was sent.
        String url = "https://localhost:" + server().port() + "/probe";

        String out = captureOut(() -> Diagnostic.main(new String[] { url, "probe:secret" }));

        assertTrue(out.contains("URLConnection to " + url + "... 200"), out);
        assertTrue(out.contains("Content-type = [application/json]"), out);
    }

    @Test
    void diagnosticRefusesAnEmptyUser() throws Exception {
        // An empty user before the colon ends the JVM with -1, hence the child process.
        TestSupport.Result result = java(List.of(), Diagnostic.class.getName(),
                "https://localhost:" + server().port() + "/probe", ":secret");

        assertExit(255, "Bad User / Pass", result);
    }

    /** A registry folder tree holding ProbeURL at the key path that WindowsService reads. */
    private static Path registry(String root, String probeUrl) throws Exception {
        // Each path element becomes a folder, the last one being the key. ProbeURL is a plain file
        // whose contents are the value.
        Path key = Paths.get(root, "HKEY_LOCAL_MACHINE", "SOFTWARE", "WOW6432Node", "Martello Technologies", "MarProbe");
        Files.createDirectories(key);
        // writeString truncates an existing file, so a rerun replaces the old URL instead of
        // failing.
        Files.writeString(key.resolve("ProbeURL"), probeUrl);
        return Paths.get(root).toAbsolutePath();
    }
}
