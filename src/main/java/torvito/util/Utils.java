/*
 * Static helpers for the rest of the app: device and network facts, time conversions, snackbars,
 * share and launch intents, package checks, query strings and a blocking dialog. Most methods read
 * the static context stored by initialize, so initialize must run first; it also starts a
 * background fetch of the advertising ID, which getAdvertisingId returns as null until that fetch
 * finishes or if it fails. getCountryCode records where it found the country in regionLabel, which
 * getClientInfo later reports. scanInstalledApps fills installedApps, which openApp uses as a
 * fallback by label.
 */
package torvito.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.Application;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.MCrypt;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import moo.locker.R;
import moo.locker.util.BuildInfo;
import moo.locker.util.RootDetector;

/**
 * Utils for some major helpful methods
 */

public class Utils {

    /**
     * Set by initialize and read by the methods that need system services, packages or resources;
     * null until then.
     */
    private static Context context;
    /**
     * Written from a background thread by initialize; null until the lookup finishes, and stays
     * null when it throws.
     */
    private static String advertisingId;
    /**
     * Stays "-" until getCountryCode finds a source; reported as the second field of
     * getClientInfo.
     */
    private static String regionLabel = "-";

    /**
     * Stores the context, then fetches the advertising ID off the main thread, because that lookup
     * blocks. The thread pool executor lets it run alongside other AsyncTasks instead of queuing
     * behind them on the serial executor. Play Services errors, I/O errors and a null result are
     * swallowed, leaving advertisingId null.
     */
    public static void initialize(Context con) {
        context = con;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingId = adInfo.getId();
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException |
                        IOException | NullPointerException e) {
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false at the first permission not granted. Below API 23, with no stored context, or
     * with a null array, the loop is skipped and the answer is true; an empty array also gives
     * true.
     */
    public static boolean hasPermissions(String... perms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && perms != null) {
            for (String perm : perms) {
                if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Below API 23 permissions are granted at install, so this reports true without checking.
     */
    public static boolean hasLocationPermission() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tries sources in order and returns on the first hit: the SIM country when the SIM is ready,
     * then the network country on non-CDMA phones, then the reverse-geocoded last known location.
     * Each hit sets regionLabel with a prefix naming its source. Example: a ready SIM reporting
     * "de" gives "DE" and regionLabel "Sim-DE". When nothing matches, null is returned and
     * regionLabel keeps its earlier value.
     */
    public static String getCountryCode() {
        String countryCode = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String simCountryIso = tm.getSimCountryIso();
            // Only a two-letter code is accepted; anything else falls through to the network
            // country.
            if (simCountryIso != null && simCountryIso.length() == 2) { // SIM country code is available
                countryCode = simCountryIso.toUpperCase();
                regionLabel = "Sim-" + countryCode;
                return countryCode;
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountryIso = tm.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) { // network country code is available
                    countryCode = networkCountryIso.toUpperCase();
                    // The network country gets the "Sim-" prefix too, so the label does not tell
                    // SIM from network.
                    regionLabel = "Sim-" + countryCode;
                    return countryCode;
                }
            }
        }

        // Without fine location permission the location path is skipped and null is returned.
        if(hasLocationPermission()) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            // Providers are tried GPS, then passive, then network, each only when the earlier one
            // gave no cached fix; getLastKnownLocation reads a cached fix and does not request a
            // new one.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null) {
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
                if (location == null) {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }

            if (location != null) {
                try {
                    Geocoder geocoder = new Geocoder(context);
                    // Asks for at most one address; the geocoder can need network access and
                    // throws IOException on failure, which leaves countryCode null.
                    List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addressList != null && addressList.size() > 0) {
                        countryCode = addressList.get(0).getCountryCode();
                        if (countryCode != null) {
                            regionLabel = "GPS-" + countryCode;
                            return countryCode;
                        }
                    }
                } catch (IOException ignored) {

                }
            }
        }

        return countryCode;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Falls back to "0.0.0" when the package lookup throws.
     */
    public static String getAppVersion() {
        PackageManager manager = context.getPackageManager();
        String appVersion = "0.0.0";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch (Exception e) { }
        return appVersion;
    }

    /**
     * Gives 0 when the package lookup throws.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) { }
        return versionCode;
    }

    /**
     * Epoch seconds, so notifications shown at different times don't replace each other.
     */
    public static int getNotificationId() {
        return getNowSeconds();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Maps the default locale's language to one of the app's supported codes, falling back to
     * "en". Japanese and Chinese become "jp" and "cn", and "in", the older Java code for
     * Indonesian, becomes "id". Example: "zh" gives "cn"; "de" gives "en".
     */
    public static String getLanguageCode() {
        String langCode = Locale.getDefault().getLanguage();
        // Keeps only the part before the first hyphen or underscore, in case the language string
        // carries a region.
        langCode = langCode.split("[-_]+")[0];

        switch (langCode) {
            case "en":
                langCode = "en";
                break;
            case "es":
                langCode = "es";
                break;
            case "fr":
                langCode = "fr";
                break;
            case "ru":
                langCode = "ru";
                break;
            case "vi":
                langCode = "vi";
                break;
            case "id":
                langCode = "id";
                break;
            case "jp":
            case "ja":
                langCode = "jp";
                break;
            case "cn":
            case "zh":
                langCode = "cn";
                break;
            case "ms":
                langCode = "ms";
                break;
            case "ko":
                langCode = "ko";
                break;
            case "th":
                langCode = "th";
                break;
            case "in":
                langCode = "id";
                break;
            default:
                langCode = "en";
        }

        return langCode;
    }

    /**
     * Long display name of the default time zone, in the default locale.
     */
    public static String getTimeZoneName() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        return tz.getDisplayName();
    }

    /**
     * Multiplying by 1000L makes the product a long; an int product would overflow beyond
     * 2,147,483 seconds.
     */
    public static Calendar getCalendarFromSeconds(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        return calendar;
    }

    public static int getSecondsFromCalendar(Calendar cal) {
        return toSeconds(cal.getTimeInMillis());
    }

    public static int getNowSeconds() {
        return getSecondsFromCalendar(Calendar.getInstance());
    }

    /**
     * Divides as a double and truncates toward zero on the cast, so 1500 ms gives 1; a double cast
     * to int saturates at Integer.MAX_VALUE rather than wrapping.
     */
    public static int toSeconds(long timeMS) {
        return (int) (timeMS / 1000.0);
    }

    /**
     * Does nothing when the message, the view or its context is null. The whole message is wrapped
     * in a white foreground span, and the text view is allowed up to three lines.
     */
    public static void showSnackbar(String message, View attachedView) {
        if (message == null || attachedView == null || attachedView.getContext() == null)
            return;

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white));
        Spannable spannable = new SpannableStringBuilder(message);
        spannable.setSpan(foregroundColorSpan, 0, spannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar snackbar = Snackbar.make(attachedView, spannable, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        snackbar.show();
    }

    /**
     * Shared builder for the activity snackbars: anchors to the activity's content view, colors
     * the full text white and allows three lines. A backgroundColor of 0 or less keeps the default
     * background; a positive value is treated as a color resource ID and resolved through
     * ResourcesUtil, so ResourcesUtil.setContext must have run.
     */
    private static Snackbar makeSnackbar(Activity activity, String message, int backgroundColor) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white));
        Spannable spannable = new SpannableStringBuilder(message);
        spannable.setSpan(foregroundColorSpan, 0, spannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), spannable, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        if(backgroundColor>0) {
            view.setBackgroundColor(ResourcesUtil.getColor(backgroundColor));
        }
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        return snackbar;
    }

    /**
     * Passes 0 so makeSnackbar keeps the default background.
     */
    public static void showActivitySnackbar(String message, Activity activity) {
        if (message == null || activity == null)
            return;
        Snackbar snackbar = makeSnackbar(activity, message, 0);
        snackbar.show();
    }

    public static void showActivitySnackbarWithColor(String message, Activity activity, int backgroundColor) {
        if (message == null || activity == null)
            return;
        Snackbar snackbar = makeSnackbar(activity, message, backgroundColor);
        snackbar.show();
    }

    /**
     * Uses the network operator's display name, and when that equals "unknown" in any case, the
     * SIM operator's numeric MCC+MNC code instead.
     */
    public static String getOperatorName() {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getNetworkOperatorName();
        if (operator.equalsIgnoreCase("unknown")) {
            operator = manager.getSimOperator();
        }
        return operator;
    }

    /**
     * Any exception, such as a missing phone-state permission, is swallowed and gives null.
     */
    public static String getDeviceId() {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception ignored) {

        }
        return deviceId;
    }

    /**
     * A value in Config.androidId takes precedence over the system ANDROID_ID setting; any
     * exception gives null.
     */
    public static String getAndroidId() {
        String deviceId = null;
        try {
            if(Config.androidId!=null) {
                deviceId = Config.androidId;
            } else {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception ignored) {

        }
        return deviceId;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Looks up the named package through App's instance rather than the stored context; only
     * NameNotFoundException counts as not installed.
     */
    public static boolean isApplicationInstalled(String uri) {
        PackageManager pm = App.getInstance().getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(uri, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Starts from form encoding and then moves it toward RFC 3986 style: spaces become %20 instead
     * of +, and ! ' ( ) ~ are put back unescaped. Example: "a b(c)" encodes to "a+b%28c%29" and
     * ends as "a%20b(c)". If UTF-8 were unsupported the key would be returned unchanged.
     */
    private static String urlEncode(String key) {
        try {
            key =  URLEncoder.encode(key, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {/* do nothing */}
        return key;
    }

    /**
     * Joins each entry as key=value with & between, encoding both sides with urlEncode, in the
     * map's iteration order. Example: q="a b", n=2 gives "q=a%20b&n=2". An empty map gives an
     * empty string; a null key or value throws on toString.
     */
    public static String buildQueryString(Map< ?, ?> params) {
        StringBuilder queryBuilder = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (queryBuilder.length() > 0) {
                queryBuilder.append("&");
            }
            queryBuilder.append(String.format("%s=%s",
                    urlEncode(entry.getKey().toString()), urlEncode(entry.getValue().toString())));
        }
        return queryBuilder.toString();
    }

    /**
     * Builds a plain-text share chooser from the profile. When last_cashout parses to 3 or more,
     * the credit message with the currency-prefixed amount is used, otherwise the plain invite
     * message. Example: u_currency "$" and last_cashout "5" give "$5" and the credit text. A null
     * or empty last_cashout counts as 0, and non-numeric text throws NumberFormatException. The
     * subject comes from the static context, not the argument.
     */
    public static void shareProfile(final Context context, final ProfileResponse profile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.context.getResources().getString(com.moolocker.R.string.share_subject));
        String lastCashoutText = profile.profile.last_cashout;
        double lastCashout = 0.0;
        if(lastCashoutText!=null && !lastCashoutText.isEmpty()) {
            lastCashout = Double.parseDouble(profile.profile.last_cashout);
        }
        String moneyString = String.format("%s%s", profile.profile.u_currency,profile.profile.last_cashout);
        if(lastCashout >= 3) {
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format(ResourcesUtil.getString(com.moolocker.R.string.share_message_credit),
                    moneyString, getAppName(), profile.profile.invite_code, profile.profile.invite_url, getAppName()));
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format(ResourcesUtil.getString(com.moolocker.R.string.share_message),
                    getAppName(), profile.profile.invite_code, profile.profile.invite_url));
        }

        // The chooser is a new intent, so it needs its own NEW_TASK flag to start from a
        // non-activity context.
        shareIntent = Intent.createChooser(shareIntent, ResourcesUtil.getString(com.moolocker.R.string.profile_share));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }

    public static void shareText(Context context, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(shareIntent, ResourcesUtil.getString(com.moolocker.R.string.profile_share))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Builds "status,region,release,fingerprint". The VPN check runs after the root check, so a
     * rooted device on a VPN reports "Vpn". Example: unrooted, no tunnel, and an earlier SIM hit
     * for DE give "Normal,Sim-DE," followed by the release and fingerprint.
     */
    public static String getClientInfo(){
        String secureStatus="Normal";
        if(RootDetector.isRooted()) {
            secureStatus="Rooted";
        }
        if(isVpnActive()) {
            secureStatus="Vpn";
        }

        StringBuilder info = new StringBuilder();
        info.append(secureStatus).append(",");
        info.append(regionLabel).append(",");
        info.append(Build.VERSION.RELEASE).append(",");
        info.append(BuildInfo.getFingerprint());
        return info.toString();
    }

    /**
     * Same precedence as getClientInfo: "none", replaced by "rooted", replaced by "vpn" when a
     * tun0 interface or a proxy host is found.
     */
    public static String getNetworkStatus() {
        String status = "none";
        if(RootDetector.isRooted()) {
            status = "rooted";
        }
        if(isVpnActive() || getProxyAddress() != null) {
            status = "vpn";
        }
        return status;
    }

    /**
     * True only for an interface named tun0 in any case that is up and has at least one address. A
     * SocketException while listing interfaces gives false.
     */
    public static boolean isVpnActive(){
        try {
            for (NetworkInterface networkInterface : Collections
                    .list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()&&networkInterface.getInterfaceAddresses().size()!=0) {
                    if (networkInterface.getName().equalsIgnoreCase("tun0")){
                        return true;
                    }

                }
            }
        }
        catch (SocketException ignored) {
        }
        return false;
    }

    public static String getProxyAddress() {
        String proxyAddress = null;
        try {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            if (!host.equalsIgnoreCase("null") && !host.isEmpty()) {
                proxyAddress = host;
            }
            if(!port.equalsIgnoreCase("null") && !port.equalsIgnoreCase("0")) {
                proxyAddress += ":" + port;
            }
        } catch (Exception ex) { }
        return proxyAddress;
    }


    /**
     * Takes class, method and line from element 2 of the current thread's stack trace, keeps the
     * class name after its last dot, and returns "Class.method():line", a newline, then the
     * message.
     */
    public static String formatLogMessage(String message){
        String className = Thread.currentThread().getStackTrace()[2]
                .getClassName();
        String shortName = className.substring(className.lastIndexOf(".")+1);

        return shortName
                + "."
                + Thread.currentThread().getStackTrace()[2]
                .getMethodName()
                + "():"
                + Thread.currentThread().getStackTrace()[2]
                .getLineNumber()
                +"\n"
                + message;
    }

    /**
     * Drops the manufacturer when the model already starts with it, case-sensitively, so the name
     * doesn't repeat it. Example: manufacturer "Acme" with model "Acme X1" gives "Acme X1"; with
     * model "X1" it also gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Splits on & and then on =, keeping only members that have text after the first =; anything
     * after a second = is cut off, values are not URL-decoded, and a repeated key keeps its last
     * value. Example: "a=1&b&c=x=y" gives a=1 and c=x.
     */
    public static Map<String, String> parseQueryString(String data) {
        String[] members = data.split("&");
        Map<String, String> output = new HashMap<>();
        for (String member : members) {
            if(member.split("=").length > 1) {
                output.put(member.split("=")[0], member.split("=")[1]);
            }
        }
        return output;
    }

    /**
     * Encodes the UTF-8 bytes as Base64 with NO_WRAP, so there are no line breaks. Example: "hi"
     * gives "aGk=".
     */
    public static String base64Encode(final String input) {
        byte[] byteDataToEncode;
        try {
            byteDataToEncode = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return input;
        }
        return Base64.encodeToString(byteDataToEncode, Base64.NO_WRAP);
    }

    /**
     * Uses the system display density and truncates. Example: 10 dp at density 2.75 gives 27 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density));
    }

    /**
     * Clears the tag, history and child views before destroy; a null argument does nothing.
     */
    public static void destroyWebView(WebView webView) {
        if (webView != null) {
            webView.setTag(null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * GET_ACTIVITIES only widens what is loaded; presence is decided by whether the lookup throws
     * NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
           pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * First asks for the package's group IDs; if the package is unknown, falls back to
     * scanInstalledApps, which matches by label instead and also refreshes the list openApp relies
     * on.
     */
    public static boolean isPackageOrAppInstalled(String packageName, String appNames) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageGids(packageName);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = scanInstalledApps(appNames);
        }
        return installed;
    }

    private static ArrayList<Application> installedApps;
    /**
     * Rebuilds installedApps from every non-system package, recording label and package name. A
     * match is a substring test of the label inside appNames, so appNames can carry several labels
     * in one string. Example: appNames "Foo,Bar" and an app labelled "Bar" give true. Scanning
     * continues after a match so the list stays complete.
     */
    private static boolean scanInstalledApps(String appNames) {
        installedApps = new ArrayList<>();
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> list = manager.getInstalledPackages(0);
        boolean found = false;

        for(int i=0;i < list.size(); i++) {
            PackageInfo packageInfo = list.get(i);
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                Application app = new Application();
                app.labelName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                if(appNames.contains(app.labelName))
                    found = true;
                app.packageName = packageInfo.packageName;
                installedApps.add(app);
            }
        }
        return found;
    }

    /**
     * Tries the package's launch intent first. If there is none or starting it fails, and label is
     * not null, it searches the last installedApps scan for an app whose label appears in label
     * and retries with that package, passing null as the label so the retry cannot recurse again.
     */
    public static boolean openApp(String packageName, String label) {
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException err) {
                err.printStackTrace();
            }
        }

        if(installedApps != null && label != null) {
            for (Application app : installedApps) {
                if(label.contains(app.labelName)) {
                    return openApp(app.packageName, null);
                }
            }
        }
        return false;
    }

    public static void openTermsOfService() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example-app.example/terms-of-service/"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Encrypts the current epoch seconds as decimal text with MCrypt and hex-encodes the bytes;
     * returns null when encryption throws.
     */
    public static String encryptCurrentTime() {
        MCrypt mCrypt = new MCrypt();
        String encryptedTime = null;
        /* Encrypt */
        try {
            encryptedTime = MCrypt.bytesToHex(mCrypt.encrypt(String.valueOf(getNowSeconds())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedTime;
    }

    /**
     * Returns an empty string when decryption throws; the bytes become a String in the platform
     * default charset.
     */
    public static String decrypt(String encrypt) {
        MCrypt mcrypt = new MCrypt();
        String decrypted = "";
        try {
            decrypted = new String(mcrypt.decrypt(encrypt));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * True only when the installer package name equals com.android.vending, ignoring case; a null
     * installer or any throwable gives false.
     */
    public static boolean isInstalledFromPlayStore(String packageName) {
        boolean playStore = false;
        try {
            PackageManager packageManager = App.getInstance().getPackageManager();
            String sourcePackageName = packageManager.getInstallerPackageName(packageName);
            playStore = sourcePackageName.equalsIgnoreCase("com.android.vending");
        }catch(Throwable t){}
        return playStore;
    }

    /**
     * Held statically so a second call while this dialog is showing does nothing.
     */
    private static AlertDialog shutdownDialog;
    /**
     * Builds a non-cancelable dialog whose two buttons open the social page or a support email and
     * then finish the activity. Skipped when the activity is finishing or a dialog from an earlier
     * call is still showing. With subact true the window becomes a system alert so it can show
     * over other apps, which needs the overlay permission.
     */
    public static void showShutdownDialog(final Activity activity, boolean subact) {
        if(activity.isFinishing() || (shutdownDialog != null && shutdownDialog.isShowing())) {
            return;
        }

        shutdownDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, com.moolocker.R.style.AlertDialog))
                .setCancelable(false)
                .setTitle(com.moolocker.R.string.sorry)
                .setMessage(com.moolocker.R.string.dialog_shutdown_message)
                .setPositiveButton(com.moolocker.R.string.facebook, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.openFacebookPage(activity);
                        activity.finish();
                    }
                })
                .setNegativeButton(com.moolocker.R.string.email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.sendSupportEmail(activity);
                        activity.finish();
                    }
                })
                .create();
        if(subact) {
            Window window = shutdownDialog.getWindow();
            if (window != null) {
                // Make the dialog appear as a system dialog
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }
        shutdownDialog.show();
    }

    /**
     * Opens a mailto chooser to the support address with the user's ID, package name and device
     * name in the body.
     */
    public static void sendSupportEmail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("mailto", "support@example-app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Cannot continue to use the app");
        intent.putExtra(Intent.EXTRA_TEXT, "Info for us to assist you:\n "
                + ProfileBackend.getUid() + "\n" + getPackageName() + "\n" + getDeviceName());

        activity.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Prefers com.facebook.orca, then com.facebook.katana, then the web page, all for the same
     * fixed ID; each app route falls back to the web URL when no activity handles the fb: link.
     * When com.facebook.orca is installed, the katana route is not tried.
     */
    public static void openFacebookPage(Context context) {
        String id = "1000000000000000";

        if(Utils.isApplicationInstalled("com.facebook.orca")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }

        Logger.debug("com.facebook.katana:"+Utils.isApplicationInstalled("com.facebook.katana"));
        if(Utils.isApplicationInstalled("com.facebook.katana")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void openFacebookUrl(Context context, String link) {
        Logger.info("openfacebook:" + link);
        Uri uri = Uri.parse(link);
        if(Utils.isApplicationInstalled("com.facebook.katana")) {
            uri = Uri.parse("fb://facewebmodal/f?href="+link);
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns without effect until initialize has stored a context.
     */
    public static void openUrl(String url) {
        if (context == null)
            return;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    /**
     * API 22 and later remove all cookies asynchronously and flush them to storage; older levels
     * go through CookieSyncManager, removing all and session cookies between startSync and a final
     * sync.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Opens the store app's details page through a market: URI and falls back to the web store
     * page when no activity handles it. The flags open it as a separate document task kept out of
     * history.
     */
    public static void openPlayStore(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id="+packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        goToMarket.addFlags(flags);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Sets NEW_TASK so the VIEW intent can start from any context, not just an activity.
     */
    public static void openWebUrl(Context context, String url) {
        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_VIEW);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.setData(Uri.parse(url));
        context.startActivity(myIntent);
    }
}
