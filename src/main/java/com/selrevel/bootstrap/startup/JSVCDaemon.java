/*
 * Commons Daemon adapter: init parses the config path from the daemon arguments and builds the
 * BootStrapper, start runs it, and stop ends the JVM. start depends on init having run first,
 * since boot stays null until then.
 */
package com.selrevel.bootstrap.startup;

import com.selrevel.bootstrap.BootStrapper;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSVCDaemon implements Daemon {

    private static final Logger log = LogManager.getLogger(JSVCDaemon.class);

    private BootStrapper boot = null;

    @Override
    public void init(DaemonContext dc) throws Exception {
        log.trace("In init()");
        BootStrapperArgs bootStrapperArgs = checkArguments(dc.getArguments());
        boot = new BootStrapper(bootStrapperArgs);
        boot.setErrorCode(123);
        boot.setFinishCode(0);
    }

    private BootStrapperArgs checkArguments(String[] args) {
        if (args.length < 1) {
            log.warn("No config file path provided, show usage & exit");
            System.err.println("Usage: marprobe probeConfigFileLocation");
            System.exit(-1);
        }
        return BootStrapperArgsParser.parseArgumentsFromFile(args[0]);
    }

    @Override
    public void start() throws Exception {
        log.trace("In start()");
        try {
            boot.start();
        } catch (Throwable e) {
            log.fatal("Caught exception from BootStrapper::start()", e);
            // Unlike the command-line entry point, a failed start does not exit but triggers the
            // BootStrapper's critical restart.
            boot.criticalRestart();
        }
    }

    @Override
    public void stop() {
        log.trace("In stop()");
        // Exits with status 0 directly instead of asking the BootStrapper to shut down.
        System.exit(0);
    }

    @Override
    public void destroy() {
        log.trace("In destroy()");
        // This gets called after stop.
    }
}
