package torvito.service;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.List;

import torvito.backend.InstalledBackend;
import torvito.backend.model.Ad;
import torvito.core.App;
import torvito.core.Logger;
import torvito.database.SyncTable;

/**
 * The "sync_service" job: sends the install (2), uninstall (3) and open (5) reports queued in
 * SyncTable. A sent install waits as pending (4) and a sent uninstall closes the row (7); an open
 * keeps 5, which the history shows. Rows that fail stay queued for the next job.
 */
public class SyncService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sync();
                jobFinished(job, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

    private static void sync() {
        List<SyncTable> rows = SyncTable.find(SyncTable.class, "status IN (?, ?, ?)", "2", "3", "5");
        for (SyncTable row : rows) {
            Ad ad = App.getGson().fromJson(row.getJson(), Ad.class);
            Logger.log("SyncService row.appId=" + row.getAppId() + ", status=" + SyncTable.getStatusDescription(row.getStatus()));
            switch (row.getStatus()) {
                case 2:
                    if (InstalledBackend.postNewInstalledApp(ad, row.getTimestamp()).isSuccess()) {
                        row.setStatus(4);
                        row.save();
                    }
                    break;
                case 3:
                    if (InstalledBackend.postUninstalledApp(ad).isSuccess()) {
                        row.setStatus(7);
                        row.save();
                    }
                    break;
                case 5:
                    InstalledBackend.postOpenedApp(ad, row.getTimestamp());
                    break;
            }
        }
    }
}
