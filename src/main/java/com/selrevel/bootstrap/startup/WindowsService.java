/*
 * Windows service entry point: sends syslog output to the Windows event log, reads the probe URL
 * from the registry under HKLM, and starts a BootStrapper with jar verification off. A missing or
 * malformed URL is logged with the syslog marker and exits with -1; a Throwable from start leads
 * to a critical restart.
 */
package com.selrevel.bootstrap.startup;

import com.selrevel.bootstrap.BootStrapper;
import com.selrevel.bootstrap.BootStrapperAPI;
import com.registry.RegStringValue;
import com.registry.RegistryKey;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.dblock.log4jna.nt.Win32EventLogAppender;

public class WindowsService {

    private static final Logger log = LogManager.getLogger(WindowsService.class);
    private static final Logger syslog = LogManager.getLogger("syslog");
    private static final Marker SYSLOG_MARKER = MarkerManager.getMarker("syslog");

    public static void stop() {
        // Exit the JVM along with all daemon threads.
        log.warn("MarProbe stopping by request from Windows via JSL.");
        System.exit(0);
    }

    public static void main(String[] args) throws Throwable {

        try {
            Win32EventLogAppender winAppender = Win32EventLogAppender.createAppender("syslog", null, null, "MarProbe",
                    null, null, null, null);
            BootStrapperAPI.setSyslogAppender(winAppender);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Root registry key HKEY_LOCAL_MACHINE is number 2.
        String url_string = null;

        // Any NullPointerException raised while walking the key path or reading the value is
        // reported as a missing URL and ends the JVM with -1; other exceptions are not caught
        // here.
        try {

            RegistryKey hklmKey = RegistryKey.listRoots()[2];

            RegistryKey marprobeKey = hklmKey.getSubKey("SOFTWARE")
            .getSubKey("WOW6432Node")
            .getSubKey("Martello Technologies")
            .getSubKey("MarProbe");

            // The cast requires ProbeURL to be a string value; any other type throws
            // ClassCastException, which this block does not catch.
            RegStringValue probeUrlRegVal = (RegStringValue) marprobeKey.getValue("ProbeURL");
            url_string = probeUrlRegVal.getValue();

        } catch (NullPointerException e) {
            syslog.error(SYSLOG_MARKER, "No URL in Registry", e);
            System.exit(-1);
        }
        URL url = null;
        try {
            url = new URL(url_string);
        } catch (MalformedURLException e) {
            syslog.error(SYSLOG_MARKER, "MarProbe Configured with bad URL: " + url_string, e);
            System.exit(-1);
        }

        // The verification flag is fixed to false here rather than read from configuration.
        BootStrapper boot = new BootStrapper(new BootStrapperArgs(url, false));
        boot.setErrorCode(13816);
        boot.setFinishCode(0);

        try {
            boot.start();
        } catch (Throwable e) {
            log.fatal("Caught exception from BootStrapper::start()", e);
            boot.criticalRestart();
        }
    }
}
