/*
 * Reads a key=value config file into a map, requires a parseable URL entry, and turns it plus an
 * optional VERIFY entry into BootStrapperArgs. Every failure (missing or unreadable file, missing
 * or malformed URL, bad second key) prints a message and exits the JVM with -1, so callers only
 * ever receive a usable result.
 */
package com.selrevel.bootstrap.startup;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootStrapperArgsParser {

    private static final Logger log = LoggerFactory.getLogger(BootStrapperArgsParser.class);

    private BootStrapperArgsParser() {}

    public static BootStrapperArgs parseArgumentsFromFile(final String filepath) {
        File configFile = new File(filepath);
        if (!configFile.exists() || !configFile.isFile()) {
            log.warn("Passed in filepath is not a file or does not exist. If it does, verify permissions on directory and file: {}", filepath);
            System.err.println("Usage: marprobe probeConfigFileLocation");
            System.exit(-1);
        }

        Map<String, String> config = new HashMap<>();
        parseConfig(filepath, configFile, config);

        if (!config.containsKey("URL")) {
            log.warn("No URL Provided, show usage & exit");
            System.err.println("Usage: marprobe probeURL[including user:pass]");
            System.exit(-1);
        }
        String urlConfig = config.get("URL");
        URL url = null;
        try {
            url = new URL(urlConfig);
        } catch (MalformedURLException e) {
            log.warn("Started with bad URL: " + urlConfig, e);
            System.out.println("Bad URL: " + urlConfig);
            System.exit(-1);
        }
        // With exactly two keys the second must be VERIFY; with one key, or three or more, this
        // check is skipped, so extra keys are ignored.
        if (config.size() == 2) {
            if (config.containsKey("VERIFY")) {
                // OK, Licensing Service
                log.warn("URL provided is for the licensing and support service.");
            } else {
                // the second key is not the verify tag
                log.warn("Invalid config.");
                System.err.println("Invalid flag.");
                System.exit(-1);
            }
        }
        String verifyConfig = config.get("VERIFY");
        boolean signedJarFlag = false;
        // Only the exact lowercase value "true" enables verification; "TRUE", "yes" or a missing
        // VERIFY key all give false.
        if ("true".equals(verifyConfig)) {
            signedJarFlag = true;
        }
        return new BootStrapperArgs(url, signedJarFlag);
    }

    private static void parseConfig(final String filepath, File configFile, Map<String, String> config) {
        List<String> lines = new ArrayList<>();
        try {
            // Only lines whose very first character is '#' count as comments, so an indented '#'
            // line that contains '=' is still parsed.
            lines = Files.readAllLines(configFile.toPath()).stream().filter(line -> {
                if (line.startsWith("#") || line.indexOf('=') < 0) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList());
        } catch (IOException e) {
            log.error("Failed to read config file", e);
            System.err.println("Failed to read config file. Verify permissions for: " + filepath);
            System.exit(-1);
        }
        for (String line : lines) {
            int splitIdx = line.indexOf('=');
            String key = line.substring(0, splitIdx).trim();
            String val = line.substring(splitIdx + 1).trim();
            config.put(key, val);
        }
    }
}
