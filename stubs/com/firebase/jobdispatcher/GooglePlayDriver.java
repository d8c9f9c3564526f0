// Stand-in for Firebase JobDispatcher's GooglePlayDriver: schedules on Android's JobScheduler
// instead of Google Play services. A job's id comes from its tag, so a tag has one job at a time.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public final class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int id = job.getTag().hashCode();
        if (!job.shouldReplaceCurrent() && scheduler.getPendingJob(id) != null) {
            return true;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString("tag", job.getTag());
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.getService()))
                .setExtras(extras)
                .setMinimumLatency(job.getTrigger().windowStart * 1000L);
        int networkType = JobInfo.NETWORK_TYPE_NONE;
        for (int constraint : job.getConstraints()) {
            if (constraint == Constraint.ON_ANY_NETWORK && networkType == JobInfo.NETWORK_TYPE_NONE) {
                networkType = JobInfo.NETWORK_TYPE_ANY;
            } else if (constraint == Constraint.ON_UNMETERED_NETWORK) {
                networkType = JobInfo.NETWORK_TYPE_UNMETERED;
            } else if (constraint == Constraint.DEVICE_CHARGING) {
                builder.setRequiresCharging(true);
            } else if (constraint == Constraint.DEVICE_IDLE) {
                builder.setRequiresDeviceIdle(true);
            }
        }
        if (networkType != JobInfo.NETWORK_TYPE_NONE) {
            // Waits for the network rather than running without it at the window's end.
            builder.setRequiredNetworkType(networkType);
        } else {
            builder.setOverrideDeadline(job.getTrigger().windowEnd * 1000L);
        }
        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
    }

    void cancelAll() {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
    }
}
