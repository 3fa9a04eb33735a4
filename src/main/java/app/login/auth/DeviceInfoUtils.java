/*
 * Static helpers that gather device and app details for requests: pixel conversion, a user-agent
 * string, Base64 and MD5 encoding, a location header, and a base parameter set with its
 * query-string form. buildQueryString builds on buildBaseParams, which reads two ids from SpHelper
 * and uses getAppVersion and getAppName. Most helpers catch their own exceptions and return an
 * empty, null or fallback value instead of throwing. The location listener and provider are static
 * state shared between calls of updateLocationHeader.
 */
package app.login.auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.welronia.yp.onelogin.QPOneLogin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DeviceInfoUtils {

    /**
     * Scales dp by screen density and adds 0.5 before the int cast to round to nearest, e.g.
     * density 2.75 and 10 dp gives 27.5 + 0.5 = 28 px.
     */
    public static int dp2px(Context context, float f) {
        return (int) ((context.getResources().getDisplayMetrics().density * f) + 0.5f);
    }


    public static String getUserAgent(Context context) {
        String ua = "";
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("Mozilla/5.0 (Linux; Android ").append(android.os.Build.VERSION.RELEASE).append("; ")
                    .append(android.os.Build.MODEL).append(" ").append(android.os.Build.DEVICE).append(") ")
                    .append(QPOneLogin.getInstance().getSDKVersion())
                    .append(" Language/").append(Locale.getDefault().getLanguage());
            // Removes every character outside 0x00 to 0x7F, so non-ASCII letters in a model or
            // device name are dropped rather than sent.
            ua = builder.toString().replaceAll("[^\\x00-\\x7F]", "");
        } catch (Exception e) {
            Logger.error("getUA error = " + e.toString());
            // Fixed fallback, used only when building the string throws.
            ua = "Mozilla/5.0 (Linux; Android 9; MI 6 Build/PKQ1.190118.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/74.0.3729.136 Mobile Safari/537.36";
        }
        return ua;
    }

    /**
     * Returns the UTF-8 bytes of text as single-line, URL-safe Base64 (- and _ in place of + and
     * /, no line breaks); an unsupported encoding leaves the empty result set below, and a null
     * text throws NullPointerException, which is not caught.
     */
    public static String base64Encode(String text) {
        String encoded = "";
        try {
            //1.将要编码的字符串转成字节数组；
            byte[] bytes = text.getBytes("UTF-8");
            //2.对应的数组进行编码处理；
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (UnsupportedEncodingException e) {

        }
        return encoded;

    }

    /**
     * Set while updates are registered and cleared by the first location fix or by the one-second
     * timer, whichever comes first; a call made while it is set reuses the same listener.
     */
    public static LocationListener locationListener;
    public static String locationProvider;

    /**
     * Works asynchronously: it returns at once, and the x-location entry (lat=..,lon=..) is put
     * into headers about a second later on a background thread, only if both fine and coarse
     * permissions are granted and a last known network location exists; a caller reading headers
     * right after return will not see it yet.
     */
    public static void updateLocationHeader(final Context context, final Map<String, String> headers) {
        try {
            int checkLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            int checkLocationPermissionC = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkLocationPermission != PackageManager.PERMISSION_GRANTED
                    || checkLocationPermissionC != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Get the location manager
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            locationProvider = "network";
            if (null == locationProvider || TextUtils.isEmpty(locationProvider)) {
                return;
            }
            if (null == locationListener) {
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (locationListener != null) {
                            locationManager.removeUpdates(locationListener);
                        }
                        locationListener = null;
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                };
            }
            // Zero minimum time and distance ask for updates as often as the provider gives them,
            // which can refresh the last known location read after the wait.
            locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
            // Stop listening after a second, then put the last known location into the headers
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Unregisters the listener if no fix arrived during the wait; if
                    // onLocationChanged already ran, it has removed and cleared it.
                    if (locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                        locationListener = null;
                    }
                    // Read after the wait so a fix from the update window can be included; a null
                    // location leaves headers untouched.
                    Location location = locationManager.getLastKnownLocation(locationProvider);
                    if (location != null) {
                        headers.put("x-location", "lat=" + location.getLatitude() + ",lon=" + location.getLongitude());
                    }
                }
            }).start();
        } catch (Exception e) {
            Logger.error("updateLocationHeader e = " + e.toString());
        }
    }

    /**
     * 生成MD5串
     */
    public static String md5(String string) {
        byte[] hash;
        // Both failure paths return null rather than a string, so callers must check for null.
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // Each byte becomes two lowercase hex digits: toHexString drops a leading zero, so one is
        // added when the high nibble is 0 (0x0A gives a, written 0a), and masking with 0xFF makes
        // -1 give ff rather than ffffffff.
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xF0) == 0) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Collects app, SDK, OS and device fields into one JSON object; the two ids come from SpHelper
     * and default to empty strings when never stored, and an exception part-way returns the fields
     * put so far.
     */
    public static JSONObject buildBaseParams(Context context) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("captchaId", SpHelper.getInstance(context).getString("KEY_STRING_APP_ID", ""));
            jsonObj.put("clientId", SpHelper.getInstance(context).getString("KEY_STRING_CLIENT_ID", ""));
            jsonObj.put("appVersion", getAppVersion(context));
            jsonObj.put("sdkVersion", QPOneLogin.getInstance().getSDKVersion());
            jsonObj.put("systemVersion", Build.VERSION.RELEASE);
            jsonObj.put("os", "Android");
            jsonObj.put("packageName", context.getPackageName());
            jsonObj.put("appName", DeviceInfoUtils.getAppName(context));
            jsonObj.put("device_brand", android.os.Build.BRAND);
            jsonObj.put("phoneModel", android.os.Build.BRAND + " " + android.os.Build.MODEL + " " + Build.DEVICE);
        } catch (Exception e) {

        }

        return jsonObj;
    }

    /**
     * Joins every base parameter as key=value pairs, each ending with a semicolon, e.g.
     * os=Android;packageName=...; only appName is URL-encoded, other values are copied as they
     * are, and an exception stops with the pairs written so far.
     */
    public static String buildQueryString(Context context) {
        StringBuilder buffer = new StringBuilder();
        try {
            JSONObject baseParams = DeviceInfoUtils.buildBaseParams(context);
            Iterator<String> iterator = baseParams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = (String) baseParams.get(key);
                if (TextUtils.equals(key, "appName")) {
                    value = URLEncoder.encode(value, "UTF-8");
                }
                buffer.append(key).append("=").append(value).append(";");
            }
        } catch (Exception e) {

        }
        return buffer.toString();
    }

    /**
     * Returns this app's versionName, or "unknown" when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknown";
        }
        return packInfo.versionName;
    }

    /**
     * Reads the app label from its ApplicationInfo; any failure, including a label that is not a
     * String, leaves "unknown".
     */
    public static String getAppName(Context context) {
        String name = "unknown";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            name = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {

        }
        return name;
    }

}
