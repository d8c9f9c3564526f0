/*
 * Checks a notice from the backend against the running app and leads to one of three outcomes: a
 * store or web link, launching an already installed replacement app, or downloading an APK that is
 * later handed to the system installer. handleUpdate picks the path. prepareUpgrade and
 * downloadApk start a DownloadTask when no file is cached, and the task reports progress and the
 * final result back through the static Listener. promptUpdate shows either the plain update dialog
 * or the throttled migrate dialog, and the install, open and uninstall helpers fire the matching
 * intents. All state is static and shared across calls, so handleUpdate must set apkName before an
 * upgrade file is named or installed.
 */
package torvito.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Calendar;

import moo.locker.dialog.MigrateDialog;

import okhttp3.Call;
import okhttp3.Response;

public class Update {
    /**
     * Callbacks the download and prompt flows deliver to the UI. onProgress gets bytes read and
     * expected bytes. onResult gets whether the file or link is ready, whether it is the
     * migrate/upgrade file, and whether the update should go through the Play Store.
     * onUpdateDismissed fires when the flow hands off to another app or a migrate dialog is left.
     */
    public static interface Listener {
        public void onProgress(int current, int total, boolean isUpgrade);

        public void onResult(boolean success, boolean isUpgrade, boolean isGooglePlay);

        public void onUpdateDismissed();
    }

    /**
     * Streams the APK to a .tmp file in the update directory and renames it to its final .apk name
     * only when the byte count matches. A non-200 response or an IOException yields false.
     * Progress and the result run on the UI thread and go to whatever static listener is set at
     * that moment.
     */
    private static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        private NoticeResponse response;
        private long totalBytes;
        /**
         * lastPercent and lastReported throttle progress: a check happens only after more than
         * 10000 new bytes, and a report only when the rounded percent has grown.
         */
        private int lastPercent = 0;
        private long lastReported = 0;
        /**
         * Selects the _upgrade file names, which depend on apkName, instead of the app_version
         * names.
         */
        private boolean upgrade;

        public DownloadTask(NoticeResponse response, boolean upgrade) {
            this.response = response;
            this.upgrade = upgrade;
        }

        protected Boolean doInBackground(Void... params) {
            String url = response.update;
            Call call = Http.newRequest().url(url).newCall();
            InputStream is = null;
            FileOutputStream fos = null;
            File file = null;
            try {
                File dir = getUpdateDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (upgrade) {
                    file = getUpgradeTempFile(response);
                } else {
                    file = getTempApkFile(response);
                }
                // A leftover partial file from an earlier run is removed so the new stream starts
                // at byte zero.
                if (file.exists()) {
                    file.delete();
                }
                fos = new FileOutputStream(file);
                Response resp = call.execute();
                if (resp.code() == 200) {
                    is = resp.body().byteStream();
                    byte[] buffer = new byte[4096];
                    long totalRead = 0;
                    int bytesRead = 0;
                    // contentLength is -1 when the server sends no length. The percent below is
                    // then negative, never exceeds lastPercent, and no progress is published.
                    totalBytes = resp.body().contentLength();
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;
                        long delta = totalRead - lastReported;
                        if (delta > 10000) {
                            lastReported = totalRead;
                            // Example: 20480 bytes read of 204800 gives round(0.1 * 100) = 10, so
                            // progress is published if the last report was under 10.
                            int percent = (int) Math.round((float) totalRead / (float) totalBytes * 100.0);
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                publishProgress(totalRead, totalBytes);
                            }
                        }
                    }
                    // With an unknown length the whole stream is taken as complete, so the size
                    // check below compares against what was actually read.
                    if (totalBytes == -1) {
                        totalBytes = totalRead;
                    }
                    fos.flush();
                    // A short read, such as a connection that ends the stream early, leaves
                    // completed false and the temp file is deleted.
                    boolean completed = (totalRead == totalBytes);
                    if (completed) {
                        File target;
                        if (upgrade) {
                            target = getUpgradeApkFile(response);
                        } else {
                            target = getApkFile(response);
                        }
                        file.renameTo(target);
                        // Success is judged by the target existing with the expected length rather
                        // than by renameTo's return value.
                        if (target.exists() && target.length() == totalBytes) {
                            completed = true;
                        } else {
                            completed = false;
                        }
                    } else {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // Cleared here and on the fall-through path so prepareUpgrade or downloadApk
                    // can start a new task.
                    downloading = false;
                    return completed;
                }
            } catch (IOException e) {
                if (file.exists()) {
                    file.delete();
                }
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e2) {
                }
            }
            downloading = false;
            return false;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            reportProgress(values);
        }

        protected void reportProgress(Long... values) {
            super.onProgressUpdate(values);
            // Byte counts arrive as Long from publishProgress and are narrowed to int for the
            // listener.
            int current = values[0].intValue();
            int total = values[1].intValue();
            if (listener != null) {
                listener.onProgress(current, total, upgrade);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            reportResult(result);
        }

        protected void reportResult(Boolean result) {
            super.onPostExecute(result);
            // isGooglePlay is always false here; only handleUpdate reports the Play Store path.
            if (listener != null) {
                listener.onResult(result, upgrade, false);
            }
        }

    }

    /**
     * Folder name under the storage root; the update directory sits below it.
     */
    private static final String appDirectory = Utils.getAppName();
    private static final String separator = File.separator;

    /**
     * Shared by the update and uninstall dialogs, so promptUpdate's isShowing check sees either
     * one.
     */
    private static AlertDialog alertDialog;
    /**
     * Set by handleUpdate and read by running DownloadTasks at callback time; reset clears it.
     */
    private static Listener listener;
    /**
     * Guards against starting a second DownloadTask while one is running.
     */
    private static boolean downloading;
    /**
     * File name stem taken from the last migrate or upgrade URL. It names the upgrade files and is
     * the package redirectToApp tries to launch.
     */
    private static String apkName = "";
    /**
     * Only one migrate dialog exists at a time; a non-null value keeps promptUpdate from creating
     * another.
     */
    private static MigrateDialog migrateDialog;
    private static SharedPreferencesUtil preferences;

    /**
     * Entry point that allows the migrate branch.
     */
    public static void checkUpdate(Context mContext, NoticeResponse resp, Listener uiListener) {
        handleUpdate(mContext, resp, uiListener, true);
    }

    /**
     * Chooses the path in order: a forced migration when allowed, then a version upgrade. For
     * migration, the migrate URL replaces resp.update so DownloadTask fetches it. An upgrade goes
     * to the Play Store only when the notice says in_store, the link uses the market scheme and
     * the store app is present. Otherwise a non-store upgrade link is downloaded, unless the app
     * named by apkName is installed and launched instead. When the version is not newer, nothing
     * is reported.
     */
    public static void handleUpdate(Context mContext, NoticeResponse resp, Listener uiListener, boolean canMigrateNow) {
        Update.listener = uiListener;
        if (resp.force_migrate != null && resp.migrate != null && canMigrateNow) {
            apkName = extractApkName(resp.migrate);
            resp.update = resp.migrate;
            if (isStoreLink(resp.migrate)) {
                // A store link needs no download, so the result is reported at once as a ready
                // upgrade.
                uiListener.onResult(true, true, false);
            } else if (!redirectToApp(mContext) && resp.update != null) {
                prepareUpgrade(resp);
            }
        } else if (NoticeBackend.isNewerVersion(Utils.getAppVersion(), resp.version)) {
            if (resp.in_store
                    && resp.update != null
                    && resp.update.startsWith("market://")
                    && isPlayStoreInstalled(mContext)) {
                uiListener.onResult(true, false, true);
            } else if (!resp.in_store && resp.upgrade != null) {
                resp.update = resp.upgrade;
                if (isStoreLink(resp.upgrade)) {
                    uiListener.onResult(true, false, false);
                } else {
                    apkName = extractApkName(resp.upgrade);
                    // A null apkName, meaning the last URL segment has no usable dot, stops the
                    // download.
                    if (!redirectToApp(mContext) && resp.update != null && apkName != null) {
                        downloadApk(resp);
                    }
                }
            }
        }
    }

    /**
     * Launches the login activity of the package named by apkName when that package is installed
     * and differs from this app, passing this app's package as an extra. The empty and
     * same-package checks keep the app from relaunching itself.
     */
    private static boolean redirectToApp(Context mContext) {
        Logger.debug("Update redirect(), sApkName=" + apkName);
        Logger.debug("Update redirect(), Utils.getAppId()=" + Utils.getPackageName());
        if (apkName != null && !apkName.isEmpty()) {
            if (!Utils.getPackageName().equalsIgnoreCase(apkName) && Utils.isApplicationInstalled(apkName)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName(apkName, "torvito.activity.LoginActivity"));
                intent.putExtra("from_hydra", Utils.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                if (listener != null) {
                    listener.onUpdateDismissed();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the last path segment without its extension, e.g. dl/pkg.name.apk gives pkg.name. A
     * segment with no dot or starting with a dot gives null, and a null url gives null through the
     * caught exception.
     */
    private static String extractApkName(String url) {
        try {
            String[] splits = url.split("/");
            String lastEntry = splits[splits.length - 1];
            if (lastEntry.indexOf(".") > 0) {
                return lastEntry.substring(0, lastEntry.lastIndexOf("."));
            }
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * A cached upgrade APK is reported ready at once; otherwise a download starts unless one is
     * already running. Returns true only when a new task was started.
     */
    private static boolean prepareUpgrade(NoticeResponse resp) {
        DownloadTask downloadTask = null;
        if (resp != null) {
            File apkFile = getUpgradeApkFile(resp);
            if (apkFile.exists()) {
                computeFileMd5(apkFile.getAbsolutePath());
                if (listener != null) {
                    listener.onResult(true, true, false);
                }
            } else {
                if (!downloading) {
                    downloading = true;
                    downloadTask = new DownloadTask(resp, true);
                    // From Honeycomb, execute runs tasks one at a time on a shared serial
                    // executor, so the thread pool is named to keep the download from waiting
                    // behind other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        downloadTask.execute();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same flow as prepareUpgrade for the plain app_version APK, without a return value.
     */
    private static void downloadApk(NoticeResponse resp) {
        if (resp != null) {
            File apkFile = getApkFile(resp);
            if (apkFile.exists()) {
                computeFileMd5(apkFile.getAbsolutePath());
                if (listener != null) {
                    listener.onResult(true, false, false);
                }
            } else {
                if (!downloading) {
                    downloading = true;
                    DownloadTask downloadTask = new DownloadTask(resp, false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        downloadTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Builds the update dialog without showing it; promptUpdate shows it. The positive button
     * opens the URL directly when directOpen is set or when the upgrade link is a store link, and
     * otherwise installs the downloaded non-upgrade APK. No cancel button is added when hadCancel
     * is false.
     */
    private static void showUpdateDialog(final Context context, boolean hadCancel, final boolean directOpen, final NoticeResponse response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog))
                .setMessage(ResourcesUtil.getStringByName(String.format(ResourcesUtil.getString(R.string.new_version_available), response.version)))
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (directOpen) {
                            openUrl(context, response.update);
                        } else if (isStoreLink(response.upgrade)) {
                            openUrl(context, response.update);
                        } else {
                            installApk(context, response, false);
                        }
                    }
                });
        if (hadCancel) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        alertDialog = builder.create();
    }

    /**
     * Without migration, shows the update dialog unless one is already up, and forced upgrades get
     * no cancel button. With migration, shows the migrate dialog at most once per five days unless
     * forced. Otherwise it falls back to handleUpdate with migration turned off, so only the
     * version branch can run.
     */
    public static void promptUpdate(final Activity context, final NoticeResponse response, final boolean canMigrate, final boolean directOpen,
                                    final Listener uiListener) {
        if (!canMigrate) {
            if (alertDialog != null) {
                Log.d("Update", "alertDialog.isShowing():" + alertDialog.isShowing());
            }
            if (alertDialog == null || !alertDialog.isShowing()) {
                if (context != null) {
                    showUpdateDialog(context, response.force_upgrade ? false : true, directOpen, response);
                    alertDialog.show();
                }
            }
        } else {
            // Created lazily from the first context passed in and kept for later calls.
            if (preferences == null) {
                preferences = new SharedPreferencesUtil(context);
            }
            // The migrate prompt is shown at most once every five days unless migration is forced
            Calendar lastPromptTime = Utils.getCalendarFromSeconds(preferences.getInt("preft_prompt_update_timestamp", 0));
            // 432000 seconds, i.e. five days after the stored time.
            lastPromptTime.add(Calendar.SECOND, 60 * 60 * 24 * 5);
            Calendar now = Calendar.getInstance();
            boolean trigger = now.after(lastPromptTime);
            if (migrateDialog == null && (trigger || Boolean.TRUE.equals(response.force_migrate))) {
                Bundle args = new Bundle();
                args.putBoolean(MigrateDialog.dialogTypeKey, true);
                migrateDialog = MigrateDialog.newInstance(new MigrateDialog.MigrateListener() {

                    @Override
                    public void onDestroyed() {
                    }

                    @Override
                    public void onDismiss(boolean forceClosed) {
                        // Dismissing the first prompt refills the same dialog with the forced or
                        // optional text when a migrate flag is present.
                        if (uiListener != null && response.force_migrate != null) {
                            showMigrateDialog(context, response, response.force_migrate, uiListener);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (uiListener != null && response.force_migrate != null) {
                            showMigrateDialog(context, response, response.force_migrate, uiListener);
                        }
                    }

                    @Override
                    public void onUpgrade() {
                        // The reference is cleared before leaving so a later prompt can build a
                        // new dialog.
                        migrateDialog.dismiss();
                        migrateDialog = null;
                        if (listener != null) {
                            listener.onUpdateDismissed();
                        }
                        if (isStoreLink(response.migrate)) {
                            openUrl(context, response.migrate);
                        } else {
                            // canMigrate is true on this path, so the _upgrade APK is installed.
                            installApk(context, response, canMigrate);
                        }
                    }
                }, args);
                try {
                    FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
                    migrateDialog.show(manager, "migrate");
                    // The timestamp is stored only after show succeeds. A context that is not an
                    // AppCompatActivity lands in the catch, no dialog is shown and the five-day
                    // window does not start.
                    preferences.putInt("preft_prompt_update_timestamp", Utils.getNowSeconds());
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            } else {
                Update.handleUpdate(context, response, uiListener, false);
            }
        }
    }

    private static boolean isStoreLink(String link) {
        return link != null && !link.endsWith(".apk");
    }

    /**
     * Swaps the open migrate dialog's text and listener for the forced or optional wording;
     * nothing happens if the dialog is already gone. The forced text fills two placeholders with
     * the upper-case app name, and the optional text fills one.
     */
    private static void showMigrateDialog(final Context context, final NoticeResponse response, final boolean force, final Listener uiListener) {
        if (migrateDialog != null) {
            String content = "";

            if (force) {
                content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_force), Utils.getAppName().toUpperCase(), Utils.getAppName().toUpperCase());
            } else {
                content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_optional), Utils.getAppName().toUpperCase());
            }

            migrateDialog.setContent(force, content, new MigrateDialog.MigrateListener() {
                @Override
                public void onUpgrade() {
                    migrateDialog.dismiss();
                    migrateDialog = null;
                    if (listener != null) {
                        listener.onUpdateDismissed();
                    }
                    if (isStoreLink(response.migrate)) {
                        openUrl(context, response.migrate);
                    } else {
                        installApk(context, response, true);
                    }
                }

                @Override
                public void onCancel() {
                    // Cancel and dismiss only close the dialog; the reference is cleared in
                    // onDestroyed.
                    migrateDialog.dismiss();
                }

                @Override
                public void onDismiss(boolean inBackground) {
                    migrateDialog.dismiss();
                    if (inBackground) {
                        Utils.openFacebookPage(context);
                    }
                }

                @Override
                public void onDestroyed() {
                    // Releasing the reference lets promptUpdate create a new dialog. A forced
                    // migration also tells the listener the update flow has ended.
                    migrateDialog = null;
                    if (force && uiListener != null) {
                        uiListener.onUpdateDismissed();
                    }
                }
            });
        }
    }

    /**
     * Non-cancelable prompt whose only button asks the system to uninstall packageName through a
     * package: URI.
     */
    public static void showUninstallDialog(final Context context, final String packageName) {
        alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialog))
                .setCancelable(false)
                .setMessage(moo.locker.R.string.upgrade_uninstalled_message)
                .setPositiveButton(moo.locker.R.string.uninstall,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                                Intent deleteApp = new Intent(Intent.ACTION_DELETE);
                                Uri packageUri = Uri.parse("package:" + packageName);
                                deleteApp.setData(packageUri);
                                context.startActivity(deleteApp);
                            }
                        }).create();
        alertDialog.show();
    }

    /**
     * External storage counts only in the fully mounted state; read-only does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Names like app_version.apk. The temp twin differs only by the .tmp suffix, which lets
     * DownloadTask rename one to the other.
     */
    private static File getApkFile(NoticeResponse resp) {
        String fileName = String.format("%s_%s.apk", resp.app, resp.version);
        return new File(getUpdateDir(), fileName);
    }

    private static File getTempApkFile(NoticeResponse resp) {
        String fileName = String.format("%s_%s.tmp", resp.app, resp.version);
        return new File(getUpdateDir(), fileName);
    }

    private static File getUpdateDir() {
        return new File(getStorageRoot(), "update");
    }

    /**
     * Uses the static apkName, not a field of resp, so it must be called after handleUpdate has
     * set apkName for the same notice.
     */
    private static File getUpgradeApkFile(NoticeResponse resp) {
        String fileName = String.format("%s_%s_upgrade.apk", apkName, resp.version);
        return new File(getUpdateDir(), fileName);
    }

    private static File getUpgradeTempFile(NoticeResponse resp) {
        String fileName = String.format("%s_%s_upgrade.tmp", apkName, resp.version);
        return new File(getUpdateDir(), fileName);
    }

    /**
     * Returns the external files directory plus appDirectory when external storage is mounted, and
     * otherwise the data directory plus appDirectory.
     */
    private static String getStorageRoot() {
        String storageType = Environment.getDataDirectory().getAbsolutePath();
        String rootDir;

        boolean hasExternalStorage = isExternalStorageMounted();
        rootDir = hasExternalStorage ? "external" : "internal";
        if (rootDir.equals("external")) {
            // The app's own folder on external storage, which the FileProvider's update path covers.
            storageType = App.getInstance().getExternalFilesDir(null).getAbsolutePath();
        }
        return storageType + separator + appDirectory;
    }

    /**
     * Checks for the Play Store package; a NameNotFoundException means it is missing.
     */
    private static boolean isPlayStoreInstalled(Context context) {
        boolean result = false;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Starts the system installer for the upgrade or plain APK. From Android N a file URI given to
     * another app throws, so a FileProvider content URI with a read grant is used. Older versions
     * take a file URI with the APK MIME type. NEW_TASK is needed because the activity is started
     * from the application context.
     */
    public static void installApk(Context mContext, NoticeResponse resp, boolean isUpgrade) {
        File apkFile;
        Intent intent;
        if (isUpgrade) {
            apkFile = getUpgradeApkFile(resp);
        } else {
            apkFile = getApkFile(resp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", apkFile);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (mContext != null) {
            mContext.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Opens url in whatever app handles ACTION_VIEW, such as a store or browser. NEW_TASK lets a
     * non-activity context start it.
     */
    public static void openUrl(Context mContext, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        mContext.startActivity(intent);
    }

    /**
     * Drops the listener and the dialog reference without dismissing the dialog; downloading,
     * apkName and migrateDialog keep their values.
     */
    public static void reset() {
        listener = null;
        alertDialog = null;
    }

    /**
     * Reads the file in 1 KB chunks into an MD5 digest and returns it as upper-case hex. Each byte
     * is padded to two digits by adding 0x100 and dropping the leading 1, e.g. 0x0a becomes 10a,
     * then 0a. Any error is printed and the hex built so far is returned.
     */
    public static String computeFileMd5(String path) {
        String returnVal = "";
        try {
            InputStream input = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // The loop reads once more after the last chunk and stops on -1; the numRead > 0 check
            // skips that end marker.
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0)
                    md5Hash.update(buffer, 0, numRead);
            }
            input.close();
            byte[] md5Bytes = md5Hash.digest();
            for (int i = 0; i < md5Bytes.length; i++) {
                returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Logger.debug("returnVal:" + returnVal);
        return returnVal.toUpperCase();
    }
}
