package host;

import com.lge.b2b.businesscard.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** One run of the app in the Android host, from its launcher, driven from standard input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Session {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        host.launch(LauncherActivity.class.getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) break;
            host.act(line.trim());
        }
    }
}
