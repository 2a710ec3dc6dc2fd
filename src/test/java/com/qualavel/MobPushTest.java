/*
 * Checks MobPush.Run under Robolectric by playing several game launches in one JVM. newProcess
 * clears MobPush's static field before each launch, while the "PushApp" preferences carry over, so
 * launch_count builds up across launches. Each launch's outcome is read as the ACTION_VIEW intent
 * the Activity started, or null. Endpoint tests serve the mode from a local HttpServer and pump
 * the main looper so the answer arrives before checking.
 */
package com.qualavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class MobPushTest {

    /**
     * Passed to every Run; opened() returns the started intent's data string, so a match means
     * this url was opened.
     */
    private static final String URL = "https://example.org/offer";

    private HttpServer server;
    /**
     * The handler reads status and body at each request, so a test can change the answer without
     * restarting the server.
     */
    private int status;
    private String body;

    @After
    public void stopServer() {
        // Null when serve was never called or a test already stopped the server itself.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void onceOpensOnTheFirstLaunchOnlyEvenAfterARestart() throws Exception {
        // The second ONCE launch opens nothing, yet launch_count is 2, so both launches were
        // counted.
        assertEquals(URL, launch(LaunchType.ONCE));
        assertNull(launch(LaunchType.ONCE));
        assertEquals(2, launchCount());
    }

    @Test
    public void everyOpensAtEachLaunchAndDisableNeverCounts() throws Exception {
        assertEquals(URL, launch(LaunchType.EVERY));
        assertEquals(URL, launch(LaunchType.EVERY));
        // The DISABLE launch leaves launch_count at 2, the two EVERY launches.
        assertNull(launch(LaunchType.DISABLE));
        assertEquals(2, launchCount());
    }

    @Test
    public void onlyTheFirstRunInAProcessCounts() throws Exception {
        Activity activity = newProcess();
        MobPush.Run(activity, LaunchType.DISABLE, URL);
        // A second Run in the same process is ignored: EVERY opens nothing and the count stays 0
        // after DISABLE.
        MobPush.Run(activity, LaunchType.EVERY, URL);
        assertNull(opened(activity));
        assertEquals(0, launchCount());
    }

    @Test
    public void numberOneIsOnceTwoIsEveryAnythingElseDisable() throws Exception {
        // Trace: 1 opens, 1 again opens nothing, 2 opens, 3 opens nothing; only the first three
        // launches count, giving 3.
        assertEquals(URL, launch(1));
        assertNull(launch(1));
        assertEquals(URL, launch(2));
        assertNull(launch(3));
        assertEquals(3, launchCount());
    }

    @Test
    public void endpointBodyChoosesTheLaunchType() throws Exception {
        serve(200, "1");
        assertEquals(URL, runEndpoint(endpoint()));
        assertNull(runEndpoint(endpoint()));
        // Changes the next response of the running server.
        body = "2";
        assertEquals(URL, runEndpoint(endpoint()));
        body = "3";
        assertNull(runEndpoint(endpoint()));
        assertEquals(3, launchCount());
    }

    @Test
    public void failingEndpointDisables() throws Exception {
        // A 500 with a body of "2" still opens nothing, as do a closed port and a malformed url,
        // and none of them counts.
        serve(500, "2");
        assertNull(runEndpoint(endpoint()));
        String closed = endpoint();
        server.stop(0);
        // Nulled so stopServer doesn't stop it again; closed keeps the dead port.
        server = null;
        assertNull(runEndpoint(closed));
        assertNull(runEndpoint("not a url"));
        assertEquals(0, launchCount());
    }

    /** A new launch of the game: MobPush's one instance per process is gone, its prefs stay. */
    private static Activity newProcess() throws Exception {
        Field push = MobPush.class.getDeclaredField("push");
        push.setAccessible(true);
        // Static field, so the target object is null.
        push.set(null, null);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** One launch of the game with a mode: the url it opened, or null. */
    private static String launch(LaunchType launch) throws Exception {
        Activity activity = newProcess();
        MobPush.Run(activity, launch, URL);
        return opened(activity);
    }

    private static String launch(int launch) throws Exception {
        Activity activity = newProcess();
        MobPush.Run(activity, launch, URL);
        return opened(activity);
    }

    private static String opened(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each check sees only its own
        // launch.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static int launchCount() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("PushApp", Context.MODE_PRIVATE)
                .getInt("launch_count", 0);
    }

    /** Runs the endpoint form and lets its answer reach the main looper. */
    private static String runEndpoint(String endpoint) throws Exception {
        Activity activity = newProcess();
        MobPush.Run(activity, endpoint, URL);
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Waits up to 30000 ms for work posted to the main looper, then idle runs it; without
        // this, opened would be read before the answer.
        main.poll(30000);
        main.idle();
        return opened(activity);
    }

    private void serve(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        // Port 0 takes any free port; endpoint() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(this.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/launch";
    }
}
