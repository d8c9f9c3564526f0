/*
 * Decides from a NoticeResponse whether a newer build or a migration target should be offered,
 * then reports a Play Store update, launches an already installed target app, or downloads the APK
 * into a per-app update folder on an AsyncTask. checkUpdate must run first: it stores the
 * callback, the app name used in the storage path, and the static apkName that upgrade file names
 * depend on. After onUpdateResult the host calls showUpdateDialog, whose confirm step hands an
 * InstallAction to the callback. All state is static, so one download and one dialog of each kind
 * exist until reset.
 */
package moo.locker.common;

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
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Calendar;

import moo.locker.R;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.core.ApiClient;
import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.dialog.MigrateDialog;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

import okhttp3.Call;
import okhttp3.Response;

public class UpdateManager {
    /**
     * Supplied by the host. runInstall and runCleanup receive deferred actions so the host chooses
     * when they run. onUpdateResult reports whether an APK or link is ready; isUpgrade marks the
     * migration path and usePlayStore the store path. onProgress reports byte counts during a
     * download, and onRedirect tells the host another app was launched.
     */
    public interface UpdateCallback {
        void runInstall(InstallAction action);
        void runCleanup(CleanupAction action);
        void onUpdateResult(boolean status, boolean isUpgrade, boolean usePlayStore);
        void onProgress(int downloaded, int total, boolean isUpgrade);
        void onRedirect();
    }

    public interface InstallAction {
        void perform();
    }

    public interface CleanupAction {
        void execute();
    }

    /**
     * Held statically so a second showUpdateDialog call while one is open does not stack another
     * dialog. Both are nulled by reset, and the migration dialog is also nulled by its own upgrade
     * and destroy callbacks.
     */
    private static AlertDialog updateDialog;
    private static MigrateDialog migrateDialog;

    /**
     * Set before a download task starts and cleared at the end of doInBackground, so a repeated
     * check during a download neither starts a second task nor reports a result.
     */
    private static boolean downloadInProgress = false;
    private static UpdateCallback updateCallback = null;

    private static PrefsStore preferenceStore;
    public static String appName = "MooCash";
    /**
     * Derived from the last segment of the migrate or upgrade URL. It names the target package for
     * redirectToApp and is part of the upgrade file names, so it must still hold the same value
     * when installApk rebuilds the path.
     */
    private static String apkName = "";

    /**
     * Minimum gap between optional migration prompts: 5 * 24 * 3600 = 432000 seconds in release
     * builds, 60 seconds in debug builds.
     */
    private final static int checkIntervalSeconds = AppCore.DEBUG ? 60 : (5 * 24 * 3600);

    private final static String fileSeparator = File.separator;
    /**
     * Streams the update URL into a .tmp file and renames it to the .apk name once the byte count
     * matches Content-Length. Progress and the final status reach the static callback on the main
     * thread.
     */
    private static class UpdateDownloader extends AsyncTask<Void, Long, Boolean> {
        private NoticeResponse updateInfo;
        private boolean upgradeMode;
        private int lastPercent = 0;
        private long totalBytes;
        /**
         * Byte count at the last throttle point, kept per task so progress checks compare against
         * bytes written since then.
         */
        private long lastReported = 0l;

        public UpdateDownloader(NoticeResponse noticeInfo, boolean upgradeMode) {
            this.updateInfo = noticeInfo;
            this.upgradeMode = upgradeMode;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = true;

            InputStream in = null;
            FileOutputStream fos = null;
            String fileUrl = updateInfo.update;

            Call call = ApiClient.getInstance()
                    .url(fileUrl)
                    .newCall();

            File file = null;

            try {
                File dir = getUpdateDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The temp file and the final file must come from the same naming scheme, or the
                // rename target would not match what prepareUpgrade or prepareUpdate later look
                // for.
                if (upgradeMode) {
                    file = getUpgradeTempFile(updateInfo);
                } else {
                    file = getUpdateTempFile(updateInfo);
                }

                // A leftover temp file from an earlier interrupted run is discarded before the new
                // stream opens.
                if (file.exists()) {
                    file.delete();
                }

                fos = new FileOutputStream(file);

                // The request runs synchronously because doInBackground already runs off the main
                // thread. Any status other than 200 reports failure.
                Response response = call.execute();
                if (response.code() == 200) {
                    in = response.body().byteStream();

                    byte[] buffer = new byte[4096];
                    long total = 0;
                    int count;
                    totalBytes = response.body().contentLength();

                    while ((count = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                        total += count;

                        // Progress is throttled twice: at most once per 10000 new bytes, and only
                        // when the rounded percentage rises. For example, at 20480 of 102400 bytes
                        // the percent is 20, so nothing more is published until it reaches at
                        // least 21.
                        if (total - lastReported > 10000) {
                            lastReported = total;
                            int percent = (int)Math.round((float)total/totalBytes*100.0);

                            if (percent > lastPercent) {
                                lastPercent = percent;
                                publishProgress(total, totalBytes);
                            }
                        }
                    }

                    fos.flush();
                    // The download counts as complete only if the bytes read equal Content-Length.
                    // An unknown length, reported as -1, never matches, so such a response is
                    // treated as failed and its temp file is deleted.
                    status = (total == totalBytes);

                    if (status) {
                        File dest;
                        if (upgradeMode) {
                            dest = getUpgradeApkFile(updateInfo);
                        } else {
                            dest = getUpdateApkFile(updateInfo);
                        }
                        // Success is checked again on the renamed file, so a rename that did not
                        // take place yields false even though every byte arrived.
                        file.renameTo(dest);
                        status = (dest.exists() && dest.length() == totalBytes);
                    } else {
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                } else {
                    status = false;
                }
            } catch (IOException e) {
                // An I/O failure mid-stream discards the partial temp file and reports failure.
                status = false;
                if (file != null && file.exists()) {
                    file.delete();
                }
            } finally {
                try {
                    if (in != null) in.close();
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }

            // Cleared on the background thread before onPostExecute runs, which lets the next
            // checkUpdate start a new download.
            downloadInProgress = false;
            return status;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);

            // The Long values published by doInBackground are narrowed to int for the callback.
            int current = progress[0].intValue();
            int total = progress[1].intValue();

            if (updateCallback != null) {
                updateCallback.onProgress(current, total, upgradeMode);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (updateCallback != null) {
                // usePlayStore is always false here, because this path only follows a direct APK
                // download.
                updateCallback.onUpdateResult(result, upgradeMode, false);
            }
        }
    }

    public static void checkUpdate(Context context, NoticeResponse noticeInfo, UpdateCallback callback) {
        appName = AppUtils.getAppName(context);
        updateCallback = callback;

        // force_migrate is only tested for presence here, so both true and false take the
        // migration path. Its value later decides between the forced and the optional dialog.
        if (noticeInfo.force_migrate != null && noticeInfo.migrate != null) {
            // firstly, check the migrate field
            apkName = extractApkName(noticeInfo.migrate);
            // update is overwritten with the migrate URL, so the downloader and openUrl use it
            // without knowing which field it came from.
            noticeInfo.update = noticeInfo.migrate;

            // A migrate link that is not a direct APK is reported as ready at once, with isUpgrade
            // true, so the host can show the dialog whose action opens the link instead of
            // downloading.
            if (isNonApkLink(noticeInfo)) {
                callback.onUpdateResult(true, true, false);
            } else if (!redirectToApp(context) && noticeInfo.update != null) {
                prepareUpgrade(noticeInfo);
            }
        } else if (NoticeBackend.isNewerVersion(AppUtils.getAppVersion(), noticeInfo.version)) {
            if (noticeInfo.in_store
                    && noticeInfo.update != null
                    && noticeInfo.update.startsWith("market://")
                    && isPlayStoreInstalled(context)) {
                // if the update info is in market store, and the user has installed Google play store
                callback.onUpdateResult(true, false, true);

            } else if (!noticeInfo.in_store && noticeInfo.upgrade != null) {
                noticeInfo.update = noticeInfo.upgrade;

                if (isNonApkLink(noticeInfo)) {
                    callback.onUpdateResult(true, false, false);
                } else {
                    // if the update info is not in market store, download update
                    apkName = extractApkName(noticeInfo.upgrade);

                    if (!redirectToApp(context) && noticeInfo.update != null && apkName != null) {
                        prepareUpdate(noticeInfo);
                    }
                }
            }
        }
    }

    /**
     * Decides by suffix whether the link points at an APK: release builds require ".apk", debug
     * builds ".apk?dl=1". The migrate field wins when present, so upgrade is checked only when
     * migrate is null. With both fields null the result is false.
     */
    public static boolean isNonApkLink(NoticeResponse noticeInfo) {
        boolean isNonApkLink = false;

        if (noticeInfo.migrate != null) {
            if ((!AppCore.DEBUG && !noticeInfo.migrate.endsWith(".apk"))
                    || (AppCore.DEBUG && !noticeInfo.migrate.endsWith(".apk?dl=1"))) {
                isNonApkLink = true;
            }
        } else if (noticeInfo.upgrade != null) {
            if ((!AppCore.DEBUG && !noticeInfo.upgrade.endsWith(".apk"))
                    || (AppCore.DEBUG && !noticeInfo.upgrade.endsWith(".apk?dl=1"))) {
                isNonApkLink = true;
            }
        }

        return isNonApkLink;
    }

    /**
     * Returns true only when the target package differs from this app, is installed, has been
     * launched, and the callback was told through onRedirect. With no callback registered the
     * activity still starts but false is returned, so the caller goes on to the download path.
     */
    private static boolean redirectToApp(Context context) {
        Logger.debug("Update redirect(), sApkName=" + apkName);
        Logger.debug("Update redirect(), Utils.getAppId()=" + AppUtils.getPackageName(context));

        if (apkName == null || apkName.isEmpty() || AppUtils.getPackageName(context).equalsIgnoreCase(apkName)) {
            return false;
        }

        if (!AppUtils.isPackageInstalled(apkName)) {
            return false;
        } else {
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The target is started through a fixed component name rather than its launcher entry,
            // and the extra passes this app's package name to it.
            ComponentName componentName = new ComponentName(apkName, "torvito.activity.LoginActivity");
            launchIntent.setComponent(componentName);
            launchIntent.putExtra("from_hydra", AppUtils.getPackageName(context));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            if (updateCallback != null) {
                updateCallback.onRedirect();
                return true;
            }
            return false;
        }
    }

    /**
     * Drops the path and everything from the last dot onward from the URL's final segment. For
     * example ".../a.b.c.apk" gives "a.b.c", and ".../a.b.c.apk?dl=1" also gives "a.b.c". A null
     * URL (caught NullPointerException), a name with no dot, or a name starting with a dot returns
     * null.
     */
    private static String extractApkName(String url) {
        try {
            String[] seg = url.split("/");
            String filename = seg[seg.length - 1];
            int extensionIndex = filename.indexOf(".");
            if (extensionIndex > 0) {
                return filename.substring(0, filename.lastIndexOf("."));
            }
        } catch (NullPointerException ex) {
        }
        return null;
    }

    /**
     * Reports an already downloaded upgrade APK at once, after logging its MD5 through computeMd5.
     * Otherwise it starts one upgrade-mode download unless one is already running. Returns true
     * only when a download was started.
     */
    private static boolean prepareUpgrade(NoticeResponse noticeInfo) {
        if (noticeInfo != null) {
            File apkFile = getUpgradeApkFile(noticeInfo);
            if (apkFile.exists()) {
                computeMd5(apkFile.getAbsolutePath());
                if (updateCallback != null) {
                    updateCallback.onUpdateResult(true, true, false);
                }
            } else {
                if (!downloadInProgress) {
                    downloadInProgress = true;
                    UpdateDownloader downloader = new UpdateDownloader(noticeInfo, true);
                    // From API 11, AsyncTask.execute runs tasks one at a time on a shared serial
                    // executor. The thread pool is used so the download does not wait behind other
                    // tasks.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        downloader.execute();
                    }

                    return true;

                }
            }
        }

        return false;
    }

    /**
     * Same cache-or-download logic as prepareUpgrade, applied to the regular update file names,
     * and without a return value.
     */
    private static void prepareUpdate(NoticeResponse noticeInfo) {
        if (noticeInfo != null) {
            File apkFile = getUpdateApkFile(noticeInfo);
            if (apkFile.exists()) {
                computeMd5(apkFile.getAbsolutePath());
                if (updateCallback != null) {
                    updateCallback.onUpdateResult(true, false, false);
                }
            } else {
                if (!downloadInProgress) {
                    downloadInProgress = true;
                    UpdateDownloader downloader = new UpdateDownloader(noticeInfo, false);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        downloader.execute();
                    }

                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Regular update files are named from the response's app and version fields. For example, app
     * "x" with version "1.2" gives "x_1.2.apk" in the update folder, and the temp name differs
     * only in its extension.
     */
    private static File getUpdateApkFile(NoticeResponse noticeResponse) {
        String fileName = String.format("%s_%s.apk", noticeResponse.app, noticeResponse.version);

        return new File(getUpdateDir(), fileName);
    }

    private static File getUpdateTempFile(NoticeResponse noticeResponse) {
        String fileName = String.format("%s_%s.tmp", noticeResponse.app, noticeResponse.version);

        return new File(getUpdateDir(), fileName);
    }

    private static File getUpdateDir() {
        return new File(getStorageDir(), "update");
    }

    /**
     * Upgrade files use the static apkName instead of the response's app field. For example,
     * apkName "a.b.c" with version "3" gives "a.b.c_3_upgrade.apk".
     */
    private static File getUpgradeApkFile(NoticeResponse noticeResponse) {
        String fileName = String.format("%s_%s_upgrade.apk", apkName, noticeResponse.version);

        return new File(getUpdateDir(), fileName);
    }

    private static File getUpgradeTempFile(NoticeResponse noticeResponse) {
        String fileName = String.format("%s_%s_upgrade.tmp", apkName, noticeResponse.version);

        return new File(getUpdateDir(), fileName);
    }

    /**
     * Uses the app's external files folder when external storage is mounted, otherwise the device
     * data directory, and appends appName. The path differs if appName or the mount state changes
     * between download and install.
     */
    private static String getStorageDir() {
        final String internalDir = Environment.getDataDirectory().getAbsolutePath();
        // The app's own folder on external storage, which the FileProvider's update path covers.
        final File externalDir = AppCore.getContext().getExternalFilesDir(null);
        String baseDir;
        boolean external = isExternalStorageMounted();
        String preferredLocation = external ? "external" : "internal";
        if (preferredLocation.equals("external")) {
            baseDir = externalDir.getAbsolutePath();
        } else {
            baseDir = internalDir;
        }

        return baseDir + fileSeparator + appName;
    }

    /**
     * Detects the store app by asking PackageManager for the package com.android.vending. A
     * NameNotFoundException means it is absent.
     */
    private static boolean isPlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows either the migration dialog (isUpgrade) or a plain update alert. The migration dialog
     * appears only if none is open and either checkIntervalSeconds have passed since the stored
     * prompt time or force_migrate is true. The alert appears only if none is showing, and it has
     * no cancel button when force_upgrade is set.
     */
    public static void showUpdateDialog(final Activity activity, NoticeResponse noticeInfo, final boolean isUpgrade, final boolean forceOpen, final UpdateCallback callback) {
        final NoticeResponse response = noticeInfo;

        if (isUpgrade) {
            if (preferenceStore == null) {
                preferenceStore = new PrefsStore(activity);
            }

            // The timestamp is stored in seconds. With a stored value of 1000000 and the release
            // interval of 432000, the next optional prompt is allowed after 1432000. A missing
            // value of 0 makes the first prompt eligible.
            int storedTimestamp = preferenceStore.getInt("preft_prompt_update_timestamp", 0);
            Calendar c1 = AppUtils.getCalendarFromSeconds(storedTimestamp);
            c1.add(Calendar.SECOND, checkIntervalSeconds);

            Calendar c2 = Calendar.getInstance();

            if (migrateDialog == null && (c2.after(c1) || response.force_migrate)) {
                // In this first dialog, cancel and dismiss do not close it. They replace its
                // content with the forced or optional variant, whose listeners then decide how it
                // closes.
                migrateDialog = MigrateDialog.newInstance(new MigrateDialog.MigrateListener() {
                    @Override
                    public void onUpgrade() {
                        migrateDialog.dismiss();
                        migrateDialog = null;

                        if (updateCallback != null) {
                            resumeUpdate(activity, false, isUpgrade, response);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Swapping the content needs both a callback and a known force_migrate
                        // value. Otherwise a cancel does nothing here.
                        if (callback != null && response.force_migrate != null) {
                            if (response.force_migrate) {
                                showForceMigrate(activity, callback, response);
                            } else {
                                showOptionalMigrate(activity, response);
                            }
                        }
                    }

                    @Override
                    public void onDestroyed() {
                        migrateDialog = null;
                    }

                    @Override
                    public void onDismiss(boolean contactUs) {
                        if (callback != null && response.force_migrate != null) {
                            if (response.force_migrate) {
                                showForceMigrate(activity, callback, response);
                            } else {
                                showOptionalMigrate(activity, response);
                            }
                        }
                    }
                }, new Bundle());

                try {
                    FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                    migrateDialog.show(fm, "migrate");
                    // The prompt time is saved only after show succeeds. An activity that is not a
                    // FragmentActivity fails the cast, so nothing is shown and the throttle does
                    // not advance.
                    preferenceStore.putInt3("preft_prompt_update_timestamp", AppUtils.getNowSeconds());
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        } else {
            String message = String.format(AppResources.getString(R.string.new_version_available), response.version);
            int action = R.string.update;

            if (updateDialog != null) {
                Log.d("Update", "alertDialog.isShowing():" + updateDialog.isShowing());
            }
            // alert dialog in activity
            if (updateDialog == null || !updateDialog.isShowing()) {

                if (activity == null) {
                    return;
                }
                // A forced update gets only the confirm button and cannot be cancelled, so the
                // user can close it only by starting the install action.
                if (response.force_upgrade) {
                    updateDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog))
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(action, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (updateCallback != null) {
                                        resumeUpdate(activity, forceOpen, isUpgrade, response);
                                    }
                                }
                            }).create();
                } else {
                    updateDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog))
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(action, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Logger.debug("sListener:" + (updateCallback != null));
                                    if (updateCallback != null) {
                                        resumeUpdate(activity, forceOpen, isUpgrade, response);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).create();
                }
                // The window type comes from AppUtils.getOverlayWindowType and is set before show,
                // because a window's type has to be fixed before the window is added.
                Window window = updateDialog.getWindow();
                if (window != null) {
                    int flagWindowType = AppUtils.getOverlayWindowType();
                    window.setType(flagWindowType);
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                }
                updateDialog.show();
            }
        }
    }

    /**
     * Wraps the final step in an InstallAction and hands it to the host through runInstall, so the
     * host decides when perform runs. perform opens the link when forceOpen is set or the link is
     * not an APK, and otherwise installs the cached file. updateCallback must be non-null, and
     * every caller checks it first.
     */
    private static void resumeUpdate(final Context context, final boolean forceOpen, final boolean isUpgrade, final NoticeResponse response) {
        InstallAction action = new InstallAction() {
            @Override
            public void perform() {
                if (forceOpen || isNonApkLink(response)) {
                    openUrl(context, response.update);
                } else {
                    installApk(context, response, isUpgrade);
                }
            }
        };

        updateCallback.runInstall(action);
    }

    /**
     * Like resumeUpdate, this routes the contact action through the host's runCleanup instead of
     * running it directly.
     */
    private static void openContactPage(final Context context) {
        CleanupAction action = new CleanupAction() {
            @Override
            public void execute() {
                AppUtils.openFacebook(context);
            }
        };

        updateCallback.runCleanup(action);
    }

    /**
     * Reuses the open migration dialog with the optional wording. Here cancel and dismiss just
     * close it, and a dismiss with contactUs also opens the contact page. Does nothing if no
     * migration dialog is open.
     */
    private static void showOptionalMigrate(final Context context, final NoticeResponse noticeResponse) {
        if (migrateDialog != null) {
            String content = String.format(
                    AppResources.getString(R.string.migrate_dialog_content_optional),
                    AppUtils.getAppName(context));

            migrateDialog.setContent(false, content, new MigrateDialog.MigrateListener() {
                @Override
                public void onUpgrade() {
                    migrateDialog.dismiss();
                    migrateDialog = null;

                    if (updateCallback != null) {
                        resumeUpdate(context, false, true, noticeResponse);
                    }
                }

                @Override
                public void onCancel() {
                    migrateDialog.dismiss();
                }

                @Override
                public void onDestroyed() {
                    migrateDialog = null;
                }

                @Override
                public void onDismiss(boolean contactUs) {
                    migrateDialog.dismiss();

                    if (contactUs) {
                        openContactPage(context);
                    }
                }
            });
        }
    }

    /**
     * Forced variant of the migration content, with the upper-cased app name filling both
     * placeholders. Unlike the optional variant, destroying this dialog tells the caller's
     * callback to redirect.
     */
    private static void showForceMigrate(final Context context, final UpdateCallback callback, final NoticeResponse noticeResponse) {
        if (migrateDialog != null) {
            String content = String.format(
                    AppResources.getString(R.string.migrate_dialog_content_force),
                    AppUtils.getAppName(context).toUpperCase(),
                    AppUtils.getAppName(context).toUpperCase());

            migrateDialog.setContent(true, content, new MigrateDialog.MigrateListener() {
                @Override
                public void onUpgrade() {
                    migrateDialog.dismiss();
                    migrateDialog = null;

                    if (updateCallback != null) {
                        resumeUpdate(context, false, true, noticeResponse);
                    }
                }

                @Override
                public void onCancel() {
                    migrateDialog.dismiss();
                }

                @Override
                public void onDestroyed() {
                    migrateDialog = null;
                    if (callback != null) {
                        callback.onRedirect();
                    }
                }

                @Override
                public void onDismiss(boolean contactUs) {
                    migrateDialog.dismiss();

                    if (contactUs) {
                        openContactPage(context);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the same path the downloader wrote. isUpgrade must therefore match the download
     * mode, and for upgrades apkName must be unchanged.
     */
    public static void installApk(Context context, NoticeResponse noticeResponse, boolean isUpgrade) {
        // install the apk
        File file;
        if (isUpgrade) {
            file = getUpgradeApkFile(noticeResponse);
        } else {
            file = getUpdateApkFile(noticeResponse);
        }


        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, AppUtils.getPackageName(context) + ".provider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The install screen is started from the application context, which is why
        // FLAG_ACTIVITY_NEW_TASK is set on both intent variants.
        if (context != null) {
            context.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Opens the URL with ACTION_VIEW in whichever app handles it. NEW_TASK allows the context to
     * be a non-activity one.
     */
    public static void openUrl(Context context, String url) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * Drops the static callback and dialog references so later checks and dialogs start fresh.
     * downloadInProgress, apkName and appName are kept.
     */
    public static void reset() {
        updateCallback = null;
        updateDialog = null;
        migrateDialog = null;
    }

    /**
     * Reads the file in 1024-byte chunks into an MD5 digest and returns it as upper-case hex, or
     * an empty string on any error. Each byte becomes two digits by adding 0x100 and dropping the
     * first character: 0x0A becomes "10a" and then "0a", keeping the leading zero.
     */
    public static String computeMd5(String filePath) {
        String returnVal = "";
        try {
            InputStream input = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0) {
                    md5Hash.update(buffer, 0, numRead);
                }
            }
            input.close();

            byte[] md5Bytes = md5Hash.digest();
            for (int i = 0; i < md5Bytes.length; i++) {
                returnVal += Integer.toString(
                        (md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Logger.debug("returnVal:" + returnVal);
        return returnVal.toUpperCase();
    }
}
