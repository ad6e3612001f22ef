/*
 * Static helpers for the push client, covering persisted settings, device identity,
 * duplicate-message tracking, FCM token retrieval and broadcast routing. Where settings are stored
 * depends on the boolean KEY_IS_ENCRYPTION in the .USER_PUSH_CONFIG file, which defaults to true.
 * When it is false, every put and get goes to that user file. Otherwise values live in
 * .PUSH_CONFIG_40, reads fall back to the legacy .PUSH_CONFIG file for missing keys, and string
 * entries pass through CipherHelper while KEY_IS_SECURITY is on. Broadcast routing shares the
 * static maps: registerReceiverPaths fills pathsMap with receiver class names, and
 * sendBroadcastWithReceiver and sendLocalBroadcast instantiate those classes by reflection,
 * register them with LocalBroadcastManager and keep them in receiversMap or localReceivers so
 * later calls reuse them.
 */
package app.push.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import m.client.push.library.receiver.GcmActionReceiver;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.receiver.UpnsActionReceiver;

import app.push.common.DebugLog;
import app.push.common.PushConfig;
import push.PushManager2;
import app.push.manager.ConnectionManager;
import app.push.network.NetworkChecker;
import callback.TokenListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Declared abstract and holding only static members, so it is used through the class and never
 * instantiated.
 */
public abstract class PushUtils {
    /*
     * In-memory values, keys and values encrypted when security is enabled
     */
    public static HashMap cachedValues = new HashMap();
    /**
     * Holds the last id given to setStbId; saveCredentials sets it when the JSON carries a
     * non-empty STB_ID.
     */
    public static String stbId;

    /**
     * In-memory device id set by setDeviceId or saveCredentials; getStbDeviceId returns it, and
     * getDeviceId stores it as DEVICE_ID for the stb device type.
     */
    public static String deviceId;

    /**
     * When true, RefreshTokenTask sends token failures and exceptions to ErrorReporter.
     */
    public static boolean debugMode;

    /*
     * Registered receivers by path key
     */
    public static HashMap receiversMap = new HashMap();
    /*
     * Receiver class names by path key
     */
    public static HashMap pathsMap = new HashMap();

    public static String UPNS_PREFIX = ".UPNS_";

    public static String GCM_PREFIX = ".GCM_";

    /*
     * for local broadcast
     */
    public static HashMap localPaths = new HashMap();
    /**
     * Maps an action suffix to the receiver instances sendLocalBroadcast has registered with
     * LocalBroadcastManager; a non-empty list stops that method from registering again for the
     * suffix.
     */
    public static HashMap localReceivers = new HashMap();

    /**
     * Stored booleans are never encrypted. The value goes to the user file when KEY_IS_ENCRYPTION,
     * read from that same file with default true, is false; otherwise it goes to .PUSH_CONFIG_40.
     * Errors, including a null context, are logged and not thrown.
     */
    public static void putBooleanStorage(String key, boolean value, Context context) {

        if (!getUserBoolean("KEY_IS_ENCRYPTION", context, true)) {
            PushUtils.putUserBoolean(key, value, context);
            return;
        }

        try {
            // commit writes synchronously, so the value is on disk before the method returns;
            // MODE_MULTI_PROCESS asks the platform to reload the file when another process of the
            // app has changed it.
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Same routing as putBooleanStorage, for an int.
     */
    public static void putIntStorage(String key, int value, Context context) {
        if (!getUserBoolean("KEY_IS_ENCRYPTION", context, true)) {
            PushUtils.putUserInt(key, value, context);
            return;
        }
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS).edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Same routing as putBooleanStorage, for a long.
     */
    public static void putLongStorage(String key, long value, Context context) {
        if (!getUserBoolean("KEY_IS_ENCRYPTION", context, true)) {
            PushUtils.putUserLong(key, value, context);
            return;
        }

        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS).edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Strings are the only stored type that can be encrypted. When KEY_IS_SECURITY holds, both the
     * key and the value pass through CipherHelper, so the entry can only be found by a reader that
     * encrypts the key the same way, as getStoredStringWithDefault does.
     */
    public static void putStringStorage(String key, String value, Context context) {

        if (!getUserBoolean("KEY_IS_ENCRYPTION", context, true)) {
            PushUtils.putUserString(key, value, context);
            return;
        }
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS).edit();

            if (PushUtils.isSecurityEnabled(context)) {
                CipherHelper cipher = CipherHelper.getInstance(context);

                // If the cipher throws, the write still goes ahead with the key and value as they
                // stand at that point.
                try {
                    key = cipher.encrypt(key);
                    value = cipher.encrypt(value);
                } catch (Exception e) {
                    DebugLog.debug("setStringToStorage", "setStringToStorage packge: " + " - key: " + key + " - value: " + value);
                }
            }

            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Lookup order: .PUSH_CONFIG_40 when it holds the key, then the legacy .PUSH_CONFIG file, then
     * defaultValue. With KEY_IS_ENCRYPTION off, only the user file is read. Any exception yields
     * defaultValue.
     */
    public static boolean getStoredBoolean(String key, Context context, boolean defaultValue) {
        if (!getUserBoolean("KEY_IS_ENCRYPTION", context, true)) {
            return PushUtils.getUserBoolean(key, context, defaultValue);
        }

        Boolean ret = defaultValue;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);

            // contains is checked first so that a value stored in the new file, even one equal to
            // the default, takes precedence over the legacy file.
            if (prefs.contains(key)) {
                ret = prefs.getBoolean(key, defaultValue);
            } else {
                SharedPreferences legacyPrefs = PushUtils.getLegacyPrefs(context);
                if (legacyPrefs != null) {
                    ret = legacyPrefs.getBoolean(key, defaultValue);
                }
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return ret;
    }

    /**
     * Same lookup order as getStoredBoolean, for an int.
     */
    public static int getStoredInt(String key, Context context, int defaultValue) {

        if (!getUserBoolean("KEY_IS_ENCRYPTION", context, true)) {
            return PushUtils.getUserInt(key, context, defaultValue);
        }

        int ret = defaultValue;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);

            if (prefs.contains(key)) {
                ret = prefs.getInt(key, defaultValue);
            } else {
                SharedPreferences legacyPrefs = PushUtils.getLegacyPrefs(context);
                if (legacyPrefs != null) {
                    ret = legacyPrefs.getInt(key, defaultValue);
                }
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return ret;
    }

    /**
     * A missing key reads as 0, and callers such as getMqttKeepAliveInterval treat 0 as unset.
     */
    public static long getStoredLong(String key, Context context) {
        try {
            return getStoredLongWithDefault(key, context, 0);
        } catch (Exception e) {
            DebugLog.logException(e);
            return 0;
        }
    }

    /**
     * Same lookup order as getStoredBoolean, for a long.
     */
    public static long getStoredLongWithDefault(String key, Context context, long defaultValue) {

        if (!getUserBoolean("KEY_IS_ENCRYPTION", context, true)) {
            return PushUtils.getUserLong(key, context, defaultValue);
        }

        long ret = defaultValue;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);

            if (prefs.contains(key)) {
                ret = prefs.getLong(key, defaultValue);
            } else {
                SharedPreferences legacyPrefs = PushUtils.getLegacyPrefs(context);
                if (legacyPrefs != null) {
                    ret = legacyPrefs.getLong(key, defaultValue);
                }
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return ret;
    }

    /**
     * Missing keys read as "". The PHONENUM key reads as "" whenever USE_PHONE_NUMBER is false,
     * regardless of the stored content.
     */
    public static String getStoredString(String key, Context context) {
        try {
            if (!TextUtils.isEmpty(key) && key.equals("PHONENUM") && !usePhoneNumber(context)) {
                return "";
            }
            return getStoredStringWithDefault(key, context, "");
        } catch (Exception e) {
            DebugLog.logException(e);
            return "";
        }
    }

    /**
     * A null context returns defaultValue. With security on, the key is encrypted and looked up in
     * the new file and then the legacy file, and the value found is decrypted. If any cipher step
     * throws, the lookup is repeated with the plain key, so entries stored under an unencrypted
     * key are still found.
     */
    public static String getStoredStringWithDefault(String key, Context context, String defaultValue) {

        if (context == null) {
            return defaultValue;
        }

        if (!getUserBoolean("KEY_IS_ENCRYPTION", context, true)) {
            return PushUtils.getUserString(key, context, defaultValue);
        }

        String ret = defaultValue;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);

            if (PushUtils.isSecurityEnabled(context)) {
                try {
                    CipherHelper cipher = CipherHelper.getInstance(context);
                    String encryptedKey = cipher.encrypt(key);
                    if (prefs.contains(encryptedKey)) {
                        ret = cipher.decrypt(prefs.getString(encryptedKey, defaultValue));

                    } else {
                        SharedPreferences legacyPrefs = PushUtils.getLegacyPrefs(context);
                        if (legacyPrefs != null) {
                            // When the legacy file lacks the encrypted key, getString returns
                            // defaultValue, and that default is then passed to decrypt; if decrypt
                            // throws, the plain-key branch below runs.
                            ret = cipher.decrypt(legacyPrefs.getString(encryptedKey, defaultValue));
                        }
                    }

                } catch (Exception e) {
                    DebugLog.debug("getStringFromStorage", "getStringFromStorage packge: " + context.getPackageName() + " - key: " + key + " - value: " + ret);
                    // Same new-then-legacy order as above, using the key and the stored value
                    // unchanged.
                    if (prefs.contains(key)) {
                        ret = prefs.getString(key, defaultValue);
                    } else {
                        SharedPreferences legacyPrefs = PushUtils.getLegacyPrefs(context);
                        if (legacyPrefs != null) {
                            ret = legacyPrefs.getString(key, defaultValue);
                        }
                    }
                }
            } else {
                if (prefs.contains(key)) {
                    ret = prefs.getString(key, defaultValue);
                } else {
                    SharedPreferences legacyPrefs = PushUtils.getLegacyPrefs(context);
                    if (legacyPrefs != null) {
                        ret = legacyPrefs.getString(key, defaultValue);
                    }
                }
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return ret;
    }

    /**
     * Stores only in the static cachedValues map, never on disk, so the value is gone once the
     * process ends. With security on, the key and value are encrypted first, which matches
     * getCachedValue.
     */
    public static void putCachedValue(Context context, String key, String value){
        if (context == null) {
            return;
        }
        if(PushUtils.isSecurityEnabled(context)){
            CipherHelper cipher = CipherHelper.getInstance(context);
            try {
                key = cipher.encrypt(key);
                value = cipher.encrypt(value);
            } catch (Exception e) {
                DebugLog.debug("setStringToStorage", "setStringToStorage packge: " + " - key: " + key + " - value: " + value);
            }
        }
        // Recreates the map if the public field has been set to null.
        if(cachedValues == null){
            cachedValues = new HashMap();
        }
        cachedValues.put(key, value);
    }

    /**
     * A null context returns "" rather than defaultValue. With security on, the key is encrypted
     * to find the entry and the value is decrypted. A cipher error leaves defaultValue as the
     * result.
     */
    public static String getCachedValue(Context context, String key, String defaultValue){
        String ret = defaultValue;
        if (context == null) {
            return "";
        }

        if(PushUtils.isSecurityEnabled(context)){

            CipherHelper cipher = CipherHelper.getInstance(context);

            try {
                key = cipher.encrypt(key);

                if(cachedValues != null && cachedValues.containsKey(key)){
                    ret = cipher.decrypt((String)cachedValues.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else{
            if(cachedValues != null && cachedValues.containsKey(key)){
                ret = (String)cachedValues.get(key);
            }
        }

        return ret;
    }

    /**
     * The value is in milliseconds, as the parameter name states.
     */
    public static void setCbsConnectionInterval(long msec, Context context) {
        putLongStorage("CBS_LASTCONNECTION_INTERVAL", msec, context);
    }

    /**
     * Get the stored MQTT keep alive interval, 180 if none is stored.
     */
    public static long getMqttKeepAliveInterval(Context context) {
        // A stored 0 cannot be told apart from no value, so it also yields 180.
        long interval = getStoredLong("KEY_MQTT_KEEPALIVE_INTERVAL", context);
        return (interval == 0) ? 180 : interval;
    }


    /**
     * Check whether the configured push version is above 4.0
     *
     * @return boolean 'true' if the version is above 4.0.\n else, 'false'
     */
    public static boolean isVersionAboveFour(Context context) {

        if (context == null) {
            return false;
        }

        try {
            PushConfig account = ConnectionManager.getInstance().getConfig(context);
            String version = account.getVersion();
            // 4.0EE is rewritten so that it parses as a number. 4.0 itself gives false because the
            // test is strictly greater than 4, while 4.1 gives true. A non-numeric version or a
            // null config ends in the catch and gives false.
            if ("4.0EE".equals(version)) {
                version = "4.0";
            }
            return Double.parseDouble(version) > 4;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Read back by isRefreshTokenRegistered with default false.
     */
    public static void setRefreshTokenRegistered(Context context, boolean registered) {
        DebugLog.info("refresh token : " + registered);
        putBooleanStorage("KEY_REFRESH_TOKEN_REGIST", registered, context);
    }

    public static boolean isRefreshTokenRegistered(Context context) {
        return getStoredBoolean("KEY_REFRESH_TOKEN_REGIST", context, false);
    }

    public static void setMqttKeepAliveWaitSecs(long secs, Context context) {
        putLongStorage("KEY_MQTT_KEEPALIVE_WAITSECS", secs, context);
    }

    public static void setMqttKeepAliveInterval(long secs, Context context) {
        putLongStorage("KEY_MQTT_KEEPALIVE_INTERVAL", secs, context);
    }

    /**
     * As with getMqttKeepAliveInterval, a missing or 0 value yields the default, here 10 seconds.
     */
    public static long getMqttKeepAliveWaitSecs(Context context) {
        long secs = getStoredLong("KEY_MQTT_KEEPALIVE_WAITSECS", context);
        return (secs == 0) ? 10 : secs;
    }

    public static void setKeepAliveInterval(long msec, Context context) {
        putLongStorage("KEEPALIVE_INTERVAL", msec, context);
    }

    public static void setBroadcastFcm(Context context, boolean isBroadcast) {
        DebugLog.info("setBroadcastFcm : " + isBroadcast);
        putBooleanStorage("KEY_BROADCAST_FCM", isBroadcast, context);
    }

    /**
     * Returns UNKNOWN only when the package lookup throws; a null versionName is returned as it
     * is.
     */
    public static String getAppVersionName(Context context) {

        String appVersionName = "UNKNOWN";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    /**
     * Returns the static deviceId field, not stbId; it is null until setDeviceId or
     * saveCredentials runs.
     */
    public static String getStbDeviceId() {
        DebugLog.debug("mStbDeviceId", "getStbDeviceId: " + deviceId);
        return deviceId;
    }

    public static void setStbId(String id) {
        DebugLog.debug("setStbId", "setStbId: " + id);
        stbId = id;
    }

    /**
     * Kids mode derives the id from ANDROID_ID on every call and bypasses storage. Otherwise a
     * stored DEVICE_ID takes priority, and only when it is empty is an id derived by device type
     * and saved, so the first derived value is reused on later calls.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }

        if (isForKids(context)) {
            return createAndroidIdUuidAlt(context);
        }

        String deviceType = ConnectionManager.getInstance().getConfig(context).getDeviceType();

        String device_uuid = getStoredString("DEVICE_ID", context);

        if (TextUtils.isEmpty(device_uuid)) {
            // mobile and any unrecognised type follow the same rule. Below Android P (API 28), the
            // id mixes ANDROID_ID with telephony ids. From P on, it is a name-based UUID of
            // ANDROID_ID alone.
            if (deviceType.equals("mobile")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    device_uuid = createDeviceUuid(context);
                } else {
                    device_uuid = createAndroidIdUuid(context);
                }

            } else if (deviceType.equals("mobile_old")) {
                // mobile_old stores the raw ANDROID_ID, and stb takes the in-memory deviceId.
                device_uuid = getLegacyAndroidId(context);

            } else if (deviceType.equals("stb")) {
                device_uuid = getStbDeviceId();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    device_uuid = createDeviceUuid(context);
                } else {
                    device_uuid = createAndroidIdUuid(context);
                }
            }

            putStringStorage("DEVICE_ID", device_uuid, context);
        }


        DebugLog.info("getDeviceId: " + device_uuid);

        return device_uuid;
    }

    /**
     * Kids mode returns getKidsPhoneNumber. With USE_PHONE_NUMBER off, the stored number is
     * cleared and "" is returned. Otherwise a stored number is reused; if there is none,
     * getLine1Number is read and stored even when empty, so an empty result is queried again on
     * the next call.
     */
    public static String getPhoneNumber(Context context) {

        if (context == null) {
            return "";
        }

        String phoneNumber = "";

        if (isForKids(context)) {
            return getKidsPhoneNumber(context);
        } else {
            if (!usePhoneNumber(context)) {
                putStringStorage("PHONENUM", "", context.getApplicationContext());
                return phoneNumber;
            }
            phoneNumber = getStoredString("PHONENUM", context.getApplicationContext());
            if (TextUtils.isEmpty(phoneNumber)) {
                try {
                    TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tMgr.getLine1Number() != null) {
                        phoneNumber = tMgr.getLine1Number();
                    }
                    putStringStorage("PHONENUM", phoneNumber, context.getApplicationContext());
                    return phoneNumber;
                } catch (Exception e) {
                    // Reaching the telephony service or reading the number can throw, for example
                    // SecurityException without the phone-state permission; that case returns ""
                    // and stores nothing.
                    return "";
                }
            } else {
                return phoneNumber;
            }
        }
    }

    /**
     * In ALL mode, when userType is anything other than user and pushType is FCM, the fixed id
     * GUEST is returned. Otherwise the stored CUID is returned, with the cuid argument as the
     * fallback when none is stored.
     */
    public static String getCuid(Context context, String cuid, String pushType) {

        PushConfig config = ConnectionManager.getInstance().getConfig(context);
        if (config.getMode().equals("ALL")) {
            if (!config.getUserType().equals("user")) {
                if (pushType.equals("FCM") || pushType.equals("FCM")) {
                    return "GUEST";
                }
            }
        }
        cuid = getStoredStringWithDefault("CUID", context, cuid);

        return cuid;
    }

    /**
     * Returns the raw ANDROID_ID setting without hashing; getDeviceId uses it for the mobile_old
     * device type.
     */
    public static String getLegacyAndroidId(Context context) {


        if (context == null) {
            return "";
        }

        String uuid = null;

        uuid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        DebugLog.info("createMobileDeviceUUID_OLD: " + uuid);

        return uuid;
    }

    /**
     * Check whether the UPNS service is running.<br/>
     *
     * @param context
     * @return boolean 'true' if The UPNS service is running\n;
     * else 'false'
     */
    public static boolean isServiceRunning(Context context) {

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // At most 100 running services are inspected.
            List<ActivityManager.RunningServiceInfo> runningServiceList = manager.getRunningServices(100);

            for (int i = 0; i < runningServiceList.size(); i++) {

                ActivityManager.RunningServiceInfo serviceInfo = runningServiceList.get(i);

                if (serviceInfo.service.getPackageName().equals(context.getPackageName())) {
                    if (serviceInfo.service.getClassName().equals("UPNSService"))
                        return true;
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return false;
    }

    /**
     * Routes an intent by its action. .ACTION_UPNS and .ACTION_GCM go to the matching dynamic
     * receiver through sendBroadcastWithReceiver. .ACTION_COMPLETED goes to local listeners and to
     * the system broadcast. Anything else goes to the service-handler receiver when its path is
     * known. registerReceiverPaths runs first so the lookups below find class names.
     */
    public static void sendActionBroadcast(Context context, Intent intent) {

        if (context == null) {
            return;
        }

        try {
            // These lines only log; an intent without extras throws here, and the exception is
            // ignored.
            String bundle = intent.getExtras().getString("BUNDLE");
            String eventType = intent.getExtras().getString("API_TYPE");
            DebugLog.debug("action : [" + intent.getAction() + "] bundle [" + bundle + "]" + "event type [" + eventType + "]");
        } catch (Exception e) {

        }
        PushConfig account = ConnectionManager.getInstance().getConfig(context);
        // GCM and FCM types register only the FCM receiver path, while other types register all
        // three.
        boolean isGcmType = account.getPushType().equals("GCM") || account.getPushType().equals("FCM");
        PushUtils.registerReceiverPaths(context, isGcmType);
        try {


            // contains is used rather than equals because actions carry the package name as a
            // prefix, as in <package>.ACTION_UPNS.
            if (intent.getAction().contains(".ACTION_UPNS")) {
                // forward to UPNS receiver
                String[] suffixArray = new String[1];
                suffixArray[0] = ".ACTION_UPNS";

                PushUtils.sendBroadcastWithReceiver(context, intent, "upns-action-receiver-path", suffixArray);

            } else if (intent.getAction().contains(".ACTION_GCM")) {
                // forward to FCM receiver
                String[] suffixArray = new String[1];
                suffixArray[0] = ".ACTION_GCM";

                PushUtils.sendBroadcastWithReceiver(context, intent, "fcm-action-receiver-path", suffixArray);

            } else if (intent.getAction().contains(".ACTION_COMPLETED")) {
                // sendLocalBroadcast returns true when receivers registered for .ACTION_COMPLETED
                // received the intent. In both branches the intent also goes out as a system
                // broadcast.
                boolean isSend = PushUtils.sendLocalBroadcast(context, ".ACTION_COMPLETED", intent);

                final String CLASS_PERMISSION = ".permission.MPUSH_PERMISSION";

                if (!isSend) {

                    boolean requirePermission = account.isPermissionRequired();
                    if (requirePermission) {
                        // With a permission required, only receivers holding
                        // <package>.permission.MPUSH_PERMISSION receive the ordered broadcast.
                        context.sendOrderedBroadcast(intent, context.getPackageName() + CLASS_PERMISSION);
                    } else {
                        context.sendBroadcast(intent);
                    }

                    // When no local receiver took the intent, it is also sent through
                    // LocalBroadcastManager to any receiver registered there for this action.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    boolean requirePermission = account.isPermissionRequired();
                    if (requirePermission) {
                        context.sendOrderedBroadcast(intent, context.getPackageName() + CLASS_PERMISSION);
                    } else {
                        context.sendBroadcast(intent);
                    }
                }
            } else {

                // Other actions, such as the start, stop and restart actions listed below, are
                // delivered only when service-handler-path is present in pathsMap.
                String strClassPath = (String) PushUtils.getPathsMap().get("service-handler-path");

                if (!TextUtils.isEmpty(strClassPath)) {
                    String[] suffixArray = new String[3];
                    suffixArray[0] = ".START_PUSHSERVICE";
                    suffixArray[1] = ".STOP_PUSHSERVICE";
                    suffixArray[2] = ".RESTART_PUSHSERVICE";

                    PushUtils.sendBroadcastWithReceiver(context, intent, "service-handler-path", suffixArray);
                }
            }

        } catch (Exception e) {

            // Any exception during routing, such as a null action, falls back to a system
            // broadcast of the intent that honours the permission setting.
            boolean requirePermission = account.isPermissionRequired();
            if (requirePermission) {

                try {
                    context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.MPUSH_PERMISSION");
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }

            } else {
                try {

                    context.sendBroadcast(intent);

                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }

    }

    /**
     * Delivers the intent through LocalBroadcastManager after making sure a receiver is registered
     * for path. suffixArray[0] selects extra receiver classes from localPaths, and each suffix
     * becomes a filter action of the form <package><suffix>. suffixArray must hold at least one
     * element.
     */
    public static void sendBroadcastWithReceiver(Context context, Intent intent, String path, String[] suffixArray) {

        try {
            IntentFilter intentFilter = null;
            BroadcastReceiver broadcastReceiver = null;

            PushManager2.getInstance().getPushConfig(context);

            String strClassPath = (String) PushUtils.getPathsMap().get(path);
            DebugLog.verbose(path + " path: " + strClassPath);

            // The flag is set before any of the sends below, so every copy delivered here carries
            // LOCAL_BROADCAST=TRUE.
            intent.putExtra("LOCAL_BROADCAST", "TRUE");
            ArrayList<String> localPaths = getLocalPaths(suffixArray[0]);
            if (localPaths != null && localPaths.size() > 0) {
                // Registration is keyed on path, so once a receiver is stored for that key no
                // further class is registered. The send inside the loop runs once per listed
                // class, and each send reaches every receiver registered for the action.
                for (String localPath : localPaths) {

                    broadcastReceiver = (BroadcastReceiver) Class.forName(localPath).newInstance();

                    intentFilter = new IntentFilter();
                    for (String suffix : suffixArray) {

                        intentFilter.addAction(context.getPackageName() + suffix);
                    }

                    if (!getReceiversMap().containsKey(path)) {

                        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
                        getReceiversMap().put(path, broadcastReceiver);
                    }

                    DebugLog.verbose(broadcastReceiver.getClass().getName());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else {
                // Without local paths, a receiver already stored for path means only a send is
                // needed. Otherwise the class named in pathsMap is created, registered once and
                // then sent to. If neither exists, the intent is not delivered.
                if (getReceiversMap().containsKey(path)) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else if (!TextUtils.isEmpty(strClassPath)) {
                    broadcastReceiver = (BroadcastReceiver) getReceiversMap().get(path);
                    if (broadcastReceiver == null) {
                        broadcastReceiver = (BroadcastReceiver) Class.forName(strClassPath).newInstance();

                        intentFilter = new IntentFilter();
                        for (String suffix : suffixArray) {

                            intentFilter.addAction(context.getPackageName() + suffix);
                        }

                        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
                        DebugLog.verbose(broadcastReceiver.getClass().getName());

                        getReceiversMap().put(path, broadcastReceiver);
                    }


                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

        } catch (Exception e) {
            // Reflection failures, such as a missing class, no public no-argument constructor or a
            // class that is not a BroadcastReceiver, are logged, and the remaining sends are
            // skipped.
            DebugLog.logException(e);
        }
    }

    /**
     * Returns "" in every case; getPhoneNumber uses it in kids mode.
     */
    public static String getKidsPhoneNumber(Context context) {
        return "";
    }

    /**
     * Adds default receiver class names to pathsMap without overwriting existing entries, so a
     * class name already present for a key is kept. FCM types add only the FCM action receiver;
     * other types add the service handler, FCM and UPNS receivers.
     */
    public static void registerReceiverPaths(Context context, boolean isFcmType) {
        if (context == null) {
            return;
        }
        // Register receiver class paths used for dynamic registration
        String[] pathKeys = null;
        if (isFcmType) {
            pathKeys = new String[]{"fcm-action-receiver-path"};
            String[] pathValues = new String[]{GcmActionReceiver.class.getCanonicalName()};

            if (!PushUtils.getPathsMap().containsKey(pathKeys[0])) {
                PushUtils.getPathsMap().put(pathKeys[0], pathValues[0]);
                DebugLog.verbose(pathValues[0]);
            }
        } else {
            pathKeys = new String[]{"service-handler-path", "fcm-action-receiver-path", "upns-action-receiver-path"};
            String[] pathValues = new String[]{ServiceHandleReceiver.class.getCanonicalName(), GcmActionReceiver.class.getCanonicalName(), UpnsActionReceiver.class.getCanonicalName()};

            for (int i = 0; i < pathKeys.length; i++) {
                if (!PushUtils.getPathsMap().containsKey(pathKeys[i])) {
                    PushUtils.getPathsMap().put(pathKeys[i], pathValues[i]);
                    DebugLog.verbose(pathValues[i]);
                }
            }
        }
    }

    /**
     * Blocks the calling thread, and Tasks.await throws IllegalStateException on the main thread.
     * Without a sender id, it waits for the default instance id token. With a sender id, it asks
     * getToken for that sender and retries while the result is empty. An ExecutionException or
     * IOException leaves the token as "" or as whatever getToken last returned.
     */
    public static String getFcmToken(Context context, PushConfig account) {
        String token = "";
        if (account == null) {
            // A null account is replaced by the current config from ConnectionManager.
            account = ConnectionManager.getInstance().getConfig(context);
        }
        if (TextUtils.isEmpty(account.getSenderId())) {
            com.google.firebase.iid.FirebaseInstanceId instance = com.google.firebase.iid.FirebaseInstanceId.getInstance();
            Task<InstanceIdResult> task = instance.getInstanceId();
            try {
                Tasks.await(task);
                token = task.getResult().getToken();
                DebugLog.warn(token);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                token = FirebaseInstanceId.getInstance().getToken(account.getSenderId(), "FCM");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(token)) {
                // Up to five retries with no delay between them, six attempts counting the one
                // above; the first non-empty token is returned at once.
                for (int i = 0; i < 5; i++) {
                    try {
                        token = FirebaseInstanceId.getInstance().getToken(account.getSenderId(), "FCM");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(token)) {
                        return token;
                    }
                }
            } else {
                return token;
            }
        }

        return token;
    }

    /**
     * A feature with no stored value counts as enabled; the read goes through getStoredBoolean, so
     * it follows the same file routing.
     */
    public static boolean isEnabled(String feature, Context context) {
        boolean enabled = true;
        try {
            enabled = PushUtils.getStoredBoolean(feature, context, true);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return enabled;
    }

    public static HashMap getReceiversMap() {
        return receiversMap;
    }

    /**
     * Defaults to true, so strings are encrypted unless KEY_IS_SECURITY is stored as false. The
     * flag is a boolean and is itself never encrypted.
     */
    public static boolean isSecurityEnabled(Context context) {
        return PushUtils.getStoredBoolean("KEY_IS_SECURITY", context, true);
    }

    public static HashMap getPathsMap() {
        return pathsMap;
    }

    /**
     * Returns the list previously stored for the action, or null if there was none, as HashMap.put
     * does.
     */
    public static List putLocalReceivers(String action, List receivers) {
        return (List) localReceivers.put(action, receivers);
    }

    public static List getLocalReceivers(String action) {
        return ((List) localReceivers.get(action));
    }

    public static void putLocalPaths(String action, ArrayList paths) {
        localPaths.put(action, paths);
    }

    /**
     * Maps an action suffix to the receiver class names that sendLocalBroadcast and
     * sendBroadcastWithReceiver instantiate; an unknown action gives null.
     */
    public static ArrayList getLocalPaths(String action) {
        return ((ArrayList) localPaths.get(action));
    }

    /**
     * Reads the user file directly, with no legacy fallback and no encryption. This file also
     * holds KEY_IS_ENCRYPTION, which decides whether the other storage methods use it. A null
     * context ends in the catch and yields defaultValue.
     */
    public static boolean getUserBoolean(String key, Context context, boolean defaultValue) {
        boolean ret = defaultValue;
        try {
            ret = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).getBoolean(key, defaultValue);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return ret;
    }

    /**
     * Like getUserBoolean, any error yields defaultValue.
     */
    public static int getUserInt(String key, Context context, int defaultValue) {
        int ret = defaultValue;
        try {
            ret = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).getInt(key, defaultValue);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return ret;
    }

    public static long getUserLong(String key, Context context, long defaultValue) {
        long ret = defaultValue;
        try {
            ret = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).getLong(key, defaultValue);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return ret;
    }

    public static String getUserString(String key, Context context, String defaultValue) {
        String ret = defaultValue;
        try {
            ret = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).getString(key, defaultValue);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return ret;
    }

    /**
     * Writes straight to the user file with commit; storing KEY_IS_ENCRYPTION as false here sends
     * all later storage calls to this file.
     */
    public static void putUserBoolean(String key, boolean value, Context context) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public static void putUserInt(String key, int value, Context context) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public static void putUserLong(String key, long value, Context context) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public static void putUserString(String key, String value, Context context) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Reads of .PUSH_CONFIG_40 fall back to this file for missing keys; no method in this class
     * writes to it.
     */
    public static SharedPreferences getLegacyPrefs(Context context) {

        if (context == null) {
            return null;
        }

        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG", Context.MODE_MULTI_PROCESS);
    }

    /**
     * A null context counts as allowed, and an unset value defaults to true.
     */
    public static boolean usePhoneNumber(Context context) {

        if (context == null) {
            return true;
        }

        return getStoredBoolean("USE_PHONE_NUMBER", context, true);
    }

    /**
     * Keeps KEY_FCM_SEQNOS as a JSON array of {id, time} objects, newest first. The new entry goes
     * first, and older entries are kept only if they are under 24 hours old and have a non-empty
     * id different from seqno, so a repeated id moves to the front with a fresh time. Example: a
     * stored [{id 7, 25h old}, {id 8, 1h old}] plus seqno 9 gives [{id 9, now}, {id 8}].
     */
    public static void saveFcmSeqno(Context context, String seqno) {

        if (context == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("id", seqno);
            object.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String prevSeqno = PushUtils.getStoredStringWithDefault("KEY_FCM_SEQNOS", context, "");
            DebugLog.debug("get fcm seqnos ", prevSeqno);
            JSONArray array = null;
            if (!TextUtils.isEmpty(prevSeqno)) {
                array = new JSONArray(prevSeqno);
            } else {
                array = new JSONArray();
            }
            JSONArray newArray = new JSONArray();
            newArray.put(object);
            // An entry with no time reads as 0 and is therefore dropped as expired.
            for (int i = 0; i < array.length(); i++) {
                JSONObject oldObject = array.getJSONObject(i);
                long time = oldObject.optLong("time");
                String id = oldObject.optString("id");
                if (!PushUtils.isExpired(24, time)) {
                    if (!TextUtils.isEmpty(id)) {
                        if (!id.equals(seqno)) {
                            newArray.put(oldObject);
                        }
                    }
                }
            }
            DebugLog.debug("fcm seqnos", newArray.toString());
            PushUtils.putStringStorage("KEY_FCM_SEQNOS", newArray.toString(), context);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Compares whole elapsed hours with the limit. With hours 24, an age of 23h59m is not expired
     * and 24h00m is. A future prevTime gives a negative age and is not expired.
     */
    public static boolean isExpired(int hours, long prevTime) {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - prevTime;
        // Integer division by 3,600,000 ms drops the remainder, so 90 minutes counts as 1 hour.
        int hour = (int) (diff / (1000l * 60l * 60l));
        if (hour >= hours) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null, empty or "0" seqno is never reported as seen. Stored entries match by id regardless
     * of age, because expiry applies only when saveFcmSeqno rewrites the list.
     */
    public static boolean hasFcmSeqno(Context context, String seqno) {

        if (context == null) {
            return false;
        }

        if (TextUtils.isEmpty(seqno)) {
            return false;
        }
        if (seqno.equals("0")) {
            return false;
        }
        String prevSeqno = PushUtils.getStoredStringWithDefault("KEY_FCM_SEQNOS", context, "");
        try {
            if (!TextUtils.isEmpty(prevSeqno)) {
                JSONArray array = new JSONArray(prevSeqno);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        String recentSeqno = object.optString("id");
                        if (seqno.equals(recentSeqno)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    /**
     * Looks only at the data field named message. The result is true when it contains DOZ_DUMMY,
     * or both appid and seqno, as plain substrings of the raw text without JSON parsing.
     */
    public static boolean isMorpheusPush(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String msgData = data.get("message");
        boolean isMorpheus = false;
        try {
            if (!TextUtils.isEmpty(msgData)) {
                if (msgData.contains("DOZ_DUMMY")) {
                    isMorpheus = true;
                } else if (msgData.contains("appid") && msgData.contains("seqno")) {
                    isMorpheus = true;
                }
            }
        } catch (Exception e) {

        }
        if (isMorpheus)
            DebugLog.info("morpheus push : true");
        return isMorpheus;
    }

    /**
     * UPNS and UPNC count alike; a null type throws NullPointerException.
     */
    public static boolean isUpnsType(String type) {

        boolean isUpnc = false;

        if (type.equals("UPNS")) {
            isUpnc = true;

        } else if (type.equals("UPNC")) {
            isUpnc = true;
        }

        return isUpnc;
    }

    /**
     * The flag is read as a string, not a boolean, so a stored " TRUE " counts as true after
     * lowercasing and trimming. Any other text, or a missing key, gives false.
     */
    public static boolean isForKids(Context context) {
        boolean ret = false;
        String isForKids = PushUtils.getStoredStringWithDefault("KEY_IS_FOR_KIDS", context, "false");
        if (!TextUtils.isEmpty(isForKids)) {
            isForKids = isForKids.toLowerCase();
            isForKids = isForKids.trim();
            ret = Boolean.parseBoolean(isForKids);
        }

        return ret;
    }

    /**
     * Keeps KEY_UPNS_SEQNOS as a comma-separated list of at most ten ids, oldest first. A new id
     * is appended and the oldest is dropped once there are more than ten; an id already present
     * leaves the list unchanged. Example: "1,...,10" plus 11 gives "2,...,11".
     */
    public static void saveUpnsSeqno(Context context, String seqno) {

        if (context == null) {
            return;
        }

        try {
            String prevSeqno = PushUtils.getStoredStringWithDefault("KEY_UPNS_SEQNOS", context, "");

            StringBuffer buffer = new StringBuffer();
            if (TextUtils.isEmpty(prevSeqno)) {
                buffer.append(seqno);
            } else {
                String[] prevSeqnos = prevSeqno.split(",");

                // The list is copied into an ArrayList because Arrays.asList is fixed-size and
                // would reject add and remove.
                ArrayList<String> list = new ArrayList(Arrays.asList(prevSeqnos));

                if (!list.contains(seqno)) {
                    list.add(seqno);

                    if (list.size() > 10) {
                        list.remove(0);
                    }
                }
                // All entries but the last are joined with commas, then the last is appended
                // alone, so there is no trailing comma.
                for (int i = 0; i < list.size() - 1; i++) {
                    buffer.append(list.get(i));
                    buffer.append(",");
                }
                buffer.append(list.get(list.size() - 1));
            }

            PushUtils.putStringStorage("KEY_UPNS_SEQNOS", buffer.toString(), context);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Uses the same guards as hasFcmSeqno. Membership is an exact match against the split list, so
     * 1 does not match 11.
     */
    public static boolean hasUpnsSeqno(Context context, String seqno) {

        if (context == null) {
            return false;
        }

        if (TextUtils.isEmpty(seqno)) {
            return false;
        }
        if (seqno.equals("0")) {
            return false;
        }
        String prevSeqno = PushUtils.getStoredStringWithDefault("KEY_UPNS_SEQNOS", context, "");
        try {
            if (!TextUtils.isEmpty(prevSeqno)) {
                String[] prevSeqnos = prevSeqno.split(",");

                ArrayList<String> array = new ArrayList(Arrays.asList(prevSeqnos));
                return array.contains(seqno);

            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    /**
     * Builds a UUID whose high 64 bits come from the ANDROID_ID hash and whose low bits combine
     * the hashes of the telephony device id and the SIM serial. If a telephony call throws, for
     * example SecurityException without the phone-state permission, it falls back to a name-based
     * UUID of ANDROID_ID, as createAndroidIdUuid does.
     */
    public static String createDeviceUuid(Context context) {

        if (context == null) {
            return "";
        }

        String uuid = null;

        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" turns a null result into the text null, so hashCode can still
            // be called.
            String tmDevice = "" + tManager.getDeviceId();
            String tmSerial = "" + tManager.getSimSerialNumber();

            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

            uuid = deviceUuid.toString();
        } catch (Exception e) {
            try {
                UUID deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                uuid = deviceUuid.toString();
            } catch (UnsupportedEncodingException e1) {
                uuid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                e1.printStackTrace();
            }
        }

        DebugLog.info("createMobileDeviceUUID: " + uuid);

        return uuid;

    }

    /**
     * Returns a name-based UUID of ANDROID_ID (version 3, MD5), so the same ANDROID_ID always maps
     * to the same id. Only UnsupportedEncodingException is caught, so a null ANDROID_ID propagates
     * as NullPointerException.
     */
    public static String createAndroidIdUuid(Context context) {

        String uuid = null;

        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            UUID deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            uuid = deviceUuid.toString();
        } catch (UnsupportedEncodingException e1) {
            uuid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            e1.printStackTrace();
        }
        return uuid;
    }

    /**
     * Uses the same derivation as createAndroidIdUuid; getDeviceId calls it in kids mode and does
     * not store the result.
     */
    public static String createAndroidIdUuidAlt(Context context) {

        String uuid = null;

        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            UUID deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            uuid = deviceUuid.toString();
        } catch (UnsupportedEncodingException e1) {
            uuid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            e1.printStackTrace();
        }
        return uuid;
    }

    /**
     * Turning this off makes getStoredString return "" for PHONENUM, and getPhoneNumber clears the
     * stored number on its next call.
     */
    public static void setUsePhoneNumber(Context context, boolean isUse) {
        if (context == null) {
            return;
        }

        putBooleanStorage("USE_PHONE_NUMBER", isUse, context);
    }

    /**
     * Sets only the in-memory field; saveCredentials also persists DEVICE_ID.
     */
    public static void setDeviceId(String deviceId) {
        PushUtils.deviceId = deviceId;
    }

    /**
     * Parses an XML asset, res/Manifest.xml unless KEY_MANIFEST_FILE in the user file names
     * another one, and returns the text of the first project-id element. A missing file or a parse
     * error returns "".
     */
    public static String readProjectId(final Context context) {

        String retProjectNumber = "";
        InputStream input = null;

        try {
            String projectNumber = "";
            String manifestFile = "res/Manifest.xml";

            String userFile = getUserString("KEY_MANIFEST_FILE", context, manifestFile);
            // A stored empty name falls back to the default file.
            if (!TextUtils.isEmpty(userFile)) {
                manifestFile = userFile;
            }

            input = context.getAssets().open(manifestFile);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource(input);

            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            try {
                NodeList ProjectIds = doc.getElementsByTagName("project-id");

                if (ProjectIds != null && ProjectIds.item(0) != null) {
                    // Takes the value of the first child node. An empty element has no child, so
                    // this throws and triggers the toast below.
                    projectNumber = ProjectIds.item(0).getChildNodes().item(0).getNodeValue();
                    retProjectNumber = projectNumber;
                    DebugLog.info("project id : " + ProjectIds);
                }
            } catch (Exception e) {
                DebugLog.warn("project number is empty");
                // The toast is posted to the main looper because Toast needs a Looper thread, and
                // this method can be called from a worker.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "project number is empty", Toast.LENGTH_LONG).show();
                    }
                }, 100);
            }

        } catch (SAXException | IOException | ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return retProjectNumber;
    }

    /**
     * Stores the current epoch time in milliseconds under the key the caller passes.
     */
    public static void setTimeStamp(Context context, String keyName) {

        if (context == null) {
            return;
        }

        putLongStorage(keyName, System.currentTimeMillis(), context);
    }

    public static boolean isAndroidVersionSupported() {
        boolean isVersionSupported = true;

        String androidSdkVersion = android.os.Build.VERSION.RELEASE;

        // Release strings of five or more characters use their first three characters, e.g.
        // "4.4.2" gives 4.4. Shorter ones, such as "15", are parsed whole. Below 3.1 is
        // unsupported.
        if (androidSdkVersion != null && androidSdkVersion.length() >= 5) {
            float sdkVersion = Float.parseFloat(androidSdkVersion.substring(0, 3));

            if (sdkVersion < 3.1f) {
                isVersionSupported = false;
            }
        } else if (androidSdkVersion != null && androidSdkVersion.length() >= 1) {
            // A numeric release such as 13 parses whole; a non-numeric one throws
            // NumberFormatException to the caller.
            float sdkVersion = Float.parseFloat(androidSdkVersion.substring(0, androidSdkVersion.length()));

            if (sdkVersion < 3.1f) {
                isVersionSupported = false;
            }
        } else {
            isVersionSupported = false;
        }

        return isVersionSupported;
    }

    /**
     * Passes only intents whose API_TYPE extra equals the configured push type (UPNC counts as
     * UPNS), that carry a BUNDLE extra and whose action contains .ACTION_COMPLETED. An intent with
     * no extras throws NullPointerException at getExtras.
     */
    public static boolean checkIntent(Intent intent, Context context) {

        boolean passFlag = false;
        DebugLog.debug("MainActivity", "[MainActivity] register action:: " + intent.getAction());

        if (context == null) {
            return passFlag;
        }

        PushConfig account = ConnectionManager.getInstance().getConfig(context);

        DebugLog.debug(account.getPushType());
        Intent currentIntent = intent;
        String eventType = currentIntent.getExtras().getString("API_TYPE");
        String currentMode = account.getPushType();
        if (!TextUtils.isEmpty(currentMode) && "UPNC".equals(currentMode)) {
            currentMode = "UPNS";
        }
        if (eventType != null && eventType.equals(currentMode)) {
            String bundle = currentIntent.getStringExtra("BUNDLE");
            if (bundle != null) {
                String action = currentIntent.getAction();
                if (action.contains(".ACTION_COMPLETED")) {
                    passFlag = true;
                } else {
                    DebugLog.info("worng packege name");
                }
            } else {
                DebugLog.info("Not Support Bundle ");
            }

        } else {
            DebugLog.info("worng push type");
        }

        return passFlag;
    }

    /**
     * Shows nothing unless KEY_IS_TOKEN_ACQUIRE_INFO is stored as true; it can be called from any
     * thread.
     */
    public static void showTokenFailToast(Context context) {

        if (context == null) {
            return;
        }

        boolean isTokenAcquireInfo = PushUtils.getStoredBoolean("KEY_IS_TOKEN_ACQUIRE_INFO", context, false);
        // The Toast is shown on the main thread, so a worker such as RefreshTokenTask's is not held.
        if (isTokenAcquireInfo) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Failed to acquire fcm token", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Counts as registered when the stored ids for the configured mode are non-empty. ALL mode
     * needs CUID, UPNS_PSID and GCM_PSID. Otherwise CUID plus GCM_PSID are needed when pushType is
     * exactly GCM, and CUID plus UPNS_PSID for any other pushType.
     */
    public static boolean isRegistered(Context context, String pushType) {

        if (context == null) {
            return false;
        }

        String savedCuid = PushUtils.getStoredStringWithDefault("CUID", context, "");
        String savedPsid = PushUtils.getStoredStringWithDefault("UPNS_PSID", context, "");
        String fcmPsid = PushUtils.getStoredStringWithDefault("GCM_PSID", context, "");

        PushConfig account = ConnectionManager.getInstance().getConfig(context);

        if (account.getMode().equals("ALL")) {
            if (savedCuid.equals("") || savedPsid.equals("") || fcmPsid.equals("")) {
                return false;
            }
        } else {
            if (pushType.equals("GCM")) {
                if (savedCuid.equals("") || fcmPsid.equals("")) {
                    return false;
                }
            } else {
                if (savedCuid.equals("") || savedPsid.equals("")) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sends the intent through LocalBroadcastManager when receivers exist for the suffix,
     * registering them from localPaths on first use, and returns true only in that case. When
     * there are none, it returns false and, for suffixes other than .ACTION_COMPLETED, passes the
     * intent to sendActionBroadcast.
     */
    public static boolean sendLocalBroadcast(Context context, String suffix, Intent intent) {

        if (context == null) {
            return false;
        }

        try {
            PushManager2.getInstance().getPushConfig(context);
            boolean isSend = false;
            ArrayList localPaths = getLocalPaths(suffix);
            List localReceivers = getLocalReceivers(suffix);
            if (localReceivers == null) {
                localReceivers = new ArrayList<>();
            }

            IntentFilter intentFilter = null;
            DebugLog.verbose("localpath : " + localPaths);
            DebugLog.verbose("action : " + suffix);
            // Registration runs only while the list is empty, so classes added to localPaths after
            // the first registration for a suffix are not picked up.
            if (localReceivers.size() <= 0) {
                // localPaths is null for an unknown suffix; the loop then throws, and the outer
                // catch returns false.
                for (Object objectPath : localPaths) {
                    String localPath = (String) objectPath;
                    try {
                        BroadcastReceiver broadcastReceiver = (BroadcastReceiver) Class.forName(localPath).newInstance();

                        if (!localReceivers.contains(broadcastReceiver)) {

                            intentFilter = new IntentFilter();
                            intentFilter.addAction(context.getPackageName() + suffix);

                            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
                            DebugLog.info(broadcastReceiver.getClass().getName());

                            localReceivers.add(broadcastReceiver);
                            putLocalReceivers(suffix, localReceivers);
                        }
                    } catch (ClassNotFoundException e) {
                        DebugLog.warn("wrong localpath & fail : " + localPath);
                    }
                }
            }

            // Any registered receiver counts, so true means the intent was sent, not that a
            // receiver handled it.
            if (localReceivers.size() > 0) {
                DebugLog.info("send localbroadcast data");
                intent.putExtra("LOCAL_BROADCAST", "TRUE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                isSend = true;
                return isSend;
            }

            // .ACTION_COMPLETED is excluded because sendActionBroadcast calls this method for that
            // action and handles the false result itself.
            if (!suffix.contains(".ACTION_COMPLETED")) {
                PushUtils.sendActionBroadcast(context, intent);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    /**
     * Lookup order: PACKAGE_NAME_REPLACE, cached PACKAGE_NAME,
     * the package name, then readProjectId. The result is cached even when
     * empty, so an empty result is looked up again next time.
     */
    public static String getAppPackageName(Context context) {

        String ret = "";
        ret = PushUtils.getStoredString("PACKAGE_NAME_REPLACE", context);
        if (TextUtils.isEmpty(ret)) {
            ret = PushUtils.getStoredString("PACKAGE_NAME", context);
            if (TextUtils.isEmpty(ret)) {
                ret = context.getPackageName();
                if (TextUtils.isEmpty(ret)) {
                    ret = PushUtils.readProjectId(context);
                }
                PushUtils.putStringStorage("PACKAGE_NAME", ret, context);
            }
        }

        return ret;
    }

    /**
     * Runs a RefreshTokenTask on the shared thread pool, so the blocking token fetch leaves the
     * caller's thread and several refreshes can run in parallel.
     */
    public static void refreshGcmToken(Context context) {
        if (context == null) {
            return;
        }

        new RefreshTokenTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

    }

    /**
     * Returns false only when NetworkChecker reports no connection, after broadcasting an
     * .ACTION_COMPLETED result with RESULT_CODE 600 and BUNDLE .NETWORK_CHECK. An exception during
     * the check counts as connected.
     */
    public static boolean checkNetwork(Context context) {

        try {
            if (!new NetworkChecker(context).isConnected(context)) {
                DebugLog.debug("checkNetwork", "Network Error: Not connected.");
                JSONObject json = new JSONObject();
                try {
                    json.put("RESULT_CODE", "600");
                    json.put("RESULT_MSG", "\"Network Error : Not Connected\"");
                    Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                    intent.putExtra("BUNDLE", ".NETWORK_CHECK");
                    intent.putExtra("RESULT", json.toString());
                    intent.putExtra("API_TYPE", ConnectionManager.getInstance().getConfig(context).getPushType());
                    PushUtils.sendActionBroadcast(context, intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return false;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return true;
    }

    /**
     * A null json or a missing key gives the caller's default; a present value that is not a
     * string is converted to text by getString.
     */
    public static String optJsonString(JSONObject json, String name, String defaultValue) {
        String ret = defaultValue;

        if (json == null) {
            return ret;
        }

        if (json.has(name)) {

            try {
                ret = json.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return ret;
    }

    /**
     * Copies CUID, CNAME, STB_ID and DEVICE_ID from the JSON into storage, each only when present
     * and non-empty, so an absent field keeps its stored value. STB_ID and DEVICE_ID also update
     * the static fields. A getString error skips the remaining fields.
     */
    public static void saveCredentials(Context context, JSONObject jsonObject) {
        try {
            if (jsonObject == null || context == null) {
                return;
            }

            String cuid = "";
            if (jsonObject.has("CUID")) {
                cuid = jsonObject.getString("CUID");
            }

            if (!TextUtils.isEmpty(cuid)) {
                putStringStorage("CUID", cuid, context);
            }

            String cname = "";
            if (jsonObject.has("CNAME")) {
                cname = jsonObject.getString("CNAME");
            }
            if (!TextUtils.isEmpty(cname)) {
                putStringStorage("CNAME", cname, context);
            }

            String stbId = "";
            if (jsonObject.has("STB_ID")) {
                stbId = jsonObject.getString("STB_ID");
            }
            if (!TextUtils.isEmpty(stbId)) {
                putStringStorage("STB_ID", stbId, context);
                setStbId(stbId);
            }

            String deviceId = "";
            if (jsonObject.has("DEVICE_ID")) {
                deviceId = jsonObject.getString("DEVICE_ID");
            }
            if (!TextUtils.isEmpty(deviceId)) {
                putStringStorage("DEVICE_ID", deviceId, context);
                setDeviceId(deviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unescapes JSON that was embedded as a string. The \n and \r escapes are swapped for
     * placeholders, every other backslash is removed, quotes around nested objects are dropped,
     * and the placeholders are restored. Example: "{\"b\":1}" becomes {"b":1}. Escaped quotes
     * inside ordinary string values lose their backslash too.
     */
    public static String fixJsonEscapes(String org) {
        String fixed = org.replace("\\n", "^$n^!").replace("\\r", "^$r^!").replace("\\", "").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}").replace("^$n^!", "\\n").replace("^$r^!", "\\r");
        return fixed;
    }

    /** Whether the stored FCM token is to be deleted before a new one is requested. */
    public static boolean shouldDeleteFcmToken(Context context) {
        return getStoredBoolean("KEY_DELETE_FCM_TOKEN", context, false);
    }

    /** The class name of the app's launcher activity, or "" when it has none. */
    public static String getLauncherClassName(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null || launch.getComponent() == null ? "" : launch.getComponent().getClassName();
    }

    /** Blocking, as getFcmToken: hands the FCM token (empty or null when none came) to the listener. */
    public static void requestToken(Context context, TokenListener listener) {
        listener.onToken(getFcmToken(context, null));
    }
}
