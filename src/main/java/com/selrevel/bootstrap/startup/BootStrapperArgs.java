/*
 * Holds the probe URL and jar-verification flag built by the parser; verifyJar comes from a
 * primitive boolean, so only probeUrl's Optional can ever be empty.
 */
package com.selrevel.bootstrap.startup;

import java.net.URL;
import java.util.Optional;

public class BootStrapperArgs {

    private final Optional<URL> probeUrl;
    private final Optional<Boolean> verifyJar;

    public BootStrapperArgs(final URL probeUrl, final boolean verifyJar) {
        this.probeUrl = Optional.ofNullable(probeUrl);
        this.verifyJar = Optional.ofNullable(verifyJar);
    }

    public Optional<Boolean> getVerifyJar() {
        return verifyJar;
    }

    public Optional<URL> getProbeUrl() {
        return probeUrl;
    }
}
