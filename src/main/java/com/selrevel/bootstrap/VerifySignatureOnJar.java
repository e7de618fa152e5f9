package com.selrevel.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Checks a jar against one expected signing certificate. Every rejection is thrown as
 * SecurityException, and I/O problems as IOException.
 */
public class VerifySignatureOnJar {

    /**
     * Loads a single X.509 certificate from a file. Parse errors and open or read errors are both
     * rethrown as IOException, with the cause kept and its message appended.
     */
    public static X509Certificate getCodeSigningCertificate(String pathToCertificate) throws IOException {
        X509Certificate cert;
        File certFile = new File(pathToCertificate);
        try {
            FileInputStream certfis = new FileInputStream(certFile);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(certfis);
            certfis.close();
        } catch (CertificateException e) {
            throw new IOException("Cannot generate certificate:\n\t" + e.getMessage(), e);
        } catch (IOException e) {
            throw new IOException("Cannot open file stream to certificate:\n\t" + e.getMessage(), e);
        }
        return cert;
    }

    /**
     * Runs all signature verification checks.
     * <p>
     * Ensures the:
     * <ul>
     * <li>provider is signed
     * <li>all classes are signed
     * <li>the signature is relative to the expected certificate
     * </ul>
     *
     * @throws SecurityException
     *             if the given certificate is null, the jar is not signed, an
     *             expected resource is unsigned, or the signature check fails
     */
    public static void verifySignature(X509Certificate cert, File jar) throws IOException {
        // A null certificate is rejected before the jar is opened.
        if (cert == null) {
            throw new SecurityException("Provider certificate is invalid");
        }
        // The order matters. JarEntry.getCertificates only returns signers after the entry has
        // been read to its end, so the read-through pass must run before the signer check.
        Vector<JarEntry> entriesVec = verifySignatureOnEachFileinJar(jar);
        ensureJarFileIsSigned(entriesVec);
        ensureJarIsSignedByExpectedSigner(cert, entriesVec);
    }

    /**
     * JarFile verifies by default. Reading each entry fully makes it check that entry's digest,
     * and a mismatch surfaces as SecurityException during the read. Returns the non-directory
     * entries in jar order.
     */
    private static Vector<JarEntry> verifySignatureOnEachFileinJar(File jar) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        try (JarFile tempJarFile = new JarFile(jar)) {
            Manifest man = tempJarFile.getManifest();
            // A jar with no manifest cannot carry signatures.
            if (man == null) {
                throw new SecurityException("The provider is not signed");
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = tempJarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                // The same JarEntry objects are returned and queried later. Their certificates are
                // filled in by the read below.
                entriesVec.addElement(je);
                try (InputStream is = tempJarFile.getInputStream(je)) {
                    while (is.read(buffer, 0, buffer.length) != -1) {
                        /* Read through to the end of the stream, until the
                         * returned read is -1, to ensure the file contents are
                         * verified.
                         */
                    }
                } catch (SecurityException se) {
                    throw new SecurityException("Signature verification failed", se);
                }
            }
        }
        return entriesVec;

    }

    private static void ensureJarFileIsSigned(Vector<JarEntry> entriesVec) {
        // check that there is a legitimate signature file inside the jar
        boolean containsSignature = false;
        for (JarEntry jarentry : entriesVec) {
            // One match on any entry is enough. The test is a substring match on the whole entry
            // name, not only the extension.
            if (jarentry.toString().contains(".SF") || //
                    jarentry.toString().contains(".DSA") || //
                    jarentry.toString().contains(".RSA")) {
                containsSignature = true;
            }
        }
        if (!containsSignature) {
            throw new SecurityException("The provider is not signed");
        }

    }

    private static void ensureJarIsSignedByExpectedSigner(X509Certificate cert, Vector<JarEntry> entriesVec) {
        /* Ensure that each entry in the jar is verified by the expected
         * certificate */
        Enumeration<JarEntry> e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();

            Certificate[] certs = je.getCertificates();
            if (certs == null || certs.length == 0) {
                // Unsigned entries are accepted only for the manifest and the signature files
                // directly in META-INF/. Any other unsigned entry rejects the whole jar.
                if (je.getName().toUpperCase(Locale.ENGLISH)
                        .matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|DSA|RSA|EC)|SIG-[^/]+)")) {
                    /* The signature-related files are unsigned, allow them to
                     * be. */
                } else {
                    throw new SecurityException("The provider has unsigned class files.");
                }
            } else {
                boolean signedAsExpected = false;

                int startIndex = 0;
                X509Certificate[] certChain;

                // The certificates array can hold several signer chains back to back. Each chain's
                // first certificate is compared to the expected one with equals.
                while ((certChain = getAChain(certs, startIndex)) != null) {

                    if (certChain[0].equals(cert)) {
                        /* Stop since we have found the expected signing
                         * certificate */
                        signedAsExpected = true;
                        break;
                    }

                    // Jump past the chain just checked. For example, 5 certificates in chains of 2
                    // and 3 give start indexes 0, 2 and then 5, which ends the loop.
                    startIndex += certChain.length;
                }

                if (!signedAsExpected) {
                    throw new SecurityException("The provider is not signed by a trusted signer");
                }
            }
        }
    }

    /**
     * Returns the run starting at startIndex in which each next certificate's subject equals the
     * previous one's issuer. The run always has at least one certificate. Returns null once
     * startIndex is past the end.
     */
    private static X509Certificate[] getAChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }

        int i;
        // Keep going until the next certificate is not the issuer of this

        for (i = startIndex; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }
        // Construct and return the found certificate chain

        int certChainSize = (i - startIndex) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret;
    }
}
