/*
 * Command-line entry point: installs a console appender as the syslog target, parses the config
 * file named by the first argument, and starts a BootStrapper. Any Throwable from parsing or start
 * is logged as fatal and ends the JVM with -1.
 */
package com.selrevel.bootstrap.startup;

import com.selrevel.bootstrap.BootStrapper;
import com.selrevel.bootstrap.BootStrapperAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;

public class CommandLineMain {

    private static final Logger log = LogManager.getLogger(CommandLineMain.class);

    public static void main(String[] args) throws Throwable {

        // A failure to set up the appender is only printed, so startup continues without it.
        try {
            Appender consoleAppender = ConsoleAppender.newBuilder().setName("syslog").build();
            BootStrapperAPI.setSyslogAppender(consoleAppender);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            fromCommandLine(args).start();
        } catch (Throwable e) {
            log.fatal("Caught exception from fromCommandLine()", e);
            System.exit(-1);
        }
    }

    protected static BootStrapper fromCommandLine(String[] args) {
        if (args.length < 1) {
            log.warn("No config file path provided, show usage & exit");
            System.err.println("Usage: marprobe probeConfigFileLocation");
            System.exit(-1);
        }
        BootStrapperArgs bootStrapperArgs = BootStrapperArgsParser.parseArgumentsFromFile(args[0]);

        BootStrapper boot = new BootStrapper(bootStrapperArgs);
        // Error code 1 here differs from the daemon and Windows entry points, which each set their
        // own value.
        boot.setErrorCode(1);
        boot.setFinishCode(0);
        return boot;
    }
}
