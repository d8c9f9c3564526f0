package moo.locker.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs named tasks in the background and hands their results back on the UI thread. The backends
 * and the running tasks live in a retained fragment of the activity, so every runner made for the
 * same activity shares them.
 */
public class TaskRunner {

    private static final String FRAGMENT_TAG = "task_runner";
    private final TaskFragment holder;

    public interface TaskListener {
        Result runBackgroundTask(String taskName, Bundle params);

        void onBackgroundTaskCompleted(String taskName, Result result);
    }

    public TaskRunner(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        TaskFragment fragment = (TaskFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new TaskFragment();
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        holder = fragment;
    }

    public Object getBackend(String key) {
        return holder.backends.get(key);
    }

    public void putBackend(String key, Object backend) {
        holder.backends.put(key, backend);
    }

    public void runTask(final String taskName, final Bundle params, final TaskListener listener) {
        AsyncTask<Void, Void, Result> task = new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... voids) {
                return listener.runBackgroundTask(taskName, params);
            }

            @Override
            protected void onPostExecute(Result result) {
                holder.tasks.remove(taskName);
                listener.onBackgroundTaskCompleted(taskName, result);
            }
        };
        holder.tasks.put(taskName, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the tasks named key or "key.something"; a cancelled task reports nothing.
     */
    public void cancel(String key) {
        Iterator<Map.Entry<String, AsyncTask<Void, Void, Result>>> it = holder.tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AsyncTask<Void, Void, Result>> entry = it.next();
            if (entry.getKey().equals(key) || entry.getKey().startsWith(key + ".")) {
                entry.getValue().cancel(true);
                it.remove();
            }
        }
    }

    public static class TaskFragment extends Fragment {
        final Map<String, Object> backends = new HashMap<>();
        final Map<String, AsyncTask<Void, Void, Result>> tasks = new HashMap<>();

        public TaskFragment() {
            setRetainInstance(true);
        }
    }
}
