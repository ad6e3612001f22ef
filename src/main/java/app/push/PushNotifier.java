/*
 * Filters incoming alert pushes by user settings and area, then stores them, shows a system
 * notification and can open a popup screen. handleMessage is the entry point: it parses the
 * payload into a JSONObject, applies channel and duplicate checks and rewrites URLs. For DR, NC
 * and WE it then calls checkPushEnabled, and for CD it skips that check, before storeAndNotify.
 * storeAndNotify records the text through DbUtils, which the duplicate check reads on later calls,
 * shows the notification via showNotification, and inserts a repository entity whose returned id
 * is passed to the popup. All members are static and share only the public key constants and TAG.
 */
package app.push;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import android.location.Location;
import app.db.DbUtils;
import data.MessageEntity;
import app.core.AnalyticsManager;
import app.core.TopicManager;
import app.location.LocationDatabase;
import app.location.LocationInfo;
import app.location.LocationTracker;
import app.location.StringUtils;
import prefs.AppPrefs;
import app.util.CommonUtils;
import app.util.AlertChannels;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.go.nema.disasteralert_new.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.dalnoza.app.disastersafety.IntroActivity;
import org.dalnoza.app.disastersafety.main.GlobalRef;
import org.dalnoza.app.disastersafety.main.MainActivity;
import org.dalnoza.app.disastersafety.model.NotificationRepository;
import org.dalnoza.app.disastersafety.push.PushPopActivity;

/**
 * 푸시 알림 처리를 담당하는 추상 클래스
 * 알림 수신, 표시 관련 핵심 로직과 상수를 포함합니다.
 */
public abstract class PushNotifier {
    // 상수 정의
    public static String TAG = "PushNotificationManager";
    /**
     * JSON field names that handleMessage reads from the parsed payload, whichever of the two
     * sources it came from.
     */
    public static String KEY_TYPE = "type";
    public static String KEY_LOCATIONS = "locations";
    public static String KEY_SAFETY_TYPE = "safetytype";
    public static String KEY_MSG_SN = "msgsn";
    public static String KEY_MSG = "msg";
    public static String KEY_URL = "url";
    /**
     * Regex for a literal pipe, since String.split takes a regular expression and a bare "|" would
     * split between every character.
     */
    public static String LOCATION_SEPARATOR = "\\|";
    /**
     * Holds the channel id that handleMessage compares against the AlertChannels bounds to choose
     * which receive setting applies to a DR alert.
     */
    public static String KEY_CHANNEL_ID = "ch_id";

    /**
     * 푸시 알림 활성화 여부를 확인합니다.
     * 
     * @param context 애플리케이션 컨텍스트
     * @param type 알림 유형 (DR: 재난, WE: 날씨 등)
     * @param locations 지역 목록
     * @return 알림 활성화 여부
     */
    public static boolean checkPushEnabled(String TAG, Context context, String type, List locations) {
        // Consent gates come first: a DR alert needs the general push agreement and a WE alert
        // needs the weather agreement, while any other type skips both checks.
        if (type.equals("DR")) {
            if (!AppPrefs.isPushAgreed(context)) {
                return false;
            }
        }

        if (type.equals("WE")) {
            if (!AppPrefs.isWeatherPushAgreed(context)) {
                return false;
            }
        }

        //위치 기반 재난문자 수신지역 확인
        int locationMode = AppPrefs.getLocationMode(context);
        // Obtained before the mode test, but only mode 1 reads from it; mode 0 returns before it
        // is used.
        LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
        List<LocationInfo> interestLocations = new ArrayList<>();

        // Mode 0 accepts every alert of an agreed type, even when locations is null or empty.
        if (locationMode == 0) {
            // 전국 모드
            return true;
        }
        else if (locationMode == 1) {
            // 관심 지역 재난 문자 수신모드
            if (locations != null) {
                // An interest entry of all zeros stands for the whole country, so any alert is
                // accepted without comparing areas.
                if (locations.contains("0000000000")) {
                    // 전국의 관심 지역은 0000000000
                    return true;
                }
            }

            // Only mode 1 fills the list from stored interest areas. Any other non-zero mode
            // starts with an empty list, so only the cell-based location added below can match.
            interestLocations = locationDatabase.getInterestLocations(true);
        }

        // Both the background-location permission flag and the receive-by-location preference must
        // be set before the current position joins the comparison list.
        if (AppPrefs.isBackgroundLocationAllowed(context)) {
            if (AppPrefs.isReceiveLocation(context)) {
                if (type.equals("DR") || type.equals("WE")) {
                    //기지국위치 정보 기반
                    Log.d("LocationService", "기지국 위치 기반 재난문자 수신");

                    LocationTracker locationTracker = new LocationTracker(context, null);
                    // The last known position is resolved to an area; when the lookup yields null,
                    // nothing is added and matching relies on the stored interest areas alone.
                    Location location = locationTracker.getLastLocation();

                    LocationInfo addrInfo = locationTracker.getAddressInfo(location);

                    if (addrInfo != null) {
                        Log.d("LocationService", "BASE STATION: " + addrInfo.getName());
                        interestLocations.add(addrInfo);
                    }
                }
            }
        }

        // Builds the set of province-level topic ids the device should stay subscribed to. Each id
        // keeps its first two characters and appends seven zeros, so "1168010100" becomes
        // "110000000"; ids shorter than 8 characters are ignored and duplicates are kept once.
        List<String> supportLocations = new ArrayList<>();
        for (LocationInfo locationInfo : interestLocations) {
            String sdNo = locationInfo.getId();

            if (sdNo == null || sdNo.length() < 8) continue;

            String supportSdNo = sdNo.substring(0, 2) + StringUtils.repeat("0", 7);

            if (!supportLocations.contains(supportSdNo)) {
                supportLocations.add(supportSdNo);
            }
        }

        // Collects province-level ids from the alert that no local area covers; these are
        // unsubscribed only when no match is found.
        List<String> unlocations = new ArrayList<>();
        // A null list rejects the alert, but only after mode 0 and the all-zero interest case have
        // had their chance to accept it.
        if (locations == null) return false;

        for (String location : (List<String>)locations) {
            String location1 = CommonUtils.prefix(location, 2);
            String location2 = CommonUtils.prefix(location, 4);
            String location3 = CommonUtils.prefix(location, 5);
            String location4 = CommonUtils.prefix(location, 8);

            // Uses the same two-character-plus-seven-zeros form as above, so the membership test
            // compares like with like.
            if (location != null && location.length() >= 8) {
                String sdNo = location;
                String supportSdNo = sdNo.substring(0, 2) + StringUtils.repeat("0", 7);

                if (!supportLocations.contains(supportSdNo)) {
                    if (!unlocations.contains(supportSdNo)) unlocations.add(supportSdNo);
                }
            }

            // Each incoming id is tested against every local area, and the first branch that
            // matches ends the call with true. The cascade compares CommonUtils.prefix values of
            // widths 2, 4, 5 and 8 when either id ends in 8, 6, 5 or 2 zeros respectively. For
            // example, "1100000000" against "1111012345" ends in eight zeros and the width-2
            // prefixes match, so the alert is accepted.
            for (LocationInfo interestLocation : interestLocations) {
                String enableId = interestLocation.getId();

                // 광역
                String enable1 = CommonUtils.prefix(enableId, 2);

                // 기초
                String enable2 = CommonUtils.prefix(enableId, 4);
                String enable3 = CommonUtils.prefix(enableId, 5);
                String enable4 = CommonUtils.prefix(enableId, 8);

                // The labels in this message are swapped relative to the variables they print.
                Log.e(TAG, " checkPushEnable >>>>> enableId : " + location + " / location : " + enableId);

                if (location.equals(enableId)) return true;
                else if ((location.endsWith("00000000") || enableId.endsWith("00000000")) && location1.equals(enable1)) {
                    return true; // 광역
                }
                else if ((location.startsWith("43740") && enableId.startsWith("43745")) || (location.startsWith("43745") && enableId
                        .startsWith("43740"))) {
                    // 43740과 43745 사이는 일치로 보지 않음
                    continue;
                }
                else if (location.startsWith("43745") && enableId.startsWith("43745")) {
                    // 43745 지역끼리는 일치
                    return true;
                }
                else if ((location.endsWith("000000") || enableId.endsWith("000000")) && location2.equals(enable2)) {
                    // Reached only when the earlier branches did not apply, so the exact-match and
                    // special-pair rules take precedence over this broader prefix test.
                    return true; // 기초
                }
                else if ((location.endsWith("00000") || enableId.endsWith("00000")) && location3.equals(enable3)) {
                    return true;
                }
                else if ((location.endsWith("00") || enableId.endsWith("00")) && location4.equals(enable4)) {
                    return true;
                }
            }
        }

        // Runs only when nothing matched, so the device drops province topics it has no local area
        // for and stops receiving pushes that this filter would reject anyway.
        for (String unlocationId : unlocations) {
            Log.d(TAG, "수신지역 아님, 구독 해제: " + unlocationId);
            TopicManager.INSTANCE.unsubscribeTopic(unlocationId);
        }

        return false;
    }

    /**
     * 알림을 표시합니다.
     * 
     * @param context 애플리케이션 컨텍스트
     * @param type 알림 유형
     * @param msg 알림 메시지
     * @param url 연결된 URL
     * @param sn 메시지 일련번호
     */
    public static void showNotification(Context context, String type, String msg, String url, int sn, String from) {
        // The title is always the app name; only the body varies with the message.
        String title = context.getString(R.string.app_name);
        PendingIntent pi = null;
        Intent intent;
        NotificationCompat.Builder builder = null;

        // On API 26 and above a tap opens IntroActivity, and below that it opens MainActivity
        // directly; both receive the same extras.
        if(android.os.Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(context, IntroActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        // The numeric mode from typeToCode tells the opened screen which section to show; unknown
        // types map to 0.
        intent.putExtra("currentMode", typeToCode(type));

        if (type != null && type.equals("DR")) {
            // For DR, any URL from the payload, including the asset page handleMessage may have
            // chosen, is replaced by a fixed detail page keyed by the serial number.
            url = "http://mepv2.safekorea.go.kr/disaster/showBreakingDetail.do?seq=" + sn;
        }

        intent.putExtra("nextUrl", url);
        intent.putExtra("type", type);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // The request code is the serial number, so each message gets its own PendingIntent
            // and FLAG_UPDATE_CURRENT replaces the extras only for a repeat of the same number.
            // Android 12 and above require an explicit mutability flag.
            pi = PendingIntent.getActivity(context, sn, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getActivity(context, sn, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "my_channel_01";
        String CHANNEL_NAME = "재난문자";

        Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioManager ringerManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The sound is attached to the channel only in normal ringer mode, so silent or vibrate
        // mode creates the channel without a sound.
        int ringerMode = ringerManager.getRingerMode();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is rebuilt on each call, but once a channel with this id exists the
            // system keeps its original sound and light settings, so later changes here do not
            // reach existing installs.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            Log.d("RINGERMODE", "defaultNotification: " + ringerMode);

            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setContentType( AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage( AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            if(ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                mChannel.setSound(notify, audioAttr);
            }

            nm.createNotificationChannel(mChannel);
            Log.d("defaultNotification", "mChannel: " + mChannel);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        } else {
            // Before API 26 there are no channels, so the sound is set on the notification itself
            // and is not filtered by ringer mode.
            builder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
            builder.setSound(notify);
        }

        // Tag plus id identify the notification, so a repeat of the same source and serial number
        // replaces the earlier one instead of adding another.
        nm.notify(from, sn, builder.build());
    }

    /**
     * 타입 문자열을 코드 값으로 변환합니다.
     * 
     * @param type 알림 타입
     * @return 알림 타입 코드
     */
    public static int typeToCode(String type) {
        // Null and any unlisted type map to 0, as do DS and SE explicitly.
        if (type == null)
            return 0;

        if (type.equals("DR"))
            return 2;
        else if (type.equals("NC"))
            return 10;
        else if (type.equals("CD"))
            return 9;
        else if (type.equals("DS"))
            return 0;
        else if (type.equals("WE"))
            return 6;
        else if (type.equals("SE"))
            return 0;

        return 0;
    }
    
    /**
     * 디스플레이가 잠겨있는지 확인합니다.
     * @param context 애플리케이션 컨텍스트
     * @return 잠금 상태 여부
     */
    public static boolean isKeyguardLocked(Context context) {
        // Reports whether the keyguard is currently restricting input on the device.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * 수신된 메시지를 처리합니다.
     * 
     * @param context 애플리케이션 컨텍스트
     * @param message 메시지 객체
     * @param from 메시지 출처
     * @return 메시지 처리 결과
     */
    public static boolean handleMessage(Context context, Object message, String from) {
        // These start unset so that the code after the try block can tell which fields the payload
        // actually supplied.
        int seqno = -1;
        String type = null;
        String msg = null;
        String url = null;
        String newUrl = "";
        String facilityType = "";
        String locations = null;
        String safetyType = null;
        long createdAt;

        try {
            JSONObject jsonObject = null;

            // A UPNS message must arrive as a JSON string and an FCM message as a key-value map.
            // Any other source or shape leaves jsonObject null, and the next line's
            // NullPointerException makes the method return false.
            if ("UPNS".equals(from)) {
                if (message instanceof String) {
                    jsonObject = new JSONObject((String) message);
                }
            } else if ("FCM".equals(from)) {
                if (message instanceof Map) {
                    Map<String, String> data = (Map<String, String>) message;
                    jsonObject = new JSONObject(data);
                    Log.d(TAG, "sendMessage: " + jsonObject);
                }
            }

            // getString throws JSONException when a key is missing, so type, msg, url and msgsn
            // are all required; createdAt falls back to the current time.
            type = jsonObject.getString(KEY_TYPE);
            msg = jsonObject.getString(KEY_MSG);
            url = jsonObject.getString(KEY_URL);
            createdAt = jsonObject.optLong("createdAt", System.currentTimeMillis());
            Log.d(TAG, "createdAt: " + createdAt);
            Log.d(TAG, "currentTimeMillis: " + System.currentTimeMillis());

            // Example: "12345678901" has 11 characters, so "5678901" is parsed. Values that are
            // not numeric or exceed the int range raise NumberFormatException and end in the
            // generic catch, which returns false.
            String sn = jsonObject.getString(KEY_MSG_SN);
            // 10자리를 넘는 일련번호는 앞의 4자리를 제외하고 사용
            // 숫자가 아니면 Exception 처리됨
            seqno = Integer.parseInt(sn.length() > 10 ? sn.substring(4) : sn);

            if("DR".equals(type)) {
                // optString yields an empty string when the key is absent. The range test is a
                // lexicographic string comparison, inclusive at both ends, and channels outside
                // the range that are not the urgent channel pass without any setting check.
                String channelId = jsonObject.optString(KEY_CHANNEL_ID);
                if (channelId.compareTo(AlertChannels.FIRST_SAFETY_CHANNEL) >= 0 && channelId.compareTo(AlertChannels.LAST_SAFETY_CHANNEL) <= 0) {
                    // 채널 ID가 범위 안이면 해당 수신 설정 확인
                    if (!AppPrefs.isSafeEnabled(context)) {
                        return false;
                    }
                } else if (channelId.equals(AlertChannels.URGENT_CHANNEL)) {
                    if (!AppPrefs.isUrgentEnabled(context)) {
                        return false;
                    }
                }
            }

            // NC goes through the same area check below, so it reads its areas too.
            if (("DR".equals(type)) || ("WE".equals(type)) || ("NC".equals(type))) {
                // Required for these three types: a missing key throws and the message is dropped.
                locations = jsonObject.getString(KEY_LOCATIONS);
            }

            if ("DR".equals(type)) {
                safetyType = jsonObject.getString(KEY_SAFETY_TYPE);
            }

            // An empty body is rejected before any database work, so it never reaches the
            // duplicate store.
            if (msg.equals("")) {
                return false;
            }

            // Called before the duplicate lookup, so the lookup runs against what remains after
            // this call.
            DbUtils.getInstance(context).deletePushMsgByDay();

            // Duplicates are detected by identical message text rather than serial number;
            // storeAndNotify inserts the text, so a second identical push is dropped here.
            if (DbUtils.getInstance(context).isReceivedMessage(msg)) {
                Log.e(TAG, "중복 메세지 표시: false");
                return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendMessage JSONException : " + e.getMessage());
            return false;
        } catch (NullPointerException e) {
            Log.e(TAG, "sendMessage NullPointerException : " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, "sendMessage Exception : " + e.getMessage());

            return false;
        }

        // For NC, CD and WE, a relative path is prefixed with the site root unless it starts with
        // "API/", which is passed through unchanged.
        if (url != null && !url.isEmpty()) {
            if (("NC".equals(type) || "CD".equals(type)) || "WE".equals(type)) {
                if(!url.startsWith("API/")) {
                    url = "http://mepv2.safekorea.go.kr/" + url;
                }
            }
        }

        if ("DR".equals(type) && safetyType != null && !safetyType.isEmpty()) {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = null;
            String filePath = "safety_guide/safeGuide/showList_" + safetyType + ".html";
            // The URL is cleared first, so a DR alert with a safety type ends up with either a
            // bundled asset page or an empty string, never the payload URL.
            url = "";

            try {
                // 파일이 있는지 없는지 여부만 체크, 없으면 Exception 판단(IOException)
                inputStream = assetManager.open(filePath);
                // Opening the file only tests that it exists; a missing asset throws IOException,
                // which is ignored and leaves url empty.
                inputStream.close();

                url = "file:///android_asset/" + filePath;
            } catch (IOException e) {}

            // Sets the facility-list link and type passed on to the popup; any safety type not
            // listed here keeps both as empty strings.
            switch (safetyType) {
                case "01006" : 
                    newUrl = "http://mepv2.safekorea.go.kr/facility/showListForColdwaveRestarea.do?facilityType=FTL_19";
                    facilityType = "FTL_19";
                    break;
                case "01008" :
                case "03015" :
                    newUrl = "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_18";
                    facilityType = "FTL_18";
                    break;
                case "01009" : 
                    newUrl = "http://mepv2.safekorea.go.kr/facility/showListForHeatwaveRestarea.do?facilityType=FTL_14";
                    facilityType = "FTL_14";
                    break;
                case "01011" :
                    newUrl = "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_15";
                    facilityType = "FTL_15";
                    break;
                case "01012" :
                    newUrl = "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_16";
                    facilityType = "FTL_16";
                    break;
                case "02010" : 
                    newUrl = "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_20";
                    facilityType = "FTL_20";
                    break;
                case "04001" : 
                case "04002" : 
                case "04003" :
                    newUrl = "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_1";
                    facilityType = "FTL_1";
                    break;
            }

        }

        if (type != null && (type.equals("DR") || type.equals("NC") || type.equals("WE"))) {
            // These types reached this point only if the locations key was read, so null here
            // means the type check and the read disagreed.
            if (locations == null) {
                return false;
            }

            List<String> locationList = new ArrayList<>();

            // An empty locations string becomes an empty list, which checkPushEnabled accepts only
            // in mode 0 or under an all-zero interest entry.
            if (!locations.equals("")) {
                String[] arr = locations.split(LOCATION_SEPARATOR);
                if (arr != null) {
                    locationList = Arrays.asList(arr);
                }
            }

            // Note that the local TAG field, not a caller value, is passed as the log tag.
            if (!checkPushEnabled(TAG, context, type, locationList)) {
                return false;
            }

            // 위치 타입 재난문자 메세지 수신 처리(DB, 알림, 팝업)
            storeAndNotify(context, type, url, newUrl, facilityType, msg, seqno, from, createdAt);
        }
        else if (type != null && type.equals("CD")) {
            // 위치 타입 재난문자 메세지 수신 처리(DB, 알림, 팝업) - CD 타입은 수신설정 필요없음
            storeAndNotify(context, type, url, newUrl, facilityType, msg, seqno, from, createdAt);
        } else {
            // Types other than DR, NC, WE and CD are parsed and checked for duplicates but never
            // stored or shown.
            return false;
        }

        return true;
    }

    /**
     * 메시지를 저장하고 알림을 표시합니다.
     *
     * @param context 애플리케이션 컨텍스트
     * @param type 알림 유형
     * @param nextUrl 다음 URL
     * @param newUrl 시설 목록 URL
     * @param facilityType 시설 타입
     * @param msg 알림 메시지
     * @param sn 메시지 일련번호
     * @param ch_id 메시지 출처 (알림 태그로도 사용)
     * @param createdAt 발송시간
     */
    public static void storeAndNotify(Context context, String type, String nextUrl, String newUrl, String facilityType, String msg, int sn, String ch_id, long createdAt) {
        // Recording the text here is what lets handleMessage's duplicate check reject the same
        // message later.
        DbUtils.getInstance(context).insertPushMsg(msg);

        // Notification failures are caught and logged so that storage, the popup and the analytics
        // event still happen.
        if(AppPrefs.isNotificationEnabled(context)) {
            try {
                PushNotifier.showNotification(context, type, msg, nextUrl, sn, ch_id);
            } catch (NullPointerException npe) {
                Log.e(TAG, "error " + npe);
            } catch (SecurityException e) {
                Log.e(TAG, "error " + e);
            } catch (Exception e) {
                Log.e(TAG, "error " + e);
            }
        }

        Log.d(TAG, "for RoomDB seqno: " + sn + " message: " + msg + " type: " + type);
        // The repository is built from the application context so that it does not hold the
        // caller's context.
        NotificationRepository repository = NotificationRepository.Companion.getInstance(context.getApplicationContext());
        MessageEntity messageEntity = new MessageEntity(
                (long) 0,   //DB 에 저장된 후에 CallBack 으로 id 를 전달 받게 되므로 여기서는 0으로 지정
                sn,
                msg,
                type,
                true,
                createdAt
        );

        // With popups on, the entity is inserted through a callback so the popup can receive the
        // generated row id. The callback may run off the main thread, so the activity start is
        // posted to the main looper.
        if (AppPrefs.isPopupEnabled(context)) {
            //PushPopActivity 에서 해당 알림 확인시 'isChecked' 변경을 위해 id 필요하여 callback 으로 전달 받음
            repository.insertWithCallback(messageEntity, (id) -> {
                //insert 이후 콜백으로 PushPop 화면 시작은 Main Thread 에서 수행
                final Handler mainHandler = new Handler(Looper.getMainLooper());    //메인 스레드로 handler 생성
                mainHandler.post(() ->                        //Runnable 전달, 메인 스레드에서 수행
                    startPushPopActivity(context, type, msg, nextUrl, newUrl, facilityType, sn, ch_id, id));
                return null;
            });
        } else {
            // With popups off, the entity is inserted without waiting for an id.
            repository.insertNotification(messageEntity);
        }

        Bundle eventData = new Bundle();
        eventData.putInt("sn", sn);
        // The event is logged for every stored message, whether or not a notification or popup was
        // shown.
        AnalyticsManager.Companion.getInstance(context).logEvent("emergencyalert_show", eventData);

        Log.d(TAG, "context: " + context);
        Log.d(TAG, "getApplicationContext: " + context.getApplicationContext());
    }

    /**
     * 푸시 팝업 액티비티를 시작합니다.
     * @param context 애플리케이션 컨텍스트
     * @param type 재난 타입
     * @param msg 재난 메시지
     * @param url 탐색할 URL 주소
     * @param newUrl 시설 목록 URL
     * @param facilityType 시설 타입
     * @param seqno 메시지 시퀀스 번호
     * @param pushType 푸시 메시지 출처
     * @param notiId 노티피케이션 식별자
     */
    public static void startPushPopActivity(Context context, String type, String msg, String url, String newUrl, String facilityType, int seqno, String pushType, Long notiId) {
        Log.d(TAG, "======================= startPushPopActivity seqno : " + seqno + " ====== type :" + type + "====== url : " + url);

        // The extras pass both the content URL and the facility-list URL, plus the row id the
        // popup uses to mark the entry as checked.
        Intent intent = new Intent(context, PushPopActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("msg", msg);
        intent.putExtra("url", url);
        intent.putExtra("facilityUrl", newUrl);
        intent.putExtra("facilityType", facilityType);
        intent.putExtra("from", "base");
        intent.putExtra("pushType", pushType);
        intent.putExtra("seqno", seqno);
        intent.putExtra("notificationId", notiId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Records which screen was in front, as read from GlobalRef at the moment the popup is
        // launched.
        intent.putExtra("previousActivity",  GlobalRef.getPreviousActivity());

        PendingIntent pintent;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            // Request code 0 is shared by every popup, so with FLAG_UPDATE_CURRENT each call
            // reuses one PendingIntent and overwrites its extras with the newest message.
            pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        try {
            // The intent is sent immediately through the PendingIntent; if it has been cancelled,
            // the failure is only logged and no popup appears.
            pintent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "##### 예외발생 ");
        }
    }
}
