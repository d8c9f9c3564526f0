package torvito.common;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.util.Map;

/**
 * Tells from the system usage stats whether an app was in the foreground since a time. Needs the
 * user to grant usage access.
 */
public class AppUsageStateManager {

    private UsageStatsManager usageStatsManager;

    public AppUsageStateManager(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }
    }

    /**
     * @param timestamp epoch seconds
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean wasAppUsedSince(String packageName, int timestamp) {
        if (usageStatsManager == null || packageName == null) {
            return false;
        }
        long since = timestamp * 1000L;
        Map<String, UsageStats> stats = usageStatsManager.queryAndAggregateUsageStats(since, System.currentTimeMillis());
        UsageStats usage = stats != null ? stats.get(packageName) : null;
        return usage != null && usage.getLastTimeUsed() >= since;
    }

    public static boolean hasUsageAccess(Context context) {
        // Before Lollipop there is no usage access to grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void openUsageAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
