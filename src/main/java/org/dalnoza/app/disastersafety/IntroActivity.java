/*
 * Runs the start-up screen: after device checks in onCreate it walks a chain of permission
 * prompts, dialogs and network requests, then opens MainActivity and finishes. The steps are
 * linked by Message codes on messageHandler. Each handler case, permission result, dialog listener
 * and ResultCallback posts the next code, so the order lives in those posts rather than in one
 * method. On first run the user is asked about background location and location, and overlay
 * settings may open. Then push settings are applied and common messages loaded, first run asks for
 * push consent and notification permission, a token fetch starts and the device registration is
 * sent when needed. The chain ends with a location list download on first run or a version check
 * later, each followed by MSG_GO_MAIN. Shared state includes lastRegisteredId, pendingUrl, the
 * stored first-run flag and requestManager, and clearing messageHandler in onDestroy stops further
 * posts.
 */
package org.dalnoza.app.disastersafety;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.dialog.AlertDialogFactory;
import app.dialog.EmergencyAlertDialog;

import kr.go.nema.disasteralert_new.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.dalnoza.app.disastersafety.main.GlobalRef;
import org.dalnoza.app.disastersafety.main.MainActivity;

import disposable.CompositeDisposable;

import app.network.request.ApiRequest;
import app.network.request.HttpRequestTask;
import app.network.request.ResponseHandler;
import app.network.request.ResponseObserver;
import app.network.request.ResultCallback;

import response.AppVersionResponse;
import response.LocationSearchResponse;
import response.ToolbarResponse;

import app.analytics.LocationSyncStamp;
import analytics.NoticeHelper;
import app.core.FcmTokenManager;
import app.core.TopicManager;

import app.location.LocationDatabase;
import app.location.LocationInfo;

import messages.NotificationMessage;
import messages.NotificationStrings;

import push.PushManager2;
import app.push.common.DebugLog;
import prefs.AppPrefs;
import app.util.CommonUtils;
import app.disaster.api.GetCurrentAppVersionRequest;
import app.disaster.api.LocationListRequest;
import app.disaster.api.RegistDeviceRequest;
import app.push.util.PushUtils;

public class IntroActivity extends Activity {

    /**
     * The MSG_ values are Message.what codes handled by messageHandler; each step posts the code
     * of the next one, and a code without a case, such as the -1 from checkRooting, falls to the
     * default case and shows the rooting dialog.
     */
    public final int MSG_CONNECT_CHECK = 0;
    public final int MSG_TOKEN_UPDATE = 1;
    public final int MSG_SETTINGS_CHECK = 2;
    public final int MSG_STARTUP_CHECK = 3;
    public final int MSG_PUSH_CHECK = 4;
    public final int MSG_SERVICE_REGISTER = 5;
    public final int MSG_PUSH_REGISTER = 6;
    public final int MSG_LOCATION_LIST = 7;
    public final int MSG_GO_MAIN = 8;
    public final int MSG_VERSION_CHECK = 9;
    public final int MSG_OVERLAY_CHECK = 10;
    public final int MSG_NOTICE_LOAD = 11;
    public final int MSG_ROOTING_NOTICE = 13;
    public final int MSG_PERMISSION_CHECK = 12;
    public final int MSG_BACKGROUND_CHECK = 13;

    /**
     * Delay before MSG_GO_MAIN once the last network step has been handled, used by both
     * locationListCallback and updateCheckCallback, so main opens one second after that response.
     */
    public final long GO_MAIN_DELAY_MS = 1000L;

    /**
     * Link kept from the emergency notice dialog's negative button; goMain forwards it as nextUrl
     * only when the launching intent carries none, and it stays null otherwise.
     */
    public String pendingUrl;

    // rquest code
    public final int REQUEST_CODE_BACKGROUND = 100;
    /**
     * These codes are matched in onRequestPermissionsResult, except REQUEST_CODE_OVERLAY, which is
     * passed to startActivityForResult for the overlay settings screen.
     */
    public final int REQUEST_CODE_OVERLAY = 110;
    public final int REQUEST_CODE_PHONE = 150;
    public final int REQUEST_CODE_LOCATION = 200;
    public final int REQUEST_CODE_LOCATION_BG = 210;
    public final int REQUEST_CODE_NOTIFICATION_RETRY = 220;
    public final int REQUEST_CODE_NOTIFICATION = 230;

    /**
     * Posted by registerPushAccount when the network is not ready, so after a 2000 ms wait
     * start-up skips every remaining step and opens main.
     */
    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            goMain();
        }
    };

    /**
     * Push id read from AppPrefs when registerPushAccount applies the push settings;
     * requestRegistPush compares it with the id stored by then to decide whether a new
     * registration must be sent.
     */
    public String lastRegisteredId;
    /**
     * Handler that delays retryRunnable; it is created fresh on each retry.
     */
    public Handler delayHandler;

    /**
     * Registered only between onResume and onPause; null is the marker registerCompletionReceiver
     * uses for not registered.
     */
    public BroadcastReceiver completionReceiver;
    /**
     * Collects the disposables of in-flight API calls, and each ResultCallback removes its own
     * through finishRequest. It is created in onCreate, so no request method may run before that.
     */
    public CompositeDisposable requestManager;
    public HttpRequestTask apiCaller;
    public Context appContext;

    /**
     * Wraps the stored time of the last location sync: requestLocationList sends it and
     * locationListCallback replaces it after a fetch that returned a body.
     */
    public LocationSyncStamp locationSyncStamp;

    public Handler getHandler() {
        return messageHandler;
    }

    /**
     * Returns false below M for every permission, since the runtime check exists only from M, so
     * callers need their own branch for older levels.
     */
    public final boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onBackPressed() {
        // Override to disable back behavior — intentionally empty
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are never read here: each branch moves on to its next step whether the
        // user allowed or denied, so a denial does not stop start-up.
        switch (requestCode) {
            case REQUEST_CODE_BACKGROUND -> {
                // On M and above, when shouldShowRequestPermissionRationale reports true for
                // READ_PHONE_STATE, a toast is shown and the activity closes, ending start-up;
                // otherwise the notification step follows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    Toast.makeText(this, "Permission confirm", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                continuePermissionFlow();
                return;
            }
            // Continues to the overlay check, which then registers the push account; below M
            // nothing follows from here.
            case REQUEST_CODE_LOCATION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkOverlayPermission();
                }
                return;
            }
            // Asks again for background location; when it is already held this moves on to the
            // overlay check.
            case REQUEST_CODE_LOCATION_BG -> {
                requestBackgroundLocationPermission();
                return;
            }
            case REQUEST_CODE_NOTIFICATION_RETRY -> {
                checkNotificationPermission();
                return;
            }
            case REQUEST_CODE_NOTIFICATION -> {
                // A grant on TIRAMISU and above enables notifications and subscribes topics. A
                // denial, or an older API level, skips that, and either way the flow continues
                // with the token update, as checkNotificationPermission does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                    AppPrefs.setNotificationEnabled(this, true);
                    subscribeTopics();
                }
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(MSG_TOKEN_UPDATE);
                }
                return;
            }
            // Receives the result of the READ_PHONE_STATE request that permissionClickListener
            // makes with the plain code 13; it starts both the notification step and the
            // background location step.
            case 13 -> {
                // phone state permission result
                checkNotificationPermission();
                requestBackgroundLocationPermission();
                return;
            }
        }
    }

    /**
     * Below Q nothing happens. A missing permission is requested under REQUEST_CODE_LOCATION, so
     * its result also continues to checkOverlayPermission, the same as when it is already held.
     */
    public final void requestBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String locationBg = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
            if (!hasPermission(locationBg)) {
                requestPermissions(new String[]{locationBg}, REQUEST_CODE_LOCATION);
                return;
            }
            checkOverlayPermission();
        }
    }

    /**
     * First step after the device checks. On first run the user is asked about background location
     * and backgroundClickListener continues. Later runs skip the question: below M they go
     * straight to registerPushAccount, otherwise MSG_OVERLAY_CHECK reaches it through
     * checkOverlayPermission, which offers its settings screen only on first run.
     */
    public final void showBackgroundLocationDialog() {
        if (AppPrefs.isFirstRun(this)) {
            Log.e("IntroActivity", "backgrndDlgShow >> FirstRun");
            // The isFinishing guard avoids showing a dialog window for an activity that is already
            // closing; in that case the chain simply stops.
            if (!isFinishing()) {
                Dialog dialog = AlertDialogFactory.createChoiceDialog(this,
                        getString(R.string.bakgrd_location_title),
                        getString(R.string.bakgrd_location_msg),
                        getString(R.string.yes),
                        getString(R.string.no),
                        backgroundClickListener);
                dialog.show();
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            registerPushAccount();
        } else if (messageHandler != null) {
            messageHandler.sendEmptyMessage(MSG_OVERLAY_CHECK);
        }
    }

    /**
     * Both fine and coarse location must be held to skip the request; if either is missing both
     * are requested, and the answer comes back as REQUEST_CODE_LOCATION, which calls
     * checkOverlayPermission just as the held case does.
     */
    public final void requestLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (!hasPermission(permissions[0]) || !hasPermission(permissions[1]))) {
            requestPermissions(permissions, REQUEST_CODE_LOCATION);
            return;
        }
        checkOverlayPermission();
    }

    /**
     * The overlay settings screen opens only on Q and above during first run, and only while
     * drawing over other apps is not allowed. registerPushAccount runs right after in every case,
     * without waiting for that screen to return.
     */
    public final void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppPrefs.isFirstRun(this)) {
            if (!android.provider.Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_OVERLAY);
            }
        }
        registerPushAccount();
    }

    /**
     * Entry point for the REQUEST_CODE_BACKGROUND result; it only forwards to the notification
     * step.
     */
    public final void continuePermissionFlow() {
        checkNotificationPermission();
    }

    public final boolean isAllowed() {
        return true;
    }

    /**
     * 알림 권한 체크
     */
    public final void checkNotificationPermission() {
        // From TIRAMISU the notification permission is a runtime grant. When it is already held,
        // this branch subscribes no topics and goes straight to MSG_TOKEN_UPDATE. Below TIRAMISU
        // notifications are enabled and topics subscribed with no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String notification = Manifest.permission.POST_NOTIFICATIONS;
            // If the permission is missing, the flow resumes under REQUEST_CODE_NOTIFICATION,
            // which continues with MSG_TOKEN_UPDATE.
            if (!hasPermission(notification)) {
                Log.d("IntroActivity", "notificationPermissionCheck: ");
                requestPermissions(new String[]{notification}, REQUEST_CODE_NOTIFICATION);
                return;
            }
        } else {
            Log.d("IntroActivity", "notificationPermissionCheck: else");
            AppPrefs.setNotificationEnabled(this, true);
            subscribeTopics();
        }
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(MSG_TOKEN_UPDATE);
        }
    }

    /**
     * Subscribes the two topics named in string resources, records push consent, clears the
     * interest flag of the location stored under the fixed id, and resets the stored notification
     * id to -1. It is reached from checkNotificationPermission below TIRAMISU and from a granted
     * REQUEST_CODE_NOTIFICATION result.
     */
    public final void subscribeTopics() {
        final String topicName = getString(R.string.fcm_topic_2024_emergency);
        final String disasterTopic = getString(R.string.fcm_topic_disaster);

        TopicManager.INSTANCE.subscribeTopic(topicName);
        TopicManager.INSTANCE.subscribeTopic(disasterTopic);

        AppPrefs.setPushAgreed(this, true);
        LocationDatabase db = LocationDatabase.getInstance(this);
        // When no location exists under that id, only the database update is skipped; the
        // notification id is still reset.
        LocationInfo info = db.findById("0000000000");
        if (info != null) {
            info.setInterest(false);
            db.updateInterest(info);
        }
        AppPrefs.setNotificationId(this, -1);
    }

    /**
     * Registers at most once: a non-null receiver means it is already registered, and
     * unregisterCompletionReceiver clears the field so the next onResume registers again.
     */
    public void registerCompletionReceiver() {
        if (completionReceiver != null) {
            return;
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".ACTION_COMPLETED");

        // The receiver only logs the outcome of push service actions; it changes no state and
        // posts nothing to the start-up chain.
        completionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents that fail PushUtils.checkIntent are ignored. Otherwise RESULT holds JSON
                // text with RESULT_CODE and RESULT_MSG, and BUNDLE names the action being
                // reported.
                if (PushUtils.checkIntent(intent, context)) {
                    JSONObject json = null;
                    String resultCode = "";
                    String resultMsg = "";
                    String registerState = "";
                    String result = intent.getExtras().getString("RESULT");
                    String action = intent.getExtras().getString("BUNDLE");
                    // If RESULT does not parse, or a key is missing, the values not yet read stay
                    // empty strings, which never equal 200, so the action's error line is logged.
                    try {
                        Log.e("IntroActivity", "result = " + result);
                        json = new JSONObject(result);
                        resultCode = json.getString("RESULT_CODE");
                        resultMsg = json.getString("RESULT_MSG");
                    } catch (JSONException ex) {
                        Log.e("IntroActivity", "" + ex);
                    }
                    // Each action branch treats a RESULT_CODE of 200 as success; any other value,
                    // the empty string included, logs the code and message.
                    if (action.equals(".REG_USER")) {
                        if (resultCode.equals("200")) {
                            Log.e("IntroActivity", "\uB85C\uADF8\uC778 \uC131\uACF5!");
                        } else {
                            Log.e("IntroActivity", "error code: " + resultCode + " msg: " + resultMsg);
                        }
                    } else if (action.equals(".REG_SERVICE_AND_USER")) {
                        if (resultCode.equals("200")) {
                            Log.e("IntroActivity", "\uB85C\uADF8\uC778 \uC131\uACF5!");
                        } else {
                            Log.e("IntroActivity", "error code: " + resultCode + " msg: " + resultMsg);
                        }
                    } else if (action.equals(".UNREG_PUSHSERVICE")) {
                        if (resultCode.equals("200")) {
                            Log.e("IntroActivity", "\uD574\uC81C \uC131\uACF5!");
                        } else {
                            Log.e("IntroActivity", "error code: " + resultCode + " msg: " + resultMsg);
                        }
                    } else if (action.equals(".REG_GROUP")) {
                        if (resultCode.equals("200")) {
                            Log.e("IntroActivity", "\uADF8\uB8F9 \uB4F1\uB85D \uC131\uACF5!");
                        } else {
                            Log.e("IntroActivity", "error code: " + resultCode + " msg: " + resultMsg);
                        }
                    } else if (action.equals(".UNREG_GROUP")) {
                        if (resultCode.equals("200")) {
                            Log.e("IntroActivity", "\uADF8\uB8F9 \uD574\uC81C \uC131\uACF5!");
                        } else {
                            Log.e("IntroActivity", "error code: " + resultCode + " msg: " + resultMsg);
                        }
                    } else if (action.equals(".IS_REGISTERED_SERVICE")) {
                        // ISREGISTER values C and N log the same notice; any other value,
                        // including the empty string left when the key is absent, falls to the
                        // debug log branch.
                        try {
                            registerState = json.getString("ISREGISTER");
                        } catch (JSONException ex) {
                            Log.e("IntroActivity", "" + ex);
                        }
                        if (registerState.equals("C")) {
                            Log.e("IntroActivity", "\uC0AC\uC6A9\uC790 \uC7AC\uB4F1\uB85D \uD544\uC694!");
                        } else if (registerState.equals("N")) {
                            Log.e("IntroActivity", "\uC0AC\uC6A9\uC790 \uC7AC\uB4F1\uB85D \uD544\uC694!");
                        } else {
                            DebugLog.debug("서비스 정상 등록 상태 ");
                        }
                    }
                }
            }
        };
        // From TIRAMISU the exported flag can be given when registering, and newer levels require
        // it for receivers of non-system broadcasts; RECEIVER_EXPORTED lets broadcasts from other
        // apps reach this one as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(completionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(completionReceiver, filter);
        }
    }

    /**
     * Does nothing when the receiver is not registered.
     */
    public void unregisterCompletionReceiver() {
        if (completionReceiver != null) {
            unregisterReceiver(completionReceiver);
            completionReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // JNI is built with this activity. When checkDebugTool returns false, onCreate stops here:
        // no layout is set, requestManager and apiCaller stay null, and no start-up message is
        // posted.
        JNI jni = new JNI(this);
        if(!jni.checkDebugTool()) {
            return;
        }

        Log.i("IntroActivity", ">>>> onCreate");

        // Hides the navigation and status bars; IMMERSIVE_STICKY lets a swipe show them briefly
        // before they hide again.
        getWindow().getDecorView()
               .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                       | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.activity_intro);

        // The activity itself serves as the context for LocationSyncStamp and the saved app
        // version.
        appContext = this;

        // These are created before checkRooting because the chain it starts later reaches request
        // methods that use both.
        requestManager = new CompositeDisposable();
        apiCaller = new HttpRequestTask(this);

        checkRooting(jni);

    }

    /**
     * Called at the end of onCreate; the message it posts is handled only after onCreate returns,
     * so the rest of the chain runs outside the lifecycle call.
     */
    public final void checkRooting(JNI jni) {
        if (!jni.checkForRooting()) {
            // -1 matches no MSG_ constant, so it reaches the handler's default case and shows the
            // rooting dialog. When the check passes, the start-up chain begins.
            messageHandler.sendEmptyMessage(-1);
        } else {
            messageHandler.sendEmptyMessage(MSG_BACKGROUND_CHECK);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so that callbacks and handler cases, which check
        // messageHandler for null before posting, stop the chain once the activity is gone;
        // messages already queued still run.
        messageHandler = null;
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so completion broadcasts are logged only while this screen is in
        // front.
        unregisterCompletionReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCompletionReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * When the network or the application's GlobalRef setup is not ready, start-up gives up after
     * 2000 ms and goes to main through retryRunnable. Otherwise the push settings are posted to
     * run after the current message, the current push id is kept in lastRegisteredId, and
     * MSG_STARTUP_CHECK begins the part of the chain shared by every run.
     */
    public final void registerPushAccount() {
        if (!isNetworkReady()) {
            delayHandler = new Handler();
            delayHandler.postDelayed(retryRunnable, 2 * 1000);
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // CUID and CNAME both carry the same device id. A JSONException or
                    // SecurityException while building it is logged, and the JSON built so far,
                    // possibly empty, is still passed on.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("CUID", CommonUtils.getUniqueId(getApplicationContext()));
                        json.put("CNAME", CommonUtils.getUniqueId(getApplicationContext()));
                    } catch (JSONException | SecurityException ex) {
                        Log.e("IntroActivity", String.valueOf(ex));
                    }
                    PushManager2.getInstance().applyCustomSettings(IntroActivity.this, json);
                }
            });
            // Read before MSG_TOKEN_UPDATE starts a token fetch; if the stored push id changes
            // before requestRegistPush runs, a new registration is sent.
            lastRegisteredId = AppPrefs.getPushId(getApplicationContext());
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(MSG_STARTUP_CHECK);
            }
        }
    }

    /**
     * Ready means both a network connection and the application reporting itself initialized;
     * registerPushAccount and each request method check this first.
     */
    public final boolean isNetworkReady() {
        if (!CommonUtils.isNetworkConnected(getApplicationContext())) {
            return false;
        }
        if (!((GlobalRef) getApplication()).isInitialized()) {
            return false;
        }
        return true;
    }

    /**
     * Forwards currentMode (0 when absent), nextUrl and type from the launching intent to
     * MainActivity, then finishes so this screen does not stay behind main.
     */
    public final void goMain() {
        Intent main = new Intent(this, MainActivity.class);

        Log.d("IntroActivity", "goMain: " + getIntent().getStringExtra("nextUrl"));
        Log.d("IntroActivity", "goMain: " + getIntent().getStringExtra("type"));

        int mode = getIntent().getIntExtra("currentMode", 0);

        String type = getIntent().getStringExtra("type");
        String nextUrl = getIntent().getStringExtra("nextUrl");
        // The emergency notice's detail button leaves its page to open in main.
        if (nextUrl == null) {
            nextUrl = pendingUrl;
        }

        Log.d("IntroActivity", "goMainNextUrl: " + nextUrl);
        Log.d("IntroActivity", "goMainNextUrlType: " + type);

        Bundle params = new Bundle();
        params.putInt("currentMode", mode);
        params.putString("nextUrl", nextUrl);
        params.putString("type", type);

        main.putExtras(params);
        startActivity(main);

        Log.i("IntroActivity", getClass().getSimpleName() + ".finish() by goMain()");
        Log.i("IntroActivity", "intent? " + main);
        finish();
    }

    /**
     * Each ResultCallback calls this first, so the finished call's disposable no longer sits in
     * requestManager; a null request or a missing requestManager is ignored.
     */
    public void finishRequest(ApiRequest request) {
        if (request != null && requestManager != null) {
            requestManager.remove(request.getDisposable());
        }
    }

    /**
     * Last step on runs after the first. Without a ready network it returns without posting
     * anything, so no MSG_GO_MAIN follows from here.
     */
    public final void requestAppVersion() {
        if (!isNetworkReady()) {
            return;
        }

        GetCurrentAppVersionRequest request = new GetCurrentAppVersionRequest(this);
        AppVersionResponse response = new AppVersionResponse();
        // The observer ties the request, an empty response holder and updateCheckCallback
        // together; its disposable is tracked so that finishRequest can drop it.
        ResponseObserver observer = new ResponseObserver(this, request, response,
                updateCheckCallback);
        apiCaller.execute(observer);
        requestManager.add(observer.getDisposable());
    }

    /**
     * Pairs R.array.commMsgKey and commMsgValue by index into NotificationMessage entries for
     * NotificationStrings; MSG_PUSH_CHECK and MSG_CONNECT_CHECK later look up NML_ keys among
     * them. The value array must be at least as long as the key array, or the loop throws.
     */
    public final void loadCommonMessages() {
        if (!isNetworkReady()) {
            goMain();
        }
        List<NotificationMessage> msgList = new ArrayList<NotificationMessage>();
        String[] msgKey = getResources().getStringArray(R.array.commMsgKey);
        String[] msgValue = getResources().getStringArray(R.array.commMsgValue);

        NotificationMessage notificationMessage = null;
        for (int i = 0; i < msgKey.length; i++) {
            notificationMessage = new NotificationMessage();
            notificationMessage.setKey(msgKey[i]);
            notificationMessage.setValue(msgValue[i]);
            msgList.add(notificationMessage);
        }
        NotificationStrings.getInstance(IntroActivity.this).setMessages(msgList);

        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(MSG_PUSH_CHECK);
        }
    }

    /**
     * First-run step that sends the time stored by LocationSyncStamp with the location list
     * request. Like the other request methods, it returns without posting anything when the
     * network is not ready.
     */
    public final void requestLocationList() {
        if (!isNetworkReady()) {
            return;
        }
        locationSyncStamp = new LocationSyncStamp(appContext);
        String lastUpdated = locationSyncStamp.getTimestamp();
        LocationListRequest request = new LocationListRequest(lastUpdated);
        LocationSearchResponse response = new LocationSearchResponse();
        ResponseObserver observer = new ResponseObserver(this, request, response,
                locationListCallback);
        apiCaller.execute(observer);
        requestManager.add(observer.getDisposable());

        // The first-run flag is cleared once the request is sent, before any response, so the next
        // launch takes the version-check path even if this fetch fails.
        AppPrefs.setFirstRun(this, Boolean.FALSE);
        Log.e("IntroActivity",
                ">>>>>>>> requestLocationList >>>>>>>>> firstRuncheck : " + AppPrefs.isFirstRun(this));
    }

    /**
     * Sends the stored consent flags like requestRegistPush but with no change check, and hands
     * the reply to configCallback, which continues with MSG_STARTUP_CHECK.
     */
    public final void requestConfig() {
        if (!isNetworkReady()) {
            return;
        }
        RegistDeviceRequest request = new RegistDeviceRequest(this);
        request.setReceiveLocation(AppPrefs.isReceiveLocation(this));
        request.setWeatherAccidentPush(AppPrefs.isWeatherPushAgreed(this));
        request.setDisasterBreakingNewsPush(AppPrefs.isPushAgreed(this));
        ToolbarResponse response = new ToolbarResponse();
        ResponseObserver observer = new ResponseObserver(this, request, response, configCallback);
        apiCaller.execute(observer);
        requestManager.add(observer.getDisposable());
    }

    public final void requestRegistPush() {
        Log.i("devtrace", "##### requestRegistPush() ...");

        // Without a ready network this returns without posting, so the chain halts at this step.
        if (!isNetworkReady()) {
            return;
        }
        RegistDeviceRequest request = new RegistDeviceRequest(this);
        request.setReceiveLocation(AppPrefs.isReceiveLocation(this));
        request.setWeatherAccidentPush(AppPrefs.isWeatherPushAgreed(this));
        request.setDisasterBreakingNewsPush(AppPrefs.isPushAgreed(this));

        // setChange records whether the stored push id differs from lastRegisteredId. Example: A
        // then B gives true, A then A gives false, null then null gives false, null then B gives
        // true.
        if (lastRegisteredId != null) {
            if (lastRegisteredId.equals(AppPrefs.getPushId(getApplicationContext()))) {
                request.setChange(false);
            } else {
                request.setChange(true);
            }
        } else {
            if (AppPrefs.getPushId(getApplicationContext()) == null) {
                request.setChange(false);
            } else {
                request.setChange(true);
            }
        }
        // A registration is sent when no id was recorded or the id changed. With an unchanged id
        // it is skipped and the chain moves to MSG_PUSH_REGISTER, or straight to main when the
        // handler is gone.
        if (lastRegisteredId == null || request.getChange()) {
            ToolbarResponse response = new ToolbarResponse();
            ResponseObserver observer = new ResponseObserver(this, request, response,
                    registerCallback);
            apiCaller.execute(observer);
            requestManager.add(observer.getDisposable());
        } else {
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(MSG_PUSH_REGISTER);
            } else {
                goMain();
            }
            return;
        }
    }

    /**
     * Handles the device settings reply: a missing response, or a retcode other than 1, ends
     * start-up in goMain. Otherwise the toolbar image URL is saved and, when the reply's seq is
     * non-empty and differs from the saved one, a non-cancelable notice is shown before the chain
     * continues with MSG_STARTUP_CHECK.
     */
    public ResultCallback configCallback = new ResultCallback() {
        @Override
        public void onResult(ApiRequest request, ResponseHandler response) {

            finishRequest(request);

            if (response != null) {
                ToolbarResponse mtResponse = (ToolbarResponse) response;
                if (mtResponse.getRetcode() == null || !mtResponse.getRetcode().equals("1")) {
                    goMain();
                    return;
                }

                final String imgUrl = mtResponse.getToolbarImageUrl();
                final String seq = mtResponse.getSeq();
                final String title = mtResponse.getTitle();
                final String msg = mtResponse.getContents();
                final String url = mtResponse.getUrl();

                AppPrefs.saveToolbarImageUrl(getApplicationContext(), imgUrl);

                String oldSeq = AppPrefs.getSavedSeq(getApplicationContext());

                // Example: a saved seq of 7 and a reply seq of 8 shows the notice, while a reply
                // seq of 7, empty or null shows none and posts MSG_STARTUP_CHECK at once.
                if (seq != null && !seq.equals("") && !oldSeq.equals(seq)) {
                    EmergencyAlertDialog emgDialog = new EmergencyAlertDialog(IntroActivity.this,
                            seq);
                    emgDialog.setCancelable(false);

                    emgDialog.setTitleText(title);
                    emgDialog.setMessageText(msg);
                    emgDialog.setClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the negative button keeps the notice's link, as pendingUrl for
                            // goMain; either button dismisses, and the dismiss listener then
                            // continues the chain.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                if (url != null) {
                                    pendingUrl = "http://portal.example/" + url;
                                }
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    emgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (messageHandler != null) {
                                messageHandler.sendEmptyMessage(MSG_STARTUP_CHECK);
                            }
                        }
                    });

                    emgDialog.show();
                } else {
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(MSG_STARTUP_CHECK);
                    }
                }
                return;
            } else {
                goMain();
                return;
            }
        }
    };

    /*
       register push
    */
    public ResultCallback registerCallback = new ResultCallback() {
        // Handles the registration reply the same way as configCallback, but it also saves the
        // current version code as the saved app version and continues with MSG_PUSH_REGISTER
        // instead of MSG_STARTUP_CHECK. A retcode other than 1 goes straight to main.
        @Override
        public void onResult(ApiRequest request, ResponseHandler response) {

            finishRequest(request);

            if (response != null) {
                ToolbarResponse rpMtResponse = (ToolbarResponse) response;
                if (rpMtResponse.getRetcode() == null || !rpMtResponse.getRetcode().equals("1")) {
                    goMain();
                    return;
                }
                // The version code is saved only after a registration the server accepted with
                // retcode 1.
                AppPrefs.setSavedAppVersion(appContext, getVersionCode(appContext));
                final String imgUrl = rpMtResponse.getToolbarImageUrl();
                final String seq = rpMtResponse.getSeq();
                final String title = rpMtResponse.getTitle();
                final String msg = rpMtResponse.getContents();
                final String url = rpMtResponse.getUrl();

                AppPrefs.saveToolbarImageUrl(getApplicationContext(), imgUrl);

                String oldSeq = AppPrefs.getSavedSeq(getApplicationContext());

                if (seq != null && !seq.equals("") && !oldSeq.equals(seq)) {
                    EmergencyAlertDialog emgDialog = new EmergencyAlertDialog(IntroActivity.this,
                            seq);
                    emgDialog.setCancelable(false);
                    emgDialog.setTitleText(title);
                    emgDialog.setMessageText(msg);
                    emgDialog.setClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                if (url != null) {
                                    pendingUrl = "http://portal.example/" + url;
                                }
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    emgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (messageHandler != null) {
                                messageHandler.sendEmptyMessage(MSG_PUSH_REGISTER);
                            }
                        }
                    });

                    emgDialog.show();
                } else {
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(MSG_PUSH_REGISTER);
                    }
                }
                return;
            } else {

                // With no response, MSG_PUSH_REGISTER is posted, whose next steps go to main.
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(MSG_PUSH_REGISTER);
                }
                return;
            }
        }
    };

    public ResultCallback locationListCallback = new ResultCallback() {
        @Override
        public void onResult(ApiRequest request, ResponseHandler response) {

            finishRequest(request);

            // Locations and the fetch timestamp are stored only when a response body is present.
            // MSG_GO_MAIN is posted after GO_MAIN_DELAY_MS in every case.
            if (response != null && response.getResponse() != null) {
                Log.i("devtrace", "##### API_SUCCESS ...");
                LocationSearchResponse mtResponse = (LocationSearchResponse) response;
                LocationDatabase database = LocationDatabase.getInstance(getApplicationContext());
                // The cast holds because requestLocationList is the only place this callback is
                // paired with a request; its isFullList flag is passed along with the locations.
                database.saveLocations(mtResponse.getLocations(), ((LocationListRequest) request).isFullList());

                // Taken after the locations are saved, this time becomes the value sent by the
                // next requestLocationList.
                String currentTimestamp = formatTimestamp();

                locationSyncStamp = new LocationSyncStamp(appContext);
                locationSyncStamp.saveTimestamp(currentTimestamp);
                Log.d("IntroActivity", "currentTimestamp: " + currentTimestamp);
            }
            if (messageHandler != null) {
                messageHandler.sendEmptyMessageDelayed(MSG_GO_MAIN, GO_MAIN_DELAY_MS);
            }
        }
    };

    /**
     * Fourteen digits: four for the year, then two each for month, day, 24-hour hour, minute and
     * second, in the device's default time zone.
     */
    public final String formatTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Any difference between the installed versionName and the server's value shows the update
     * dialog, whichever one is newer, and a null server value also differs. Example: installed
     * 2.1.0 against 2.1.1 or 2.0.9 shows it. MSG_GO_MAIN is posted in every case, so main opens
     * after GO_MAIN_DELAY_MS without waiting for an answer.
     */
    public ResultCallback updateCheckCallback = new ResultCallback() {
        @Override
        public void onResult(ApiRequest request, ResponseHandler response) {

            finishRequest(request);

            if (response != null) {
                AppVersionResponse mtResponse = (AppVersionResponse) response;

                String version = mtResponse.getAppVersion();

                String thisVersion = getVersionName(IntroActivity.this);
                if (!thisVersion.equals(version)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
                    builder.setMessage(R.string.app_update_body).setTitle(R.string.app_update_title)
                           .setCancelable(false).setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            // The positive button opens a market details view for
                                            // this package name and does not dismiss the dialog
                                            // itself.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                                    .parse("market://details?id=" +
                                                            getPackageName()));
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            if (messageHandler != null) {
                messageHandler.sendEmptyMessageDelayed(MSG_GO_MAIN, GO_MAIN_DELAY_MS);
            }
        }
    };

    /**
     * Throws RuntimeException when the package cannot be found, unlike getVersionName, which falls
     * back to 0.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The fallback of 0 differs from any server version other than 0, so the update dialog would
     * then show.
     */
    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }


    /**
     * The connect dialog's checkbox writes its state straight to the connected preference read by
     * MSG_CONNECT_CHECK, so a checked box skips that dialog next time.
     */
    public CompoundButton.OnCheckedChangeListener locationSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            AppPrefs.setConnected(IntroActivity.this, checked);
        }
    };

    /**
     * Either button of the connect dialog continues with MSG_TOKEN_UPDATE, because the button is
     * not checked.
     */
    public DialogInterface.OnClickListener connectRetryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(MSG_TOKEN_UPDATE);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Reached for any message code without a case, including the -1 from checkRooting; only the
     * negative button of this dialog closes the activity.
     */
    public void showRootingDialog() {
        Dialog dialog = AlertDialogFactory.createConfirmDialog(this,
                getString(R.string.notice),
                getString(R.string.alert_rooting_message), rootExitListener);
        dialog.show();
    }

    /**
     * Answers the first-run push consent dialog. Agreeing moves to checkNotificationPermission.
     * Disagreeing stores push consent as false and skips the notification step, going directly to
     * MSG_TOKEN_UPDATE.
     */
    public DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isAllowed()) {
                    checkNotificationPermission();
                } else {
                    ActivityCompat.requestPermissions(IntroActivity.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 13);
                }
            } else {
                AppPrefs.setPushAgreed(IntroActivity.this,false);
                if(messageHandler != null) {
                    messageHandler.sendEmptyMessage(MSG_TOKEN_UPDATE);
                }
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Answers the background-location question: only the positive button stores background
     * location and popups as allowed, and both buttons continue to the location permission step,
     * or below M straight to registerPushAccount.
     */
    public DialogInterface.OnClickListener backgroundClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (dialog != null) {
                dialog.dismiss();
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppPrefs.setBackgroundLocationAllowed(IntroActivity.this, true);
                AppPrefs.setPopupEnabled(IntroActivity.this, true);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                registerPushAccount();
            } else if (messageHandler != null) {
                messageHandler.sendEmptyMessage(MSG_PERMISSION_CHECK);
            }
        }
    };

    /**
     * The positive button only dismisses; the negative button also finishes the activity.
     */
    public DialogInterface.OnClickListener rootExitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                finish();
            }
        }
    };

    /**
     * Built while the activity is constructed on the main thread, so it uses that looper and each
     * step runs on the UI thread, one message at a time.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Main sequence: MSG_STARTUP_CHECK loads messages, then MSG_PUSH_CHECK,
            // MSG_TOKEN_UPDATE, MSG_SERVICE_REGISTER and MSG_PUSH_REGISTER. On first run that last
            // step fetches locations; otherwise it checks the app version. Both go to main after
            // 1000 ms.
            switch (msg.what) {
                // A device not marked as connected sees a checkbox dialog with the NML_CONNECT_
                // texts from the loaded messages, or with string resources when either text is
                // absent, and connectRetryListener continues from there. A connected device goes
                // straight to MSG_TOKEN_UPDATE.
                case MSG_CONNECT_CHECK: {
                    if (!AppPrefs.isConnected(IntroActivity.this)) {
                        Dialog connectDialog = null;
                        if (!isFinishing()) {
                            NotificationStrings sd = NotificationStrings
                                    .getInstance(IntroActivity.this);
                            NotificationMessage startup_alert_title = sd
                                    .find("NML_CONNECT_TITLE");
                            NotificationMessage startup_alert_body = sd.find("NML_CONNECT_BODY");
                            if (startup_alert_title != null && startup_alert_body != null) {
                                connectDialog = AlertDialogFactory.createCheckboxDialog(
                                        IntroActivity.this,
                                        startup_alert_title.getValue(),
                                        startup_alert_body.getValue(),
                                        getString(R.string.nomore_show),
                                        connectRetryListener, locationSwitchListener);
                            } else {
                                connectDialog = AlertDialogFactory.createCheckboxDialog(
                                        IntroActivity.this,
                                        getString(R.string.connect_title),
                                        getString(R.string.connect_body),
                                        getString(R.string.nomore_show),
                                        connectRetryListener, locationSwitchListener);
                            }
                            connectDialog.show();
                        }
                    } else {
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(MSG_TOKEN_UPDATE);
                        }
                    }
                    break;
                }

                case MSG_TOKEN_UPDATE: {
                    Log.d("IntroActivity", "request updateTokenInfo() to TokenManager: ");

                    // The token fetch is only started here; MSG_SERVICE_REGISTER is posted as soon
                    // as the call returns, and nothing in this class waits on a token result.
                    FcmTokenManager.INSTANCE.fetchToken();
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(MSG_SERVICE_REGISTER);
                    }
                    break;
                }

                case MSG_PERMISSION_CHECK: {
                    requestLocationPermission();
                    break;
                }

                case MSG_SETTINGS_CHECK:
                    requestConfig();
                    break;

                case MSG_STARTUP_CHECK: {
                    loadCommonMessages();
                    break;
                }

                case MSG_PUSH_CHECK: {
                    // On first run without stored consent the user is asked; if either NML_PUSH_
                    // entry was not loaded, the activity finishes and start-up ends there. Consent
                    // already given, or any later run, goes straight to MSG_TOKEN_UPDATE.
                    if (AppPrefs.isFirstRun(IntroActivity.this)) {
                        if (AppPrefs.isPushAgreed(IntroActivity.this)) {
                            if (messageHandler != null) {
                                messageHandler.sendEmptyMessage(MSG_TOKEN_UPDATE);
                            }
                        } else {
                            NotificationStrings sd = NotificationStrings.getInstance(IntroActivity.this);
                            NotificationMessage startup_push_title = sd.find("NML_PUSH_TITLE");
                            NotificationMessage startup_push_body = sd.find("NML_PUSH_BODY");
                            if (startup_push_title != null && startup_push_body != null) {
                                if (!IntroActivity.this.isFinishing()) {
                                    AlertDialogFactory.createChoiceDialog(IntroActivity.this,
                                            startup_push_title.getValue(),
                                            startup_push_body.getValue(),
                                            getString(R.string.agree),
                                            getString(R.string.disagree), permissionClickListener).show();
                                }
                            } else {
                                IntroActivity.this.finish();
                            }
                        }
                    } else {
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(MSG_TOKEN_UPDATE);
                        }
                    }
                    break;
                }

                case MSG_PUSH_REGISTER: {

                    if (AppPrefs.isFirstRun(IntroActivity.this)) {
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(MSG_LOCATION_LIST);
                        }
                    } else {
                        // Later runs check the app version, which goes to main after GO_MAIN_DELAY_MS.
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(MSG_VERSION_CHECK);
                        }
                    }
                    break;
                }

                case MSG_SERVICE_REGISTER: {
                    requestRegistPush();
                    break;
                }

                case MSG_LOCATION_LIST: {
                    requestLocationList();
                    break;
                }

                case MSG_VERSION_CHECK: {
                    requestAppVersion();
                    break;
                }

                case MSG_OVERLAY_CHECK:
                    checkOverlayPermission();
                    break;

                // Needs a String in msg.obj and passes arg1 along with it; a message with any
                // other obj is ignored.
                case MSG_NOTICE_LOAD: {
                    if (msg.obj instanceof String) {
                        NoticeHelper.showNotice(IntroActivity.this, (String) msg.obj, msg.arg1);
                    }
                    break;
                }

                case MSG_GO_MAIN: {
                    goMain();
                    break;
                }

                case MSG_BACKGROUND_CHECK: {
                    showBackgroundLocationDialog();
                    break;
                }

                default:
                    showRootingDialog();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which for a plain
            // Handler does nothing more.
            return false;
        }
    });
}
