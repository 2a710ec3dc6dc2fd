/*
 * Opens a stored URL in a viewer activity, depending on a LaunchType that is given directly, given
 * as an int, or fetched through LaunchRequestTask. The static push instance makes only the first
 * Run call in a process take effect. OnResponse counts non-disabled launches in shared preferences
 * and opens the URL on the first ONCE launch or on every EVERY launch.
 */
package com.qualavel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class MobPush implements LaunchRequestTask.Callback {

    private static MobPush push;

    private SharedPrefs _prefs;
    private Activity _activity;

    private String _url;

    public static void Run(Activity activity, LaunchType launch, String url) {
        if (push == null) {
            push = new MobPush();

            push._url = url;
            push._prefs = new SharedPrefs(activity, "PushApp");
            push._activity = activity;

            push.OnResponse(launch);
        }
    }

    /**
     * Maps 1 to ONCE, 2 to EVERY and any other value to DISABLE, matching the server codes.
     */
    public static void Run(Activity activity, int launch, String url) {
        switch (launch) {
            case 1:  Run(activity, LaunchType.ONCE, url); break;
            case 2:  Run(activity, LaunchType.EVERY, url); break;
            default: Run(activity, LaunchType.DISABLE, url); break;
        }
    }

    public static void Run(Activity activity, String launch, String url) {
        if (push == null) {
            push = new MobPush();

            push._url = url;
            push._prefs = new SharedPrefs(activity, "PushApp");
            push._activity = activity;

            // Here launch is the request URL; OnResponse runs later from onPostExecute.
            LaunchRequestTask.Get(launch, push);
        }
    }

    @Override
    public void OnResponse(LaunchType launch) {
        if (launch != LaunchType.DISABLE) {
            int lcount = _prefs.getInt("launch_count");
            _prefs.saveInt("launch_count", ++lcount);

            // The count is incremented before this check, so ONCE opens only when the stored count
            // was 0.
            if (lcount == 1 && launch == LaunchType.ONCE) {
                Open();
            }

            if (launch == LaunchType.EVERY) {
                Open();
            }
        }
        // The activity is needed only until here; the static instance must not keep it alive.
        _activity = null;
    }

    private void Open() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
        _activity.startActivity(myIntent);
    }
}
