package com.selrevel.bootstrap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.filter.MarkerFilter;

/**
 * Bootstrapper API
 *
 */

public class BootStrapperAPI {

    final static int apiVersion = 1;

    /**Variable of BootStrapper**/
    private static BootStrapper bs;

    BootStrapperAPI() {
    }

    /**
     *
     * Added to allow access to important methods in the BootStrapper,
     * like criticalRestart(), etc.
     *
     * @param b BootStrapper to give API access to.
     */
    static void setBootStrapper( final BootStrapper b ) {
        bs = b;
    }

    private static final Logger syslog = LogManager.getLogger("syslog");
    private static final Marker SYSLOG_MARKER = MarkerManager.getMarker("syslog");

    /**
     * Sets the appender which is used to record syslog information.
     *
     * @param appender The <code>org.apache.logging.log4j.core.Appender</code> which
     *            sets up logging for the marwatch syslog.
     *
     */
    public static void setSyslogAppender(Appender appender)
    {
        appender.start();

        LoggerContext context = (LoggerContext) LogManager.getContext(false);

        Configuration config = context.getConfiguration();

        LoggerConfig syslogConfig = config.getLoggerConfig("syslog");
        
        MarkerFilter markerFilter = MarkerFilter.createFilter("syslog", Filter.Result.ACCEPT, Filter.Result.DENY);
        LevelRangeFilter levelFilter = LevelRangeFilter.createFilter(Level.INFO, null, Filter.Result.ACCEPT, Filter.Result.DENY); 
        syslogConfig.addFilter(markerFilter);
        syslogConfig.addFilter(levelFilter);
        
        LoggerConfig loggerConfig = config.getLoggerConfig("");
        loggerConfig.addAppender(appender, Level.INFO, null);

        context.updateLoggers(config);
    }

    /** Log at syslog level **/
    public static void syslogInfo(String s, Throwable t)  {
        syslog.info(SYSLOG_MARKER, s, t);
    }

    /** Log at syslog level **/
    public static void syslogWarn(String s, Throwable t)  {
        syslog.warn(SYSLOG_MARKER, s, t);
    }

    /** Log at syslog level **/
    public static void syslogError(String s, Throwable t)  {
        syslog.error(SYSLOG_MARKER, s, t);
    }

    /**
     *
     * Clear the cache used of the downloaded marwatch-probe.jar.
     *
     * (Alternatively, it is also called by the BootStrapper itself should
     *  there be a known error with the version of the JAR file that was downloaded.)
     *
     *  (I suppose you could also use this method, to manually clear out the
     *   the cache.)
     *
     */
    public static void clearCache() {
        if(bs != null) {
            bs.signalClearCache();
        }
        else 
        {
            // No BootStrapper has been registered.
            System.exit(1);
        }
    }

    /**
     *
     * Ask the BootStrapper for a critical restart, or exit if none is registered.
     *
     */
    public static void criticalRestart() {
        if(bs != null) {
            bs.criticalRestart();
        } else {
            System.exit(1);
        }
    }


    /**
     *
     *  In general, this would be the most useful method, as it forces the actually restarting
     *  the entire java program itself. In general, this is the cleanest kind of restart.
     *
     */
    public static void restart() {
        if(bs != null) {
            bs.cleanRestart();
        } else {
            System.exit(0);
        }
    }

}
