package com.registry;

import java.io.File;

/**
 * Stand-in for the Windows registry library, which is not served. A key is a folder and a string
 * value is a file holding the string, under the folder that the system property "registry.root"
 * names. What is absent is null.
 */
public class RegistryKey {

    private static final String[] ROOTS = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE",
            "HKEY_USERS", "HKEY_CURRENT_CONFIG" };

    private final File folder;

    private RegistryKey(File folder) {
        this.folder = folder;
    }

    /** The root keys in the registry's order; index 2 is HKEY_LOCAL_MACHINE. */
    public static RegistryKey[] listRoots() {
        File base = new File(System.getProperty("registry.root", "registry"));
        RegistryKey[] roots = new RegistryKey[ROOTS.length];
        for (int i = 0; i < ROOTS.length; i++) {
            roots[i] = new RegistryKey(new File(base, ROOTS[i]));
        }
        return roots;
    }

    public RegistryKey getSubKey(String name) {
        File sub = new File(folder, name);
        return sub.isDirectory() ? new RegistryKey(sub) : null;
    }

    public RegStringValue getValue(String name) {
        File value = new File(folder, name);
        return value.isFile() ? new RegStringValue(value) : null;
    }
}
