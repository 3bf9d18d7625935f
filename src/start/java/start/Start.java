package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.TrackingServer;

/**
 * The start: runs the app on Robolectric against the tracking-server stand-in.
 * Arguments: data-file steps-file|- out-folder [locale, e.g. ca-ES, en-US]. The steps (one a line)
 * are applied by {@link Run}.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Start <data.json> <steps file or -> <png folder> [locale, e.g. ca-ES]");
            System.exit(2);
        }
        TrackingServer server = TrackingServer.start(args[0], 0);
        System.setProperty("tracker.url", "http://127.0.0.1:" + server.getPort() + "/WSapp/");
        System.setProperty("start.steps", args[1]);
        System.setProperty("start.out", args[2]);
        if (args.length > 3) System.setProperty("start.locale", args[3]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
