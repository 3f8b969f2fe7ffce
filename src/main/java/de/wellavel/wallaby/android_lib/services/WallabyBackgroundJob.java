/*
 * Schedules this class as a one-shot platform job under a fixed id and handles the system's start
 * and stop callbacks, doing the work synchronously inside the start callback.
 */
package de.wellavel.wallaby.android_lib.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class WallabyBackgroundJob extends JobService {
    /**
     * Scheduling again with the same id replaces a pending job of this class, so at most one of
     * them is queued.
     */
    private static final int JOB_ID = 1;
    private static final int ONE_MIN = 60 * 1000;

    public static void schedule(Context context) {
        ComponentName serviceComponent = new ComponentName(context, WallabyBackgroundJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        // Together with the deadline below, the job runs between 60,000 and 300,000 ms after
        // scheduling.
        builder.setMinimumLatency(ONE_MIN);
        builder.setOverrideDeadline(5 * 60 * 1000);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        doMyWork();
        // The work is done synchronously, so the job is finished on return.
        return false;
    }

    private void doMyWork() {

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job that it stopped early.
        return false;
    }
}
