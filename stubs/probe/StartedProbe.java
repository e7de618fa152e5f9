import com.selrevel.bootstrap.BootStrapperAPI;

/**
 * Stand-in for the probe jar that the launcher downloads and runs; the probe-configuration server
 * stand-in builds it into its own jar, off the launcher's class path. It prints the probe URL it was
 * given, logs through BootStrapperAPI, and calls clearCache, restart or criticalRestart when the
 * system property probe.action names one. With probe.action=worker, as a long-running probe does, a
 * thread goes on after main returns and loads a further class from this jar.
 */
public class StartedProbe {

    public static void main(String[] args) {
        System.out.println("Started probe with " + args[0]);
        BootStrapperAPI.syslogInfo("Probe logged through syslogInfo", null);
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
            case "worker":
                Thread caller = Thread.currentThread();
                new Thread(() -> {
                    try {
                        caller.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                    new Worker().run();
                }).start();
                break;
            default:
                break;
        }
    }

    static class Worker {
        void run() {
            System.out.println("Worker ran after main returned");
        }
    }
}
