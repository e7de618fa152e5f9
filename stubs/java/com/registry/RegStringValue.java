package com.registry;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Stand-in for a string value of the Windows registry library: the contents of its file.
 */
public class RegStringValue {

    private final File file;

    RegStringValue(File file) {
        this.file = file;
    }

    public String getValue() {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
