package moo.locker.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import moo.locker.LockManager;
import moo.locker.core.AppCore;
import moo.locker.core.SystemTools;
import moo.locker.service.LockscreenService;
import torvito.core.MCrypt;

public class AppUtils {

  /**
   * hasAllPermissions requires all of these on API 23+.
   */
  public static String[] requiredPermissions = new String[] {
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_PHONE_STATE,
  };
  /**
   * Set only as a side effect of getCountryCode and read by getDeviceInfo; null until a code has
   * been found.
   */
  private static String countrySource;
  private static String advertisingId;
  private Context context;

  /**
   * Each construction starts a background lookup. getAdvertisingId returns null until that
   * finishes, and stays null if it fails.
   */
  public AppUtils(Context context) {
    this.context = context;
    new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... voids) {
        try {
          // getAdvertisingIdInfo blocks and cannot be called on the main thread.
          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppCore.getContext());
          advertisingId = adInfo.getId();
        } catch (GooglePlayServicesNotAvailableException e) {

        } catch (GooglePlayServicesRepairableException e) {

        } catch (IOException e) {

        } catch (NullPointerException e) {

        }
        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static boolean isLockscreenRunning(Context context) {
    return isServiceRunning(context, LockscreenService.class, AppUtils.getPackageName(context));
  }

  /**
   * Matches on both class name and package, so a same-named service in another package does not
   * count.
   */
  public static boolean isServiceRunning(Context c, Class<?> serviceClass, String packageName) {
    if (c == null) return false;
    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager == null) return false;
    List<ActivityManager.RunningServiceInfo> processes = manager.getRunningServices(Integer.MAX_VALUE);
    if (processes == null) return false;
    for (ActivityManager.RunningServiceInfo service : processes) {
      if (serviceClass.getName().equals(service.service.getClassName()) &&
          packageName.equals(service.service.getPackageName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the foreground flag of the first matching entry, or false when the service is not
   * listed.
   */
  public static boolean isServiceForeground(Context c, Class<?> serviceClass, String packageName) {
    if (c == null) return false;
    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager == null) return false;
    List<ActivityManager.RunningServiceInfo> processes = manager.getRunningServices(Integer.MAX_VALUE);
    if (processes == null) return false;
    for (ActivityManager.RunningServiceInfo service : processes) {
      if (serviceClass.getName().equals(service.service.getClassName()) && packageName.equals(service.service.getPackageName())) {
        return service.foreground;
      }
    }
    return false;
  }

  /**
   * A null context yields an empty name, which matches no running service.
   */
  public static String getPackageName(Context c) {
    return c == null ? "" : c.getPackageName();
  }

  public static String getCurrentPackage() {
    return AppCore.getContext().getPackageName();
  }

  public static boolean isNetworkConnected() {
    ConnectivityManager cm = (ConnectivityManager) AppCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  private static int millisToSeconds(long tsLong) {
    // Divides as a double, then truncates: 1699999999999 ms becomes 1699999999 s.
    return (int) (tsLong / 1000.0);
  }

  private static int calendarToSeconds(Calendar cal) {
    return millisToSeconds(cal.getTimeInMillis());
  }

  public static int getNowSeconds() {
    return calendarToSeconds(Calendar.getInstance());
  }

  public static Long getNowMillis() {
    return Calendar.getInstance().getTimeInMillis();
  }

  public static Calendar getCalendarFromSeconds(int seconds) {
    Calendar calendar = Calendar.getInstance();
    // 1000L forces long arithmetic. In int, seconds * 1000 overflows past 2147483 s, about 24.8
    // days.
    calendar.setTimeInMillis(seconds * 1000L);
    return calendar;
  }

  /**
   * API 19 and below use TYPE_SYSTEM_ALERT, 20 to 25 use TYPE_PHONE, and 26+ must use
   * TYPE_APPLICATION_OVERLAY because the older types are refused for overlays there.
   */
  public static int getOverlayWindowType() {
    int windowType;
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      windowType = WindowManager.LayoutParams.TYPE_PHONE;
    }
    return windowType;
  }

  public static String getAppName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /**
   * Any lookup failure returns "0.0.0".
   */
  public static String getAppVersion() {
    PackageManager manager = AppCore.getContext().getPackageManager();
    PackageInfo info = null;
    try {
      info = manager.getPackageInfo(
          AppCore.getContext().getPackageName(), 0);
    } catch (Exception e) {
      return "0.0.0";
    }
    return info.versionName;
  }

  /**
   * Returns null on failure, while encodeValue returns an empty string.
   */
  public static String getEncodedTimestamp() {
    MCrypt codec = new MCrypt();
    String encoded = null;
    try {
      encoded = MCrypt.bytesToHex(codec.encrypt(String.valueOf(getNowSeconds())));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return encoded;
  }

  public static String encodeValue(String value) {
    MCrypt codec = new MCrypt();
    String encoded = "";
    try {
      encoded = MCrypt.bytesToHex(codec.encrypt(value));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return encoded;
  }

  /**
   * Decrypted bytes become a String in the platform default charset. An empty string comes back on
   * any failure.
   */
  public static String decodeValue(String value) {
    MCrypt codec = new MCrypt();
    String decoded = "";
    try {
      decoded = new String(codec.decrypt(value));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return decoded;
  }

  /**
   * A missing package surfaces as NameNotFoundException and maps to false.
   */
  public static boolean isPackageInstalled(String packagename) {
    PackageManager pm = AppCore.getContext().getPackageManager();
    try {
      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static String getAndroidId() {
    String androidId = null;
    try {
      androidId = Settings.Secure.getString(AppCore.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
    }
    return androidId;
  }

  /**
   * The VPN/proxy check comes last, so "vpn" overrides "rooted" when both apply.
   */
  public static String getSecurityStatus() {
    String result = "none";
    boolean rooted = RootDetector.isRooted();
    if (rooted) result = "rooted";
    if (isVpnActive() || getProxyAddress() != null) result = "vpn";
    return result;
  }

  /**
   * Only an interface named tun0 that is up and has at least one address counts.
   */
  private static boolean isVpnActive() {
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
          continue;
        }
        if ("tun0".equalsIgnoreCase(intf.getName())) {
          return true;
        }
      }
    } catch (SocketException e) {
      return false;
    }
    return false;
  }

  /**
   * Returns the host, "host:port", or null. With host h and port 8080 it gives "h:8080"; with port
   * "0" it gives just h. A missing property throws inside the try, leaving whatever was set by
   * then.
   */
  private static String getProxyAddress() {
    String proxyAddress = null;
    try {
      String proxyHost = System.getProperty("http.proxyHost");
      String proxyPort = System.getProperty("http.proxyPort");
      proxyAddress = proxyHost;
      if (proxyHost.equalsIgnoreCase("null") || proxyHost.isEmpty()) {
        proxyAddress = null;
      }
      if (proxyPort.equalsIgnoreCase("null") || proxyPort.equalsIgnoreCase("0")) {
        //// do nothing
      } else {
        proxyAddress = proxyAddress + ":" + proxyPort;
      }
    } catch (Exception e) {

    }
    return proxyAddress;
  }

  /**
   * Below API 23 permissions are granted at install, so this is always true there.
   */
  public static boolean hasLocationPermission() {
    boolean check = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    check = check || AppCore.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    return check;
  }

  public static int dpToPx(int dp) {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    // Truncates the result: 5 dp at density 2.75 is 13.75, returned as 13.
    return (int) (dp * (displayMetrics.density));
  }

  /**
   * Tries the SIM country first, then the network country, then a reverse-geocoded last known
   * location. Returns an upper-case two-letter code from the SIM paths, otherwise the geocoder's
   * code, or null.
   */
  public static String getCountryCode() {
    TelephonyManager tm = (TelephonyManager) AppCore.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
      String iso = tm.getSimCountryIso();
      if (iso != null && iso.length() == 2) {
        countrySource = "Sim-" + iso.toUpperCase();
        return iso.toUpperCase();
      }

      // The network country is unreliable on CDMA phones, so it is skipped there.
      if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        iso = tm.getNetworkCountryIso();
        if (iso != null && iso.length() == 2) {
          countrySource = "Sim-" + iso.toUpperCase();
          return iso.toUpperCase();
        }
      }
    }

    if (!hasLocationPermission()) return null;
    String countryCodeValue = null;
    LocationManager locationManager = (LocationManager) AppCore.getContext().getSystemService(Context.LOCATION_SERVICE);
    Location location = null;
    // Providers are tried in order: GPS, passive, network. Only the cached last fix is used; no
    // new location is requested.
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
    if (location == null) {
      if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      }
      if (location == null) {
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
      }
    }
    if (location != null) {
      try {
        Geocoder gcd = new Geocoder(AppCore.getContext(), Locale.getDefault());
        // Blocking lookup. An IOException, for example with no network, falls through to return
        // null.
        List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses != null && addresses.size() > 0) {
          countryCodeValue = addresses.get(0).getCountryCode();
          if (countryCodeValue != null) {
            countrySource = "GPS-" + countryCodeValue;
            return countryCodeValue;
          }
        }
      } catch (IOException ignored) {

      }
    }
    return countryCodeValue;
  }

  public static String getDeviceModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Case-sensitive prefix test. Maker "X" with model "X 1" gives "X 1"; model "Y" gives "X Y".
    if (model.startsWith(manufacturer)) {
      return model;
    } else {
      return manufacturer + " " + model;
    }
  }

  public static void launchApp(String packageName) {
    Intent intent = AppCore.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent != null) {
      AppCore.getContext().startActivity(intent);
    }
  }

  public static String getAdvertisingId() {
    return advertisingId;
  }

  public static void sendSupportEmail(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
    intent.putExtra(Intent.EXTRA_SUBJECT, "Cannot continue to use the app");
    intent.putExtra(Intent.EXTRA_TEXT, "Info for us to assist you:\n " +
        LockManager.getUserId(activity.getApplicationContext()) + "\n" +
        AppUtils.getPackageName(activity.getApplicationContext()) + ", " +
        AppUtils.getDeviceModel());
    activity.startActivity(Intent.createChooser(intent, "Send email..."));
  }

  /**
   * Tries Messenger first, then the Facebook app, then the web page. If no handler accepts the
   * deep link, it falls back to the web URL.
   */
  public static void openFacebook(Context context) {
    if (AppUtils.isPackageInstalled("com.facebook.orca")) {
      try {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("fb://messaging/" + SystemTools.getFacebookPageId())));
      } catch (ActivityNotFoundException e) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://www.facebook.com/" + SystemTools.getFacebookPageId())));
      }
    } else if (AppUtils.isPackageInstalled("com.facebook.katana")) {
      try {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("fb://page/" + SystemTools.getFacebookPageId())));
      } catch (ActivityNotFoundException e) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://www.facebook.com/" + SystemTools.getFacebookPageId())));
      }
    } else {
      context.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("http://www.facebook.com/" + SystemTools.getFacebookPageId())));
    }
  }

  /**
   * Comma-joined string of security status, country source, OS release and fingerprint. A country
   * source that is still null appears as the text "null". Unlike getSecurityStatus, proxies are
   * not checked here.
   */
  public static String getDeviceInfo() {
    StringBuilder dci = new StringBuilder();
    String secStatus = RootDetector.isRooted() ? "Rooted" : "Normal";
    if (isVpnActive()) secStatus = "Vpn";
    dci.append(secStatus + ",")
      .append(countrySource + ",")
      .append(Build.VERSION.RELEASE + ",")
      .append(BuildInfo.getFingerprint());
    return dci.toString();
  }

  public static String base64Encode(String data) {
    byte[] bytes;
    try {
      bytes = data.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return data;
    }
    // NO_WRAP keeps the output on one line. UTF-8 is always supported, so the raw-data fallback
    // above is not reached.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  public static String getLanguageCode() {
    int languageId = -1;
    // Keeps only the primary subtag. Locale reports Indonesian under the legacy code "in", which
    // is why both "in" and "id" appear.
    String tempGlob = Locale.getDefault().getLanguage().split("[-_]+")[0];
    switch (tempGlob) {
      case "en":
        languageId = 0;
        break;
      case "es":
        languageId = 1;
        break;
      case "fr":
        languageId = 2;
        break;
      case "ru":
        languageId = 3;
        break;
      case "vi":
        languageId = 4;
        break;
      case "in":
        languageId = 12;
        break;
      case "id":
        languageId = 5;
        break;
      case "jp":
        languageId = 6;
        break;
      case "cn":
        languageId = 7;
        break;
      case "ms":
        languageId = 8;
        break;
      case "ko":
        languageId = 9;
        break;
      case "ja":
        languageId = 10;
        break;
      case "zh":
        languageId = 11;
        break;
    }
    // Ids 0 to 9 return the code unchanged. "ja" maps to "jp", "zh" to "cn" and "in" to "id"; any
    // other language falls back to "en".
    if (languageId == 0
        || languageId == 1
        || languageId == 2
        || languageId == 3
        || languageId == 4
        || languageId == 5
        || languageId == 6
        || languageId == 7
        || languageId == 8
        || languageId == 9) {
      return tempGlob;
    }
    if (languageId == 10) {
      return "jp";
    }
    if (languageId == 11) {
      return "cn";
    }
    if (languageId == 12) {
      return "id";
    }
    return "en";
  }

  /**
   * Returns true below API 23 or with no context to check. Otherwise it returns false at the first
   * permission not granted.
   */
  public static boolean hasAllPermissions(Context context) {
    boolean isAllSpecialPermissionsOk = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (context == null) return true;
      if (AppUtils.requiredPermissions == null) return true;
      for (String permission : AppUtils.requiredPermissions) {
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          isAllSpecialPermissionsOk = false;
          break;
        }
      }
    }
    return isAllSpecialPermissionsOk;
  }
}
