package com.qualavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * The game's part, with Robolectric as the Android host in place of Unity's player: builds the
 * player's Activity and calls MobPush.Run once, as a game does at start. Not a test, so a plain
 * mvn test leaves it out; the README gives the commands.
 * -Dmode=ONCE|EVERY|DISABLE or a number, or -Dendpoint=URL; -Durl=the url to open.
 */
@RunWith(RobolectricTestRunner.class)
public class MobPushExample {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = System.getProperty("url", "https://example.org/");
        String mode = System.getProperty("mode", "");
        String endpoint = System.getProperty("endpoint");

        if (endpoint != null) {
            MobPush.Run(activity, endpoint, url);
            // LaunchRequestTask answers on the main looper once its background thread ends.
            ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
            main.poll(30000);
            main.idle();
        } else if (mode.matches("-?\\d+")) {
            MobPush.Run(activity, Integer.parseInt(mode), url);
        } else {
            MobPush.Run(activity, LaunchType.valueOf(mode), url);
        }

        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println(opened == null ? "opened nothing"
                : "opened " + opened.getAction() + " " + opened.getDataString());
        System.out.println("launch_count = " + activity
                .getSharedPreferences("PushApp", Context.MODE_PRIVATE).getInt("launch_count", 0));
    }
}
