/*
 * Keep-alive job that ServiceCore.scheduleJob schedules before Android 8 while the notification is
 * hidden. Each run starts the host service again; on Nougat the job is one-shot, so it is
 * scheduled anew. Showing the notification cancels the job (ServiceCore.cancelJobs).
 */
package me.galnetra.android.powerstatus;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

public class MyJobService extends JobService {

  @Override public boolean onStartJob(JobParameters params) {
    ServiceCore.start(getApplicationContext());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      ServiceCore.scheduleJob(getApplicationContext());
    }
    return false;
  }

  @Override public boolean onStopJob(JobParameters params) {
    return false;
  }
}
