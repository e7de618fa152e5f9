/*
 * Tests the jar-signature check, both through the launcher with VERIFY=true and by calling
 * VerifySignatureOnJar.verifySignature directly. The signed jar is the Bouncy Castle provider jar
 * on the test class path. Its first signer certificate, read from one class entry, plays the
 * trusted certificate, and the server's localhost certificate from the PKCS12 keystore plays an
 * untrusted one. A copy of that jar with one added unsigned entry under META-INF checks that such
 * entries are refused.
 */
package com.selrevel.bootstrap.startup;

import static com.selrevel.bootstrap.startup.TestSupport.config;
import static com.selrevel.bootstrap.startup.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import com.selrevel.bootstrap.VerifySignatureOnJar;

class VerifySignatureTest {

    /**
     * Relative to the working directory, where the launcher is expected to look for the trusted
     * certificate when VERIFY=true.
     */
    private static final Path CERTIFICATE = Paths.get("licensing_certificate.cer");

    @Test
    void verifyRefusesAMissingCertificateAndAnUnsignedJar() throws Throwable {
        // Emptied so the launcher downloads the jar instead of using a cached one.
        TestSupport.clearCache();
        String[] args = { config("URL=" + server().probeUrl(), "VERIFY=true") };

        // With no certificate file present, the launcher is expected to fail with an IOException
        // whose message starts as shown.
        IOException missing = assertThrows(IOException.class, () -> CommandLineMain.fromCommandLine(args).start());
        assertTrue(missing.getMessage().startsWith("Cannot open file stream to certificate"), missing.getMessage());

        // getEncoded gives the DER form of a real certificate, so opening the file succeeds. The
        // served jar is built by the jar tool without signing, so the launcher must then refuse it
        // as not signed.
        Files.write(CERTIFICATE, signerOf(signedJar()).getEncoded());
        try {
            SecurityException unsigned = assertThrows(SecurityException.class,
                    () -> CommandLineMain.fromCommandLine(args).start());
            assertEquals("The provider is not signed", unsigned.getMessage());
        } finally {
            // Deleted in finally so the certificate does not outlive this test, even on failure.
            Files.delete(CERTIFICATE);
        }
    }

    @Test
    void signedJarIsAcceptedOnlyAgainstItsOwnSigner() throws Exception {
        File jar = signedJar();
        // Passes without an exception when checked against its own signer.
        VerifySignatureOnJar.verifySignature(signerOf(jar), jar);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(TestSupport.KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // The localhost certificate did not sign bcprov, so verification must refuse the jar.
        X509Certificate other = (X509Certificate) keyStore.getCertificate("localhost");
        SecurityException e = assertThrows(SecurityException.class, () -> VerifySignatureOnJar.verifySignature(other, jar));
        assertEquals("The provider is not signed by a trusted signer", e.getMessage());
    }

    @Test
    void unsignedEntryUnderMetaInfIsRefused() throws Exception {
        File jar = signedJar();
        File swapped = new File("swapped.jar");
        // Copies every entry's bytes into fresh entries without signing again. The signature files
        // under META-INF come along, so the copied entries still match their recorded digests.
        try (JarFile in = new JarFile(jar); JarOutputStream out = new JarOutputStream(new FileOutputStream(swapped))) {
            for (JarEntry entry : Collections.list(in.entries())) {
                out.putNextEntry(new JarEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
            }
            // The added entry has no digest anywhere, so it is unsigned, and it sits under
            // META-INF beside the signature files.
            out.putNextEntry(new JarEntry("META-INF/services/javax.script.ScriptEngineFactory"));
            out.write("Swapped\n".getBytes(StandardCharsets.UTF_8));
        }

        SecurityException e = assertThrows(SecurityException.class,
                () -> VerifySignatureOnJar.verifySignature(signerOf(jar), swapped));
        assertEquals("The provider has unsigned class files.", e.getMessage());
    }

    /** bcprov, which Maven Central serves signed. */
    private static File signedJar() throws Exception {
        // The provider class's code source is the jar on the class path it was loaded from.
        return new File(BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static X509Certificate signerOf(File signedJar) throws IOException {
        try (JarFile jar = new JarFile(signedJar)) {
            JarEntry entry = jar.getJarEntry(BouncyCastleProvider.class.getName().replace('.', '/') + ".class");
            try (InputStream in = jar.getInputStream(entry)) {
                // Reading the entry to its end is required, because JarFile verifies an entry and
                // fills in its code signers only after its stream is read fully; before that
                // getCodeSigners returns null.
                in.readAllBytes();
            }
            // A signer's certificate path starts with the signer's own certificate, not its
            // issuer.
            return (X509Certificate) entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0);
        }
    }
}
