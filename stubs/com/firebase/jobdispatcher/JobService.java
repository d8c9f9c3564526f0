// Stand-in for Firebase JobDispatcher's JobService. It is itself a platform JobService, so the
// system's JobScheduler runs it; declare subclasses in the manifest with
// android:permission="android.permission.BIND_JOB_SERVICE".
package com.firebase.jobdispatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends android.app.job.JobService {
    private final Map<String, android.app.job.JobParameters> running = Collections.synchronizedMap(new HashMap<String, android.app.job.JobParameters>());

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        android.app.job.JobParameters params = running.remove(job.getTag());
        if (params != null) {
            jobFinished(params, needsReschedule);
        }
    }

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        final String tag = params.getExtras().getString("tag");
        running.put(tag, params);
        boolean moreWork = onStartJob(new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }
        });
        if (!moreWork) {
            running.remove(tag);
        }
        return moreWork;
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        final String tag = params.getExtras().getString("tag");
        running.remove(tag);
        return onStopJob(new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }
        });
    }
}
