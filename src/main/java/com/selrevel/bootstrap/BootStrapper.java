package com.selrevel.bootstrap;

import com.selrevel.bootstrap.startup.BootStrapperArgs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads http(s) resource Jar
 */
public class BootStrapper {

    /** Cache directory location. */
    final String cachePath = "lib/cache/";

    /** Certificate to use to verify signed JAR. */
    final String certificatePath = "licensing_certificate.cer";

    /** Used as the boot class themain Jar. */
    Class<?> bootee = null;

    /** Probe URL we were given, used to look up the JAR to retrieve and execute. */
    final URL probeUrl;

    /** JAR file retrieved from the server. */
    private File jarFile = null;

    /** BootStrapperAPI.clearCache() creates on setup instead of setting up a cache dir listener */
    private final String CACHE_MARKER = ".CLEARME";

    private static final Logger log = LogManager.getLogger(BootStrapper.class);
    private static final Logger syslog = LogManager.getLogger("syslog");
    private static final Marker SYSLOG_MARKER = MarkerManager.getMarker("syslog");
    private int errorCode;

    private int finishCode = 1;

    /** Verify JAR before use? */
    private boolean signedJarFlag;

    public BootStrapper(final BootStrapperArgs bootStrapperArgs) {
        // Optionally allow older, less secure SSL ciphers.
        if(System.getProperty("allow_insecure_ciphers","false").compareTo("true") == 0) {
            Security.setProperty("jdk.tls.disabledAlgorithms","");
            Security.setProperty("jdk.certpath.disabledAlgorithms","");
            log.warn("Warning, bootstrapper support for older less secure SSL ciphers has been enabled");
        }

        this.probeUrl = bootStrapperArgs.getProbeUrl().orElse(null);
        this.signedJarFlag = bootStrapperArgs.getVerifyJar().orElse(false);
    }

    /**
     * Set JAR location / filename
     * @param jar
     */
    private void setJarFile(final File jar) {
        this.jarFile = jar;
    }

    /**
     *
     * @return The JAR File
     */
    File getJarFile() {
        return jarFile;
    }

    /**
     * Retrieve / cache JAR from URL. If the JAR already exists locally, we will
     * download if the last modified date is later than our local copy.
     *
     * @param jarUrl the URL of the JAR
     * @return URL to use for loading classes
     * @throws IOException if there was an IO problem fetching the file
     */
    URL fetchJar(final URL jarUrl) throws IOException {
        if(jarUrl == null) {
            throw new IllegalArgumentException("URL to jar file is null");
        }

        final String fileName = "marwatch-probe.jar";

        setJarFile(new File(cachePath + fileName));

        if(!getJarFile().exists()) {
            downloadJar(jarUrl, fileName);
        } else {
            if (!downloadJarIfModified(fileName, jarUrl)) {
                log.trace("Using jar " + fileName + " found in cache");
            }
        }

        return getJarFile().toURI().toURL();
    }

    /**
     *
     * Use a conditional HTTP request (If-Modified-Since) to see if the JAR is modified
     * from our local copy and download it if it is.
     *
     * @param fileName the file name of the downloaded jar
     * @param jarUrl the URL of the JAR
     * @return true if the JAR was downloaded, false if it wasn't
     * @throws IOException if there was an error fetching but probably not because the JAR wasn't modified since synced
     */
    boolean downloadJarIfModified(final String fileName, final URL jarUrl) throws IOException {
        final URLConnection conn = jarUrl.openConnection();

        if(conn instanceof HttpURLConnection) {
            final HttpURLConnection httpConn = (HttpURLConnection)conn;
            httpConn.setIfModifiedSince(getJarFile().lastModified());
            httpConn.connect();
            switch (httpConn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    syslog.info(SYSLOG_MARKER, "Downloaded an updated MarProbe JAR from " + formatURLforSyslog(jarUrl));
                    Object content = httpConn.getContent();
                    if(content instanceof InputStream) { // octet stream
                        writeFileToCache((InputStream)content, fileName);
                        return true;
                    }
                    throw new IllegalArgumentException("URL did not provide an inputstream to download" +
                            "the JAR file.");
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    log.debug("Received HTTP_NOT_MODIFIED, using cached JAR");
                    return false;
                default:
                    throw new IllegalStateException("HTTP exception received unexpected response");
            }
        }
        throw new IllegalArgumentException("URL to jar did not contain HTTP as expected");
    }

    /**
     * Data downloader
     *
     * @param in data already open in an input stream
     * @param fileName path and name for the downloaded file
     * @throws IOException
     */
    private void writeFileToCache(final InputStream in, final String fileName) throws IOException {
        FileOutputStream out = null;
        final File file = new File(cachePath + fileName);

        if(!file.getParentFile().exists()) {
            if(!file.getParentFile().mkdirs()) {
                throw new IOException("cache path could not be created.");
            }
        }

        try {
            // Overwrite any existing file.
            out = new FileOutputStream(file, false);

            long bytes = 0;
            int bytesRead = 0;
            byte[] buffer = new byte[10240];

            //read from in to buffer
            while((bytesRead = in.read(buffer)) != -1) {
                if (log.isTraceEnabled()) {
                    log.trace("read in " + bytesRead + " bytes");
                }
                out.write(buffer, 0, bytesRead);
                bytes += bytesRead;
            }
            out.flush();
            log.debug("Downloaded " + bytes / 1024 + "K to " + file.getPath());

        } finally {
            try {
                if(in!=null) {
                    in.close();
                }
            } finally {
                if(out!=null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Download JAR to cache from the URL.
     *
     * @param jarUrl the URL of the JAR
     * @param fileName the file name of the downloaded jar
     * @throws IOException if there was an error fetching the JAR
     */
    private void downloadJar(final URL jarUrl, final String fileName) throws IOException {
        writeFileToCache(jarUrl.openConnection().getInputStream(), fileName);
        syslog.info(SYSLOG_MARKER, "Downloaded a new MarProbe JAR from " + formatURLforSyslog(jarUrl));
    }

    /**
     * Use the JAR manifest to load up the JAR using the main classloader. First tries to
     * find the Main-Class manifest.
     *
     * @param jarUrl the URL to the JAR on local filesystem
     * @param probeUrl the URL that the probe described in MarCentral
     * @throws InvocationTargetException if the JAR was located but main couldn't be invoked for an internal MarProbe problem
     * @throws IOException if a JAR was found but couldn't be accessed for any reason
     * @throws MainClassNotFoundException if no main-class exists in the JAR
     * @throws ClassNotFoundException if something couldn't be found
     * @throws SecurityException if Java security manager denied the operation
     * @throws NoSuchMethodException if main doesn't exist
     * @throws IllegalArgumentException in java reflection
     * @throws IllegalAccessException in java reflection
     */
    void bootJar(final URL jarUrl, final URL probeUrl) throws InvocationTargetException, IOException, MainClassNotFoundException, ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException {
       // The class loader stays open: threads that the started main leaves running load from it.
       final URLClassLoader classloader = new URLClassLoader(new URL[] {
                jarUrl
        }, this.getClass().getClassLoader());
       try(final JarFile jar = new JarFile(getJarFile())) {
            final String mainClazz = getMainClassName(jar);
            if(mainClazz == null) {
                throw new MainClassNotFoundException("No 'Main-Class' attribute was found in the JAR manifest");
            }
            log.trace("Loading up the Main-Class '" + mainClazz + "' in " + jarUrl);
            try {
                bootee = classloader.loadClass(mainClazz);
                log.trace("Classloader has loaded the class : " + mainClazz);
            } catch (ClassNotFoundException e) {
                log.error("Classloader did not load the class " + mainClazz + " correctly", e );
                throw e;
            }
            final Class<?>[] argTypes = new Class<?>[] { String[].class };
            final Method main = bootee.getMethod("main", argTypes);

            final String[] mainArgs = { probeUrl.toString() };

            final Object[] invokeArgs = { mainArgs };

            BootStrapperAPI.setBootStrapper(this);

            log.trace("Setting context classloader");
            Thread.currentThread().setContextClassLoader(classloader);
            log.trace("Invoking Main!");
            main.invoke(null, invokeArgs);
        }
    }

    private String getMainClassName(final JarFile jar) throws IOException {
        final Manifest manifest = jar.getManifest();
        final Attributes attributes = manifest.getMainAttributes();
        return attributes.getValue("Main-Class");
    }

    /**
     * Each MarProbe needs a Bootstrapper to start it (java.exe -jar [bootstrapper].jar https://[probe-login-url])
     *
     * @throws Throwable When errors occur that need to be reported in a bubble
     */
    public void start() throws Throwable {
        String safeProbeUrl = probeUrl.toString().replaceAll("(https?:\\/\\/[^:]+):[^\\/@]+@", "$1@");
        syslog.info(SYSLOG_MARKER, "MarProbe Bootstrapper starting probe:\n\t"+safeProbeUrl);

        try {

            clearCacheIfSignaled();

            String auth = probeUrl.getUserInfo();
            final String userFromProbe = auth != null ? auth.replaceAll(":.*", "") : "";
            final String passFromProbe = auth != null ? auth.replaceAll(".*:", "") : "";
            // Remove any reference / why take the space?
            auth = null;
            if ("".equals(userFromProbe) || "".equals(passFromProbe) || userFromProbe == null || passFromProbe == null) {
                log.warn("No User / Pass given to bootstrapper in Probe URL");
            } else {
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(userFromProbe, passFromProbe.toCharArray());
                    }
                });
            }

            final URL jarUrl = getJarURL(probeUrl);

            auth = jarUrl.getUserInfo();
            // Remove any credentials
            Authenticator.setDefault(null);

            final String userFromJSON = auth != null ? auth.replaceAll(":.*", "") : "";
            final String passFromJSON = auth != null ? auth.replaceAll(".*:", "") : "";

            // Remove any reference / why take the space?
            auth = null;

            if ("".equals(userFromJSON) || "".equals(passFromJSON) || userFromJSON == null || passFromJSON == null) {
                log.debug("No User / Pass given to bootstrapper in MarCentral JSON provided URL");
            } else {
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(userFromJSON, passFromJSON.toCharArray());
                    }
                });
            }
            final URL fileUrl = fetchJar(jarUrl);

            // Remove any credentials
            Authenticator.setDefault(null);

            if(signedJarFlag) {
                verifySignedJarOrThrow(getJarFile().toURI().toURL());
                log.info("Signed JAR is verified.");
            }

            bootJar(fileUrl, probeUrl);
        } catch (final Throwable e) {
            // Log the underlying cause, mark the cache to be cleared and rethrow.
            Throwable e1 = e;
            if (e1 instanceof InvocationTargetException) {
                e1 = ((InvocationTargetException) e1).getTargetException();
            }
            syslog.error(SYSLOG_MARKER, "Unable to start MarProbe:\n\t" + e1.getMessage(), e1);
            signalClearCache();
            throw e1;
        }
    }

    private String formatURLforSyslog(URL url) {
        String ret = url.getProtocol() + "://" + url.getHost();
        if(url.getPort() > 0){ // -1 means default port, which is left out
            ret = ret + ":" + url.getPort();
        }
        //we don't care about the path, if it appears, it's probably user data or credentials
        return ret;
    }

    /**
     * Connect to a MarProbe login and extract the URL to the JAR resource.
     *
     * @param probeUrl - the URL to the MarCentral monitor for this probe.
     * @return the URL of the JAR to be used by this monitor.
     * @throws IOException if the file was inaccessible or the URL is invalid
     */
    URL getJarURL(final URL probeUrl) throws IOException {
        if(probeUrl == null) {
            throw new IllegalArgumentException("MarProbe URL is null");
        }
        try {
            HttpsURLConnection con = (HttpsURLConnection) probeUrl.openConnection();
            try {
                final SSLContext ctx = SSLContext.getInstance("TLSv1.3");
                ctx.init(null, null, null);
                con.setSSLSocketFactory(ctx.getSocketFactory());
            } catch (final NoSuchAlgorithmException e) {
                log.warn("This system does not support TLSv1.3, consider updating your probe", e);
            } catch (final KeyManagementException e) {
                log.warn("KeyManagementException while trying to initialize TLSv1.3 context", e);
            }

            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unable to retrieve JAR from " + formatURLforSyslog(probeUrl) + ": Error " + code);
            }
            final InputStream content = con.getInputStream();
            JSONObject json = null;
            try {
                final InputStreamReader isr = new InputStreamReader(content);
                final JSONTokener tokener = new JSONTokener(isr);
                json = new JSONObject(tokener);
            } finally {
                content.close();
            }
            return new URL(json.getString("bootjar"));
        } catch (final ConnectException e) {
            throw new IOException("Unable to connect to " + formatURLforSyslog(probeUrl), e);
        } catch (final JSONException e) {
            throw new IOException("Invalid configuration data was received from " + formatURLforSyslog(probeUrl), e);
        }
    }

    private void verifySignedJarOrThrow(final URL cachedFileUrl) throws Exception {
        // Check integrity by verifying a signature.
        final X509Certificate cert = VerifySignatureOnJar.getCodeSigningCertificate( certificatePath );

        VerifySignatureOnJar.verifySignature(cert, getJarFile());
    }


    static public class MainClassNotFoundException extends Exception {
        private static final long serialVersionUID = -4702520307752025278L;

        public MainClassNotFoundException(String message) {
            super(message);
        }
    }


    /**
     *
     * Used by BootstrapperAPI.clearCache() to clear the MarProbe JAR cache on startup.
     *
     */
    void clearCacheIfSignaled() {
        File directory = new File(cachePath);

        if(!directory.exists())
        {
            log.trace("Creating cache directory : " + directory.getAbsolutePath());
            if(!directory.mkdirs())
            {
                log.error("Was not able to create cache directory... Errors possible");
            }
        }

        File[] files;
        // Check to see if there is a CACHE_MARKER file
        files = directory.listFiles();
        boolean clear = false;

        log.trace("checking if cache purge required...");
        log.debug("Num files in directory - " + directory.getName() + " : " + directory.listFiles().length);
        for(File file : files) {
            if(file.getName().equals( CACHE_MARKER )){
                clear = true;
                break;
            }
        }

        if(clear) {
            if(!directory.canWrite()){
                log.error("Cache directory does not have write persmission... Errors possible");
            }
            for (File file: files) {
                log.trace("Deleting file : " + file.getAbsolutePath());
                if(!file.canWrite()) {
                    log.error("Trying to delete a file that is write-protected : " + file.getAbsolutePath() );
                }
                if(!file.delete())
                {
                    log.error("Could not delete file " + file.getAbsolutePath());
                    log.error("Will attempt to delete on exit...");
                    file.deleteOnExit();
                }
            }
        }
        else
        {
            log.trace("Cache was not marked to be cleared at startup...");
        }
    }

    /**
     * Leaves a place marker for the JAR boot cache that tells this BootStrapper to clear
     * its cache. This is achieved by adding a file named ".CLEARME" in the cachePath.
     *
     * .CLEARME
     */
    public void signalClearCache() {
        syslog.warn(SYSLOG_MARKER, "Cache clear requested");
        File file = new File(cachePath + CACHE_MARKER);
        try {
            file.createNewFile();
        }
        catch(IOException e)
        {
            log.error("Problem creating CACHE_MARKER, ", e);
        }
    }

    /**
     *
     * Critical Failure while attempting to run the probe.
     * Used to create a log entry, then restart the Bootstrapper.
     * (If this method is called, then it is bad.)
     */
    public void criticalRestart() {
        // The logging
        syslog.error(SYSLOG_MARKER, "Critical Restart.");

        Map<Thread, StackTraceElement[]> threadStackTraces = Thread.getAllStackTraces();

        ArrayList<Thread> threads = new ArrayList<Thread>();
        threads.addAll(threadStackTraces.keySet());

        Comparator < Thread > comparator = new Comparator<Thread>() {
            @Override
            public int compare(Thread o1, Thread o2) {return o2.toString().compareTo( o1.toString() );}};

            Collections.sort( threads , comparator );

            Iterator<Thread> iterator = threads.iterator();
            StackTraceElement[] trace;
            Thread t;
            StringBuffer sb = new StringBuffer();
            int j;
            while(iterator.hasNext())
            {
                t = iterator.next();
                trace = threadStackTraces.get(t);
                sb.append("ThreadID : " + t.getId()+"\n");
                sb.append("ThreadName : " + t.getName()+"\n");
                for (j=0; j< trace.length; j++)
                {
                    sb.append(trace[j].toString());
                }
            }
            log.error(sb.toString());

            restart();
    }


    /**
     * Exit the JVM so that it is restarted, which clears any doubt over whether things
     * were shut down in good order or not. Typically this method will be used by the Marprobe
     * JAR that the Bootstrapper runs below it.
     *
     */
    public void cleanRestart() {
        syslog.error(SYSLOG_MARKER, "Restart Requested.");
        log.trace("restarting...");
        restart();

    }

    private void restart() {
        System.exit(getErrorCode());
    }

    /**
     *
     * Provide a method to specify the error code to exit.
     *
     * @param code
     */
    public void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     *
     * Return current error code (for if you can't access the setter)
     *
     * @return int code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     *
     * The value to exit with when the code exits cleanly. Defaults to "1".
     *
     * @param code
     */
    public void setFinishCode( int code ) {
        finishCode = code;
    }

    /**
     *
     *Return currently set finishing code.
     */
    public int getFinishCode( ) {
        return finishCode;
    }
}
