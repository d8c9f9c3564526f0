package torvito.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-activity store of backends and named tasks. onTask runs off the main thread and
 * onTaskResult on it. The store lives in a retained headless fragment, so backends and running
 * tasks survive the activity being re-created; calling execute again hands a running task's result
 * to the new callbacks.
 */
public class BackgroundWorker {
    private static final String FRAGMENT_TAG = "torvito.core.BackgroundWorker";
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The fragment transaction is committed later, so workers made before it runs find the
     * store here.
     */
    private static final Map<FragmentActivity, Store> stores = new WeakHashMap<>();
    private final Store store;

    public interface Callbacks {
        /**
         * Runs on a background thread. May return null.
         */
        Result onTask(String task, Bundle args);

        void onTaskResult(String task, Result result);
    }

    public BackgroundWorker(FragmentActivity activity) {
        Store found = stores.get(activity);
        if (found == null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            found = (Store) fm.findFragmentByTag(FRAGMENT_TAG);
            if (found == null) {
                found = new Store();
                fm.beginTransaction().add(found, FRAGMENT_TAG).commitAllowingStateLoss();
            }
            stores.put(activity, found);
        }
        store = found;
    }

    public Object get(String key) {
        return store.backends.get(key);
    }

    public void put(String key, Object backend) {
        store.backends.put(key, backend);
    }

    public void remove(String key) {
        store.backends.remove(key);
    }

    /**
     * Starts the task unless it is already running; a running one delivers to these callbacks.
     */
    public void execute(String task, Bundle args, Callbacks callbacks) {
        Task running = store.tasks.get(task);
        if (running != null) {
            running.callbacks = callbacks;
        } else {
            start(task, args, callbacks);
        }
    }

    /**
     * Starts the task anew; a run still going under the same name delivers nothing.
     */
    public void restart(String task, Bundle args, Callbacks callbacks) {
        start(task, args, callbacks);
    }

    private void start(final String key, final Bundle args, Callbacks callbacks) {
        final Task task = new Task(callbacks);
        final Map<String, Task> tasks = store.tasks;
        tasks.put(key, task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    result = task.callbacks.onTask(key, args);
                } finally {
                    final Result taskResult = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tasks.get(key) != task) return;
                            tasks.remove(key);
                            if (task.callbacks != null) {
                                task.callbacks.onTaskResult(key, taskResult);
                            }
                        }
                    });
                }
            }
        });
    }

    private static class Task {
        volatile Callbacks callbacks;

        Task(Callbacks callbacks) {
            this.callbacks = callbacks;
        }
    }

    public static class Store extends Fragment {
        final Map<String, Object> backends = new HashMap<>();
        final Map<String, Task> tasks = new HashMap<>();

        public Store() {
            setRetainInstance(true);
        }

        /**
         * A retained fragment is destroyed only when its activity finishes for good; results due
         * then have nobody to go to.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            tasks.clear();
            backends.clear();
        }
    }
}
