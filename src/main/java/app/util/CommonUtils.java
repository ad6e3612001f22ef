package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import app.network.request.AesKeyReader;

import java.util.UUID;

/**
 * 디바이스 정보 수집 및 설정값 관리와 관련된 클래스
 *
 */
public abstract class CommonUtils {

    /**
     * 현재 어플리케이션 버전 정보 가져오기
     *
     * @param ctx
     * @return String app_version
     */
    public static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CommonUtils", "error " + e);
        } catch (NullPointerException e) {
            Log.e("CommonUtils", "error");
        } catch (SecurityException e) {
            Log.e("CommonUtils", "error");
        } catch (Exception e) {
            Log.e("CommonUtils", "error");
        }
        return null;
    }

    /**
     * 디바이스 모델명 가져오기
     *
     * @return 디바이스 모델명 (= Build. MODEL)
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 환경설정값 암호화
     *
     * @param str     원본
     * @param context 암호화를 위한 Context
     * @return 암호화된 결과값 (실패시 빈 문자열)
     */
    public static String encryptWithKey(String str, Context context) {
        try {
            // *** AES Key 복호화
            String resultKey = "";
            AesKeyReader reader = new AesKeyReader(context);
            String key = reader.loadKey();

            byte[] decryptKey = Base64.decode(key, 0);// 암호화된 AES Key
            byte[] originalKey = AesUtil.decryptWithPrivateKey(decryptKey, context);
            resultKey = new String(originalKey);

            // *** 데이터를 AES-128 암호화
            return AesUtil.encryptAes(str, resultKey);
        } catch (SecurityException e) {
            Log.e("CommonUtils", "SecurityException 예외발생");
        } catch (ClassNotFoundException e) {
            Log.e("CommonUtils", "ClassNotFoundException 예외발생");
        } catch (Exception e) {
            Log.e("CommonUtils", "예외발생 " + e);
        }
        return "";
    }

    /**
     * 디바이스별 고유 아이디 반환
     *
     * @param context 암호화를 위한 Context
     * @return 디바이스 고유 아이디 (암호화된 Prefix값 + UUID값으로 리턴)
     */
    public static String getDeviceId(Context context) {
        String UUID = CommonUtils.getUniqueId(context);

        String deviceUniqueID = "";
        try {
            // *** AES Key 복호화
            String resultKey = "";
            AesKeyReader reader = new AesKeyReader(context);
            String key = reader.loadKey();

            byte[] decryptKey = Base64.decode(key, 0);// 암호화된 AES Key
            byte[] originalKey = AesUtil.decryptWithPrivateKey(decryptKey, context);
            resultKey = new String(originalKey);

            // *** 데이터를 AES-128 암호화
            deviceUniqueID = AesUtil.encryptAes("android_disastersafety", resultKey); // 앱 접두어 암호화
        } catch (SecurityException e) {
            Log.e("CommonUtils", "SecurityException 예외발생");
        } catch (ClassNotFoundException e) {
            Log.e("CommonUtils", "ClassNotFoundException 예외발생");
        } catch (Exception e) {
            Log.e("CommonUtils", "예외발생 " + e);
        }
        return deviceUniqueID + UUID;
    }


    /**
     * UUID 앞자리 추출
     *
     * @param guid
     * @return 추출된 UUID 문자열
     */
    public static String prefix(String guid, int i) {
        return safeSubstring(guid, 0, i);
    }

    /**
     * substring 함수의 IndexOutOfBoundsException을 방지하기 위한 처리함수
     *
     * @param str
     * @param start
     * @param end
     * @return 처리된 결과 (에러가 발생될 시 빈문자열)
     */
    public static String safeSubstring(String str, int start, int end) {
        if (str != null && str.length() >= end) {
            return str.substring(start, end);
        } else {
            return "";
        }
    }

    /**
     * 디바이스 고유 번호 조합
     *
     * @param context 안드로이드 context
     * @return 조합된 최종 UUID 값
     */
    public static String getUniqueId(Context context) {
        if (context == null)
            return null;

        UUID uuid_Device = null;

        String tmDevice = null, tmSerial = "", androidId = "", deviceId = null;
        try {
            final UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
            // Widevine UUID
            try {
                MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
                byte[] wideVineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                tmDevice = Base64.encodeToString(wideVineId, android.util.Base64.DEFAULT).trim(); // Widevine로 생성된 고유 값
            } catch (UnsupportedSchemeException e) {
                Log.e("CommonUtils", e + "");
            }

            tmSerial = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                    (Build.DEVICE.length() % 10) +
                    (Build.DISPLAY.length() % 10) +
                    (Build.HOST.length() % 10) +
                    (Build.ID.length() % 10) +
                    (Build.MANUFACTURER.length() % 10) +
                    (Build.MODEL.length() % 10) +
                    (Build.PRODUCT.length() % 10) +
                    (Build.TAGS.length() % 10) +
                    (Build.TYPE.length() % 10) +
                    (Build.USER.length() % 10); //14 digits
            Log.d("CommonUtile", "==========================WidevineID() tmDevice : " + tmDevice + "============== tmSerial : " + tmSerial);
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);


            if (tmSerial != null && tmDevice != null) {
                uuid_Device = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            } else {
                uuid_Device = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32));
            }

            deviceId = uuid_Device.toString();
            Log.d("CommonUtile", "============================= androidId : " + androidId);

        } catch (SecurityException e) {
            Log.e("CommonUtils", "SecurityException " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("CommonUtils", "NullPointerException " + e.getMessage());
        } catch (Exception e) {
            Log.e("CommonUtils", "Exception " + e.getMessage());
        } finally {
            return deviceId;
        }
    }

    /**
     * 현재 디바이스 uuid + platformId 값이 추가된 url 반환
     *
     * @param context 암호화를 위한 Context
     * @param url     urlPrefix 파라미터값
     * @return platformId 등이 추가된 URL
     */
    public static String buildUrl(Context context, String url) {
        return url + "?"
                + "platformId=" + encryptWithKey("1", context)
                + "&uniqueId=" + encryptWithKey(getUniqueId(context), context)
                + "&sc=Y";
    }

    /**
     * 네트워크 접속 체크
     *
     * @param context 해당 Context
     * @return 네트워크 접속 상태
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false; // Initial Value
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting())) {
            isConnected = true;
            Log.i("advancedream", "#####mobile.isConnected ..." + mobile);
            Log.i("advancedream", "#####wifi.isConnected ..." + wifi);
        } else {
            Log.i("advancedream", "#####mobile wifi not connected ...");
        }
        return isConnected;
    }


}
