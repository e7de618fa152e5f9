import com.selrevel.bootstrap.BootStrapperAPI;

/**
 * Stand-in for the probe jar that the launcher downloads and runs; the probe-configuration server
 * stand-in builds it into its own jar, off the launcher's class path. It prints the probe URL it was
 * given, logs through BootStrapperAPI, and calls clearCache, restart or criticalRestart when the
 * system property probe.action names one.
 */
public class StartedProbe {

    public static void main(String[] args) {
        System.out.println("Started probe with " + args[0]);
        BootStrapperAPI.syslogInfo("Started probe with " + args[0], null);
        switch (System.getProperty("probe.action", "")) {
            case "clearCache":
                BootStrapperAPI.clearCache();
                break;
            case "restart":
                BootStrapperAPI.restart();
                break;
            case "criticalRestart":
                BootStrapperAPI.criticalRestart();
                break;
            default:
                break;
        }
    }
}
