// Small stand-in for Firebase JobDispatcher (not served by any registry): jobs go to the driver,
// which hands them on to Android's JobScheduler.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        if (!driver.schedule(job)) {
            throw new ScheduleFailedException();
        }
    }

    public void cancelAll() {
        driver.cancelAll();
    }

    public static final class ScheduleFailedException extends RuntimeException {
    }
}
