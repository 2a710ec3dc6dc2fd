/*
 * Fetches a launch mode with an HTTP GET on a background thread and maps the trimmed response body
 * to a LaunchType. A body of "1" gives ONCE and "2" gives EVERY; anything else, including any
 * failure, gives DISABLE. Get creates the task, stores the callback and then executes it, and
 * onPostExecute hands the result to that callback.
 */
package com.qualavel;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a launch mode from the URL in urls[0] off the main thread. The result reaches the
 * callback on the main thread.
 */
class LaunchRequestTask extends AsyncTask<String, String, LaunchType> {

    public interface Callback {
        void OnResponse(LaunchType launch);
    }

    /**
     * Set by Get before execute. onPostExecute calls it without a null check, so a task started
     * any other way must set it first.
     */
    protected Callback callback;

    @Override
    protected LaunchType doInBackground(String... urls) {
        String status;
        try {
            URL myUrl = new URL(urls[0]);
            HttpURLConnection myUrlCon = (HttpURLConnection) myUrl.openConnection();

            myUrlCon.setRequestMethod("GET");
            myUrlCon.setReadTimeout(5000);
            myUrlCon.connect();

            status = Read(myUrlCon.getInputStream());
            Log.d("pushapp", status);
        } catch (Exception e) {
            // Any failure, such as a malformed URL, a missing urls[0] or a read timeout, falls
            // back to "0", which the switch below maps to DISABLE.
            status = "0";
            Log.e("pushapp", "ERROR", e);
        }

        LaunchType launch;
        // Read appends "\n" after every line, so trim is what lets a body of "1" match case "1".
        switch (status.trim()) {
            case "1": launch = LaunchType.ONCE; break;
            case "2": launch = LaunchType.EVERY; break;
            default:  launch = LaunchType.DISABLE; break;
        }

        return launch;
    }

    private String Read(InputStream in) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }

            return sb.toString();
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    @Override
    protected void onPostExecute(LaunchType result) {
        super.onPostExecute(result);
        callback.OnResponse(result);
    }

    public static void Get(String link, Callback cb) {
        LaunchRequestTask task = new LaunchRequestTask();
        task.callback = cb;

        task.execute(link);
    }
}
