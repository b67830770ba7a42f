package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import server.CardServer;

/**
 * The start command's host program: a console driver that starts the card server stand-in, runs
 * the app in Robolectric (the Android host) and works it by typed actions. See {@link Host} for
 * the actions.
 */
public class Driver {
    public static void main(String[] args) throws Exception {
        CardServer server = new CardServer();
        String url = server.start(0);
        System.setProperty("bizcard.server", url);
        System.out.println("card server stand-in at " + url + " (user tester1, password Passw0rd!)");
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
