/*
 * Hosts a JavaScript-enabled WebView page for subclasses. On the first refresh a background task
 * makes sure notice data is cached, then baseUrl is loaded with App-Key and App-Hash headers, and
 * later refreshes only reload. The CustomWebViewClient constructor binds the views, task key and
 * base URL, so it has to run before onResume and before the first refresh, which both use those
 * fields. The page calls back through CustomJavascriptInterface to open screens, dialogs and
 * pickers, and evaluateScript results come back as alerts that CustomWebChromeClient matches
 * against pendingCallbacks. Picker results arrive in onActivityResult, which routes them by
 * request code to the gallery callback or the WebView upload callbacks.
 */
package torvito.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import torvito.activity.LuckyDrawActivity;
import torvito.activity.VideoWebViewActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Update;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.DialogTemplate;
import torvito.dialog.MooDialog;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;
import com.onesignal.OneSignal;

import io.intercom.android.sdk.Intercom;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own swipe, retry-click, background-task and dialog listener, so this instance is
 * what gets handed to the worker, the dialogs and the swipe layout.
 */
public abstract class ExtendWebViewFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        BackgroundWorker.Callbacks, DialogTemplate.Listener, MooDialog.Listener {
    /**
     * The same key is read from the fragment arguments in onCreate and written into Intents by
     * handleLink, so a message travels to a launched screen under one name.
     */
    final String snackBarKey = "snack_bar_message";
    private SwipeRefreshLayout swipeRefresh;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private String taskKey;
    public String baseUrl;
    private WebView webView;
    private BackgroundWorker worker;
    /**
     * False until the first successful task loads baseUrl. While it is false, refreshPage reruns
     * the background task instead of reloading. Retry and onReceivedError set it back to false.
     */
    private boolean loaded;
    private String snackBarMessage;
    private SharedPreferencesUtil prefs;
    /**
     * The camera target as a "file:" URI string. onActivityResult reports it when the chooser
     * returns with no intent or no data string.
     */
    private String cameraPhotoPath;
    /**
     * The Uri[] callback of the current chooser request. It must receive exactly one
     * onReceiveValue, even a null one, before it is replaced or cleared; otherwise the page's file
     * input keeps waiting.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Name of the page's JavaScript function that onActivityResult calls with the encoded image
     * and its size.
     */
    private String galleryCallbackName;
    /**
     * Single-Uri callback used by the openFileChooser path. It is answered in the KitKat-and-older
     * branch of onActivityResult.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Camera output URI for the openFileChooser path. It is returned when the camera result
     * carries no intent.
     */
    private Uri cameraUri;
    /**
     * Because incrementAndGet is used, evaluateScript ids start at 1 and never repeat within this
     * fragment.
     */
    private AtomicInteger callbackIdCounter = new AtomicInteger(0);
    /**
     * Callbacks waiting for evaluateScript results, keyed by id. An entry is removed when its
     * alert arrives; an entry whose alert never comes stays in the map.
     */
    public SparseArray<EvalCallback> pendingCallbacks = new SparseArray<>();
    /**
     * Sent with baseUrl and with same-host links in shouldOverrideUrlLoading. It is rebuilt each
     * time the first load succeeds.
     */
    public Map<String, String> headers = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The message is removed from the arguments after it is read, so recreating the fragment
        // from the same arguments does not show it again.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(snackBarKey)) {
            snackBarMessage = args.getString(snackBarKey);
            args.remove(snackBarKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the fragment state, so webView must already be bound when
        // this runs.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the history written by onSaveInstanceState into the same WebView.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The worker must exist before refreshPage, because refreshPage may call
        // startBackgroundTask, which executes on it.
        worker = new BackgroundWorker(getActivity());
        refreshPage();
    }

    /**
     * Gives whole KiB, because the long is divided before it is widened to double: 2500 bytes
     * gives 2500/1024 = 2, returned as 2.0. File.length reports 0 for a missing path, so the
     * result is then 0.
     */
    private double fileSizeKb(String fileImagePath) {
        File file = new File(fileImagePath);
        long length = file.length();
        length = length / 1024;
        return length;
    }

    /**
     * Re-encodes the decoded image as JPEG at quality 70, so the Base64 text is of the
     * recompressed bytes rather than of the original file.
     */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] byteArrayImage = baos.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * Receives the text the evaluated script produced, from inside onJsAlert.
     */
    public interface EvalCallback {
        void onResult(String result);
    }

    /**
     * Serves file inputs for both the Uri[] and the single-Uri callback styles, and takes over
     * alerts so evaluateScript results can be delivered.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // Closes any earlier request with null before storing the new callback, so that
            // earlier request is not left waiting.
            if (ExtendWebViewFragment.this.filePathCallback != null) {
                ExtendWebViewFragment.this.filePathCallback.onReceiveValue(null);
            }
            ExtendWebViewFragment.this.filePathCallback = filePathCallback;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only if some activity handles image capture. If creating the
            // image path throws, takePictureIntent becomes null and the chooser lists only content
            // pickers.
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The "file:" prefix makes Uri.parse in onActivityResult produce a file URI
                    // for this path.
                    cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Request code 1 sends the result to the chooser branches of onActivityResult.
            // Returning true tells the WebView that filePathCallback will be answered.
            startActivityForResult(chooserIntent, 1);

            return true;
        }

        /**
         * Every openFileChooser overload ends in the two-argument form. acceptType and capture are
         * never read, so the chooser always asks for images.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType,
                                    String capture) {

            openFileChooser(uploadMsg, acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

            // Kept until the KitKat-and-older branch of onActivityResult answers it and clears it.
            uploadCallback = uploadMsg;

            // Create the storage directory if it does not exist
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // Create camera captured image file path and name
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");

            // Saved so onActivityResult can report the camera file when the capture returns no
            // intent.
            cameraUri = Uri.fromFile(file);

            // Camera capture image intent
            final Intent captureIntent = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // Create file chooser intent
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

            // Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                    , new Parcelable[]{captureIntent});

            // On select image call onActivityResult method of activity
            startActivityForResult(chooserIntent, 1);

        }

        /**
         * Every alert is confirmed and handled here, so the page never shows an alert dialog, its
         * own alerts included. A message such as "7|a|b" gives id 7 and value "a|b". A message
         * whose first part is not a number, or whose id has no pending callback, is dropped.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            Logger.debug("message:" + message);

            String[] splited = message.split("\\|");
            int callbackId;
            try {
                callbackId = Integer.parseInt(splited[0]);
            } catch (NumberFormatException e) {
                // The page's own alert, not an answer to evaluateScript.
                return true;
            }
            // The entry is removed before the callback runs, so a second alert with the same id
            // does nothing.
            EvalCallback callback = pendingCallbacks.get(callbackId);
            if (callback != null) {
                pendingCallbacks.remove(callbackId);
                // The value is rejoined with "|" because split also cut pipes that belong to the
                // value. split drops trailing empty parts, so "7|a|" yields "a" and "7|" yields
                // "".
                StringBuilder builder = new StringBuilder();
                for (int i = 1; i < splited.length; i++) {
                    if (i > 1) builder.append("|");
                    builder.append(splited[i]);
                }
                callback.onResult(builder.toString());
            }
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the openGallery picker. A cancelled gallery result or one without data
        // falls through to the version branches; on Lollipop and later it reaches super there
        // because the code is not 1.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            Uri tempUri = data.getData();
            String path = tempUri.getPath();
            String[] separated = path.split("/");
            // Only the last path segment is kept, and it is used for logging alone.
            String fileName = separated[separated.length - 1];
            // The spinner stays on until the page calls onUploadComplete or some other path turns
            // it off.
            if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
            Logger.debug("3");
            // A content URI's path names no file, so its size comes from the provider.
            Cursor cursor = getContext().getContentResolver().query(tempUri, new String[]{OpenableColumns.SIZE}, null, null, null);
            // The provider's SIZE is divided as a long, so 300000 bytes gives 292. When the cursor
            // is null or empty, the size is read from the URI path on disk instead.
            double fileSize_kb = cursor != null && cursor.moveToFirst() ? cursor.getLong(0) / 1024 : fileSizeKb(path);
            if (cursor != null) cursor.close();
            Logger.debug("image sizwe:" + fileSize_kb);
            InputStream ims = null;
            try {
                ims = getContext().getContentResolver().openInputStream(tempUri);
                Bitmap bitmap = BitmapFactory.decodeStream(ims);
                Logger.debug("mKitKatUploadFileCallback:" + fileName);
                Logger.debug("tempUri:" + path);
                String encodedImage = encodeBitmap(bitmap);
                Logger.debug("encodedImage:");
                // Calls the page function with the Base64 text and the size as a double, for
                // example a size of 292 appears as 292.0.
                webView.loadUrl("javascript:" + galleryCallbackName
                        + "(\"" + encodedImage + "\"," + fileSize_kb + ")");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            if (requestCode == 1 && filePathCallback != null) {
                // A cancelled result leaves results null, and that null is still delivered so the
                // request is closed.
                if (resultCode == Activity.RESULT_OK) {
                    Logger.debug("data == null:" + (data == null));
                    // A camera that writes to EXTRA_OUTPUT may return no intent, so the prepared
                    // camera file is reported instead.
                    if (data == null) {
                        //Capture Photo if no image available
                        Logger.debug("mCameraPhotoPath:" + cameraPhotoPath);
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    } else {
                        Logger.debug("Document:" + data.getDataString());
                        String dataString = data.getDataString();
                        // An intent without a data string is likewise treated as a camera capture.
                        if (dataString == null) {
                            dataString = cameraPhotoPath;
                        }
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Answered once and then cleared, so onShowFileChooser does not close it a second
                // time.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            //Handle All Old lower Version Up to KitKat
            if (requestCode == 1 && uploadCallback != null) {
                if (requestCode == 1 && uploadCallback != null) {

                    Uri result = null;

                    try {
                        // Cancelled results give null. A successful result with no intent gives
                        // cameraUri, otherwise the picked data URI.
                        if (resultCode != Activity.RESULT_OK) {
                            result = null;
                        } else {
                            // retrieve from the private variable if the intent is null
                            result = data == null ? cameraUri : data.getData();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(),
                                "activity :" + e,
                                Toast.LENGTH_LONG).show();
                        result = null;
                    }

                    // Answered once and cleared, so the next openFileChooser starts clean.
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;


                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The swipe and retry listeners are attached only while the fragment is resumed and
        // detached again in onPause, so neither gesture acts while it is paused.
        swipeRefresh.setOnRefreshListener(this);
        retryButton.setOnClickListener(this);
        // The message from the arguments is shown once and then dropped.
        if (snackBarMessage != null) {
            Utils.showActivitySnackbar(snackBarMessage, getActivity());
            snackBarMessage = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        swipeRefresh.setOnRefreshListener(null);
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is released through Utils when the fragment is destroyed.
        Utils.destroyWebView(webView);
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onCallback(final String script) {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + script);
                }
            });
        }
    }

    @Override
    public void onConfirmed(String dialogName) {
        // Only confirmations of the "dialog_gem" dialog act here, by opening a fixed rewards URL.
        if (dialogName.equalsIgnoreCase("dialog_gem")) {
            Update.openUrl(getContext(), "http://rewards.example/joy");
        }
    }

    @Override
    public Result onTask(String taskName, Bundle params) {
        // Fetches the notice only when nothing is cached yet and passes a failed fetch back
        // unchanged. Success is an empty Result. Tasks under any other key get null.
        if (taskName.equals(taskKey)) {
            if (NoticeBackend.getCachedUpdate() == null) {
                Result noticeResult = new NoticeBackend().fetchUpdate();
                if (!noticeResult.isSuccess()) {
                    return noticeResult;
                }
            }
            return new Result(null);
        }
        return null;
    }

    @Override
    public void onTaskResult(String taskName, Result result) {
        if (taskName.equals(taskKey)) {
            if (result.isSuccess()) {
                // The page is loaded only on the first success. After that loaded stays true until
                // retry or a load error clears it.
                if (!loaded) {
                    loaded = true;
                    headers = new HashMap<>();
                    NoticeResponse response = NoticeBackend.getCachedUpdate();
                    if (response != null && response.app_key != null) {
                        headers.put("App-Key", response.app_key);
                    }
                    // App-Hash is derived from the current time at the moment of loading, so every
                    // first load sends a fresh value.
                    headers.put("App-Hash", Utils.encryptCurrentTime());
                    webView.loadUrl(baseUrl, headers);
                }
            } else {
                Logger.debug("onBackgroundTaskCompleted:error");
                // On failure the spinner stops and the error view replaces the page until retry.
                swipeRefresh.setRefreshing(false);
                webView.setVisibility(View.GONE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                // Clearing loaded makes refreshPage rerun the task and do a full load with new
                // headers instead of a reload.
                loaded = false;
                refreshPage();
                break;
        }
    }

    /**
     * Wraps the script so its value comes back as an alert "id|value", which onJsAlert parses. For
     * example id 3 with script document.title runs alert('3|' + document.title), and the text
     * "3|Home" passes "Home" to the callback. The script must be a JavaScript expression.
     */
    public void evaluateScript(String script, EvalCallback callback) {
        int callbackId = callbackIdCounter.incrementAndGet();
        pendingCallbacks.put(callbackId, callback);
        webView.loadUrl("javascript:alert((function(){return '" + callbackId + "|' + " + script + "})())");
    }

    /**
     * The constructor fills the fragment's view fields, task key and baseUrl from the inflated
     * layout and turns on JavaScript and DOM storage for the WebView.
     */
    protected abstract class CustomWebViewClient extends WebViewClient {
        public CustomWebViewClient(View view, String url, String taskKey) {
            ExtendWebViewFragment.this.taskKey = taskKey;
            webView = (WebView) view.findViewById(R.id.web);
            errorView = view.findViewById(R.id.error);
            errorLabel = (TextView) view.findViewById(R.id.error_label);
            retryButton = (Button) view.findViewById(R.id.retry);
            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
            swipeRefresh.setColorSchemeResources(R.color.primary);
            // Concatenating with "" turns a null url into the text "null".
            baseUrl = "" + url;
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.setBackgroundColor(ResourcesUtil.getColor(R.color.webview_background));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            swipeRefresh.setRefreshing(true);
            // Shows the WebView again in case an earlier error had hidden it. The error view
            // itself is hidden only by refreshPage.
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The outcome depends on connectivity, not on the page: with no network the error view
            // is shown even if the page finished loading.
            if (Utils.isNetworkConnected()) {
                CookieSyncManager.getInstance().sync();
                webView.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            } else {
                swipeRefresh.setRefreshing(false);
                webView.setVisibility(View.GONE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug("extend:onReceivedError:false");
            // The failed page is replaced by a blank one. Clearing loaded means the next refresh
            // reruns the task and does a full load rather than reloading the blank page.
            view.loadUrl("about:blank");
            loaded = false;

        }


        /**
         * Always returns true, so the WebView never follows a link on its own. Each branch either
         * hands the URL to another app or loads it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("rewards.example/")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                ProfileResponse profile = ProfileBackend.loadProfile();
                if (profile != null && url.equals(profile.tos)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (isBaseHost(url)) {
                    // Only links whose host matches baseUrl get the App-Key and App-Hash headers;
                    // links to any other host load without them.
                    view.loadUrl(url, headers);
                } else {
                    view.loadUrl(url);
                }
            }
            return true;
        }
    }

    /**
     * Methods called from page JavaScript. Bridge calls arrive on a thread other than the UI
     * thread, which is why several methods post their WebView work with webView.post or
     * runOnUiThread.
     */
    protected abstract class CustomJavascriptInterface {
        @JavascriptInterface
        public void performClick(String url) {
            handleLink(url, null);
        }

        /**
         * The first matching rule wins, so a URL containing both "/task" and "?play=1" opens the
         * gigs page. When there is no activity, a "/redeem_draw" URL falls through to the later
         * rules. Anything unmatched is handed to ACTION_VIEW.
         */
        void handleLink(String url, String snackBarMessage) {
            Intent intent;
            if (url.equalsIgnoreCase("luckyDraw")) {
                intent = new Intent(getContext(), LuckyDrawActivity.class);
            } else if (url.contains("/redeem_draw") && getActivity() != null) {
                // Inside LuckyDrawActivity, or when a message is being forwarded, the draw link
                // opens as a WebviewActivity page; otherwise it goes to LuckyDrawActivity as
                // "other_url".
                if (getActivity() instanceof LuckyDrawActivity || snackBarMessage != null) {
                    intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "lucky_draw_page");
                    intent.putExtra("lucky_draw_link", url);
                } else {
                    intent = new Intent(getContext(), LuckyDrawActivity.class);
                    intent.putExtra("other_url", url);
                }
            } else if (url.contains("/task")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "gigs_page");
                intent.putExtra("gigs_link", url);
            } else if (url.contains("/cashout")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "redeem.type.page");
                intent.putExtra("tracking_url", url);
            } else if (url.contains("?play=1")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "other_page");
                intent.putExtra("tracking_url", url);
            } else if (url.contains("?ty=faq")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "faq.page");
                intent.putExtra("tracking_url", url);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // The message is forwarded under the same key that onCreate reads.
            if (snackBarMessage != null) intent.putExtra(ExtendWebViewFragment.this.snackBarKey, snackBarMessage);
            startActivity(intent);
        }

        @JavascriptInterface
        public void performClick(String type, String url) {
            // type selects the action. Any type without a case opens a generic page and uses the
            // type as its title.
            switch (type) {
                case "share":
                    ProfileResponse profile = ProfileBackend.loadProfile();
                    if (profile != null) {
                        Utils.shareProfile(getContext(), profile);
                    }
                    break;
                case "redeem":
                    Intent intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "redeem.type.page");
                    intent.putExtra("tracking_url", url);
                    startActivity(intent);
                    break;
                case "refresh":
                    // This method never sets the "dialog_gem" flag, so the gem dialog keeps
                    // appearing until something else stores true under that key. dialog_gem_ready
                    // is put in as false only when the cached notice forbids the daily gem.
                    if (!new SharedPreferencesUtil(getContext()).getBoolean("dialog_gem", false)) {
                        Bundle args = new Bundle();
                        NoticeResponse response = NoticeBackend.getCachedUpdate();
                        if (response != null
                                && !response.allow_daily_gem) {
                            args.putBoolean("dialog_gem_ready", false);
                        }
                        args.putString("dialog_type", "dialog_gem");
                        MooDialog.newInstance(ExtendWebViewFragment.this, args)
                                .show(getActivity().getSupportFragmentManager(), "gem_dialog");
                    }

                    // The reload and the broadcast run on the UI thread because this method is
                    // called from the JavaScript bridge.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(baseUrl);
                            // The hub refreshes on force_refresh, from its tabs and from pages
                            // of their own.
                            refreshProfile();
                        }
                    });
                    break;
                default:
                    intent = new Intent(getActivity(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "other_page");
                    intent.putExtra("tracking_url", url);
                    intent.putExtra("webview.title", type);
                    startActivity(intent);
                    break;
            }
        }

        @JavascriptInterface
        public void showDialog(String type, String msg) {
            SharedPreferencesUtil pref = new SharedPreferencesUtil(getContext());
            // For a non-empty type the dialog appears once and is then remembered under a boolean
            // preference named by the type. An empty type always shows the dialog and stores
            // nothing.
            if (!pref.getBoolean(type, false) || type.isEmpty()) {
                Bundle args = new Bundle();
                args.putString("dialog_data", msg);
                DialogTemplate.newInstance(args, ExtendWebViewFragment.this)
                        .show(getActivity().getSupportFragmentManager(), "dialog_template");
                if (!type.isEmpty()) {
                    pref.putBoolean(type, true);
                }
            }
        }

        @JavascriptInterface
        public void showDialog(String type, String msg, int expiry) {
            SharedPreferencesUtil pref = new SharedPreferencesUtil(getContext());
            // The last showing is kept in seconds under type + "_TIMESTAMP", with 0 when the key
            // is missing. For example, last 1000 plus expiry 3600 means the dialog shows again
            // only after second 4600.
            Calendar lastTotalUpdateTimer = Utils.getCalendarFromSeconds(pref.getInt(type + "_TIMESTAMP", 0));
            lastTotalUpdateTimer.add(Calendar.SECOND, expiry);
            if (Calendar.getInstance().after(lastTotalUpdateTimer)) {
                // Delegates with an empty type, so the once-only flag never blocks a timed dialog.
                showDialog("", msg);
                pref.putInt(type + "_TIMESTAMP", Utils.getNowSeconds());
            }
        }

        @JavascriptInterface
        public void openExternalApp(String webUrl, String appUrl) {
            // Tries the app URI first. If no activity handles it, ActivityNotFoundException opens
            // webUrl instead.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            }
        }

        @JavascriptInterface
        public void callFacebook(String id) {
            Utils.openFacebookUrl(getContext(), id);
        }

        @JavascriptInterface
        public void openVideo(String link, String title) {
            Bundle params = new Bundle();
            params.putString("videoWebviewActivity_video_url", link);
            // Only the link is passed, as an extra of VideoWebViewActivity.
            Intent intent = new Intent(getActivity(), VideoWebViewActivity.class);
            intent.putExtra("videoWebviewActivity_video_url", link);
            startActivity(intent);
        }

        @JavascriptInterface
        public void callIntercom() {
            openSupport();
        }

        @JavascriptInterface
        public void popUp(String message) {
            Logger.debug("lang:" + message);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void attachTag(String tag_name, String tag_value) {
            Logger.debug("tag_name:" + tag_name + ", tag_value:" + tag_value);
            // The subscription is switched on before the tag is sent.
            OneSignal.setSubscription(true);
            OneSignal.sendTag(tag_name, tag_value);
        }

        @JavascriptInterface
        public void confirmDialog(String title, String message, final String callback) {
            Logger.debug("callback:" + callback);
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:" + callback);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }

        @JavascriptInterface
        public void prompt(final String callbackName) {
            // The positive button gets its listener only after show(), through getButton. A
            // listener set that way does not dismiss the dialog automatically, so an empty input
            // can keep it open with an error.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
            builder.setTitle(R.string.reject_dialog_title);
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View v = layoutInflater.inflate(R.layout.dialog_edit_text, null);
            final TextInputLayout inputContainer = (TextInputLayout) v.findViewById(R.id.input_container);
            final EditText input = (EditText) v.findViewById(R.id.input);
            builder.setView(v);

            builder.setPositiveButton(R.string.reject_dialog_title, null);
            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("editText.getText().toString().trim().isEmpty():" + input.getText().toString().trim().isEmpty());
                    // Whitespace-only text counts as empty and shows the error instead of calling
                    // back.
                    if (input.getText().toString().trim().isEmpty()) {
                        inputContainer.setError(ResourcesUtil.getString(R.string.reject_dialog_error));
                    } else {
                        inputContainer.setErrorEnabled(false);
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The typed text is passed as an escaped JavaScript string literal
                                webView.loadUrl("javascript:" + callbackName + "(" + JSONObject.quote(input.getText().toString()) + ")");
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void viewImage(String url) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "image_viewer");
            intent.putExtra("image_url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openGallery(String callbackName) {
            // Request code 2 sends the picked image to the first branch of onActivityResult, which
            // calls this stored function name.
            galleryCallbackName = callbackName;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 2);
        }

        @JavascriptInterface
        public void onUploadComplete() {
            // Turns off the spinner that onActivityResult switched on when the gallery image
            // started uploading.
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        }

        @JavascriptInterface
        public void openLink(String url) {
            if (url != null) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Logger.debug("webview :url" + url);
                    if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                        if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(
                                        Uri.parse(
                                                "market://details?" + uri.getQuery()));

                                startActivity(intent);

                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    } else if (uri.getScheme().equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // A market URL is started from the activity with
                            // FLAG_ACTIVITY_NEW_TASK. If that fails, the same URL is tried once
                            // more without the flag.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.setData(Uri.parse(url));
                            getActivity().startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }

                }
            }
        }

        @JavascriptInterface
        public void setLoading(final boolean loading) {
            // The refresh indicator is changed on the WebView's thread. The call is ignored when
            // no WebView is bound.
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(loading);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void refreshProfile() {
            // Sends the local "force_refresh" broadcast, which reaches only receivers registered
            // in this app.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("force_refresh"));
        }
    }

    private boolean isBaseHost(String url) {
        if (baseUrl == null || url == null) return false;
        String baseHost = Uri.parse(baseUrl).getHost();
        String host = Uri.parse(url).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(host);
    }

    private void openSupport() {
        ProfileResponse profile = ProfileBackend.loadProfile();
        // The conversation list opens only when the stored profile has intercom set; in every
        // other case the page helper in Utils is used.
        if (profile != null && profile.profile.intercom) {
            Intercom.client().displayConversationsList();
        } else {
            Utils.openFacebookPage(getActivity());
        }
    }

    private void startBackgroundTask() {
        CookieManager cookieManager = CookieManager.getInstance();

        // Before Lollipop, CookieSyncManager has to be created before getInstance is used, which
        // happens here and in the client callbacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());

        }

        cookieManager.setAcceptCookie(true);
        // This fragment receives both onTask and onTaskResult for taskKey.
        worker.execute(taskKey, null, this);
    }

    @Override
    public void onRefresh() {
        refreshPage();
    }

    public void refreshPage() {
        // Hides any error and shows the spinner first, then either reloads the loaded page or
        // reruns the task that performs the first load.
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (webView != null) {
            // The spinner is set through webView.post, so it changes on the WebView's thread after
            // any pending layout.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
        if (loaded) {
            if (webView != null) {

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                        webView.reload();
                    }
                });
            }
        } else {
            startBackgroundTask();
        }
    }

    /**
     * Builds a timestamped path in a "Gigs" folder under the public Pictures directory and creates
     * the folder if needed. The image file itself is not created here; the camera app writes it.
     */
    private File createImageFile() throws IOException {

        File f = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Gigs");
        if (!f.exists()) {
            f.mkdirs();
        }

        return new File(f + File.separator + "IMG_"
                + String.valueOf(System.currentTimeMillis())
                + ".jpg");
    }

    /*This method returns true if the old time is less than current time*/
    boolean isExpired(String key) {
        // prefs is created on first use. A missing key reads as 0, the epoch, so the result is
        // true. A stored time later than now gives false.
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(getContext());
        }

        Calendar time = Calendar.getInstance();
        Calendar lastUpdateTimer = Calendar.getInstance();
        lastUpdateTimer.setTimeInMillis(prefs.getLong(key, 0L));
        return time.after(lastUpdateTimer);
    }
}
