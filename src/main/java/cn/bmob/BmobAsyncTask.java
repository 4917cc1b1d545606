/*
 * Runs compute() on an AsyncTask background thread and keeps either its result or the
 * BmobException it threw. onPostExecute then hands both to callback.internalDone on the main
 * thread. When compute() throws, result stays null, and a null callback simply drops the outcome.
 * runTask starts the task and always returns 0.
 */
package cn.bmob;

import android.os.AsyncTask;

/*package*/ abstract class BmobAsyncTask<T> extends AsyncTask<Void, Void, Void> {

    private BmobCallback<T> callback;
    private T result = null;
    private BmobException error = null;

    public BmobAsyncTask(BmobCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return executeTask(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    /**
     * Computes the result on a background thread.
     */
    public abstract T compute() throws BmobException;

    /**
     * Only a BmobException is caught and stored in error; any other exception escapes
     * doInBackground.
     */
    protected Void executeTask(Void[] params) {
        try {
            result = compute();
        } catch (BmobException e) {
            error = e;
        }
        return null;
    }

    protected void deliverResult(Void aVoid) {
        if (callback != null) {
            callback.internalDone(result, error);
        }
    }

    public static int runTask(BmobAsyncTask<?> task) {
        task.execute();

        return 0;
    }
}
