/*
 * Each start() spawns a fresh thread, so two calls run doInBackground twice, concurrently.
 */
package unnamed;

import android.app.Activity;

/**
 * Runs doInBackground() on a worker thread,
 * then onPostExecute() on the activity's UI thread
 */

public abstract class BackgroundTask {

    private final Activity activity;

    public BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    public abstract void doInBackground();

    public void onPostExecute() {
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If this throws, the thread ends and onPostExecute is never posted.
                doInBackground();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }).start();
    }
}
