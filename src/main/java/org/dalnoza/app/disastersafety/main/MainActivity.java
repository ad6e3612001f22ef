/*
 * Runs the main screen of the alert app. Several fragments share one content container, and an
 * integer mode decides which one is visible. Click handlers, push intents and back handling set
 * mode and then call updateFragments. On creation the activity wires its views, starts a database
 * copy, subscribes push topics, registers the device and its interest groups, fetches notices for
 * a scrolling ticker and writes the encrypted location into WebView cookies. Requests are tracked
 * in pendingRequests: back presses do nothing while any remain, and all of them are disposed in
 * onDestroy.
 */
package org.dalnoza.app.disastersafety.main;

import app.network.ServerHosts;
import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.go.nema.disasteralert_new.R;

import app.util.AesUtil;
import app.util.CommonUtils;
import app.util.MenuEntry;
import app.util.MenuRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnoza.app.disastersafety.IntroActivity;
import org.dalnoza.app.disastersafety.common.LocationWorker;
import org.dalnoza.app.disastersafety.config.alarm.ConfigAlarmFragment;
import org.dalnoza.app.disastersafety.push.SpeechManager;
import org.dalnoza.app.disastersafety.view.NotificationManagerButtonView;
import org.dalnoza.app.disastersafety.view.NotificationManagerView;

import disposable.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.network.request.HttpRequestTask;
import app.network.request.ResultCallback;
import app.network.request.ResponseHandler;
import app.network.request.ApiRequest;
import app.network.request.ResponseObserver;
import app.network.request.AesKeyReader;

import app.disaster.api.GetInterestLocationListRequest;
import app.disaster.api.RegistDeviceRequest;

import response.ToolbarResponse;
import response.LocationListResponse;

import app.core.AppUpdateManager;
import app.core.AnalyticsManager;
import app.core.TopicManager;

import app.location.LocationDatabase;
import app.location.LocationInfo;
import app.location.LocationTracker;
import app.location.StringUtils;

import app.media.ProgressSubscriber;
import app.media.DatabaseCopier;


import app.dialog.AlertDialogFactory;

import push.PushManager2;

import prefs.AppPrefs;

import app.notifications.NotificationsViewModel;
import app.notifications.NotificationsViewModelFactory;

public class MainActivity extends FragmentActivity implements OnClickListener {

    public static String TAG = "MainActivity";

    /**
     * Set to the activity in onCreate, so other code can reach the latest created main screen
     * through the class.
     */
    public static MainActivity instance;
    public Context appContext;
    /**
     * Connectivity receiver, registered for CONNECTIVITY_ACTION in onCreate and unregistered in
     * onDestroy.
     */
    public AppNetwork appNetwork;

    /**
     * Content type of the POST body that requestTickerTape sends.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public FragmentManager fragmentManager;
    public LinearLayout mainMenuLayout;

    public View slideMenuLayout;
    /**
     * Request code passed to startActivityForResult when the overlay settings screen is opened;
     * onActivityResult hands every result to AppUpdateManager, whatever its code.
     */
    public final int overlayRequestCode = 101;

    /**
     * Matched in onRequestPermissionsResult against the READ_PHONE_STATE request made by
     * showPhonePermissionDialog.
     */
    public final int phonePermissionRequestCode = 13;
    /**
     * True when onCreate found a last known location and already wrote it into the location
     * cookies.
     */
    public boolean hasLastLocation = false;

    public View mainMenu1Layout;
    public View mainMenu2Layout;
    public View mainMenu3Layout;
    public View mainMenu4Layout;

    /**
     * Selects the visible fragment and the highlighted bottom button in updateFragments.
     * handleNewUrl, handleStartUrl, onBackPressedLogic, onPause and onResume also branch on it, so
     * a new value must be handled in each of them.
     */
    public int mode = 0;
    public int tickerCount = 0;
    /**
     * Index of the notice shown in the ticker, shared by the three parallel notice arrays;
     * animateTicker advances it modulo the number of notices when an animation ends.
     */
    public int tickerIndex = 0;
    /**
     * Parallel arrays of equal length, replaced together by parseNotices. They start empty, so the
     * ticker stays hidden until a response holds at least one valid notice.
     */
    public String[] noticeTitles = new String[0];
    public String[] noticeOrgans = new String[0];
    public String[] noticeSeqs = new String[0];
    /**
     * Set false in onStop and true in onResume; while false, an ending ticker animation does not
     * move on to the next notice.
     */
    public boolean activityActive = true;
    public FirebaseAnalytics firebaseAnalytics;

    /**
     * Created once in onCreate; updateFragments hides all of them and shows the one that belongs
     * to mode.
     */
    public HomeFragment homeFragment;
    public CommonWebFragment webFragment;
    public SearchFacilityFragment searchFacilityFragment;
    public ConfigFragment configFragment;
    public ConfigAlarmFragment configAlarmFragment;
    public PrivateMenuConfigFragment privateMenuConfigFragment;
    public UnableNetworkFragment unableNetworkFragment;

    /**
     * Lives in the drawer container, apart from the content fragments that updateFragments
     * switches.
     */
    public SlideMenuFragment slideMenuFragment;
    /**
     * Maps menu view ids to page URLs and holds the private menu entries; onClick,
     * checkMenuOnClickEvent and initPrivateMenu read it.
     */
    public MenuRegistry menuRegistry;

    // 상단 탭
    public TextView privateMenuTab;
    public TextView tab1;
    public TextView tab2;
    public TextView tab3;
    public TextView tab4;
    public ImageView split1, split2, split3;

    // 하단 메뉴
    public ImageButton menuHomeButton;
    public ImageButton menuReportButton;
    public ImageButton menuWeatherButton;
    public ImageButton menuSettingButton;
    public ImageButton menuNewsButton;

    /**
     * Set by the ticker response: true for HTTP 200, false for other successful codes.
     * animateTicker returns at once while it is false.
     */
    public boolean tickerEnabled = false;

    // 카테고리 메뉴
    public LinearLayout mainMenuConfigLayout;
    public DrawerLayout drawerLayout;
    public TextView setConfigMenuButton;
    public ImageButton mainButton1, mainButton3, mainButton4;
    public ScrollView scrollView;
    public ImageView arrowDown;

    /**
     * Replaced by a new client each time requestTickerTape gets past its 30 minute check.
     */
    public OkHttpClient httpClient;
    /**
     * Slides the ticker text across the screen. It is null until the first animation; lifecycle
     * callbacks pause and resume it, and the non-200 branch ends it and sets it back to null.
     */
    public ObjectAnimator tickerAnimator;
    public HorizontalScrollView tickerWrapper;
    public TextView tickerTape;

    public LinearLayout unableNetworkLayout;
    public LinearLayout tickerEventWrapper;

    public Button offlineSafeguideButton;
    public Button offlineFacilityButton;
    public Button coronaMenuButton;

    /**
     * Keys of the rows in the safety guide dialog's SimpleAdapter; only the text key is put into
     * each row, so the image view of a row gets no value.
     */
    public final String imageKey = "image";
    public final String textKey = "text";

    public boolean pendingFlag = false;
    public LocationTracker locationTracker;

    /**
     * Set when the location callback gets null and cleared on the next real location, so a run of
     * nulls is noted only once.
     */
    public boolean locationUnavailable = false;

    public GridView privateMenuGrid;

    public PrivateMenuAdapter privateMenuAdapter;

    /**
     * Time of the last app update check started by onResume. Starting at 0 means the first
     * onResume always checks; after that the check runs only once six hours have passed.
     */
    public long lastLocationSyncTime = 0L;
    public Handler delayHandler = null;

    public NotificationManagerButtonView notificationButton;
    public NotificationsViewModel notificationsViewModel;
    public NotificationsViewModelFactory notificationsViewModelFactory;
    /**
     * Disposables of work still in flight: device registration, interest locations and the
     * database copy. Each is added when started and removed by its callback, and
     * onBackPressedLogic does nothing while any remain.
     */
    public CompositeDisposable pendingRequests;
    public HttpRequestTask httpRequestTask;
    /**
     * Takes the request out of pendingRequests before anything else, so a null or failed reply
     * still lets back presses work again. Only a retcode of "1" gets past the guard, and no state
     * changes either way; the outcome is only logged.
     */
    public ResultCallback registerDeviceCallback = new ResultCallback() {
        @Override
        public void onResult(ApiRequest request, ResponseHandler handle) {
            removeRequest(request);
            if (handle == null) return;

            ToolbarResponse result = (ToolbarResponse) handle;
            if (result.getRetcode() == null || !result.getRetcode().equals("1")) {
                return;
            }

            if (result.getRetcode().equals("1")) {
                Log.d("USER", "updating user data, successful");
            } else {
                Log.d("USER", "updating user data, failed");
            }
        }
    };

    /**
     * Frees the back handling first, then subscribes the push groups of the returned interest
     * locations when the list is not empty.
     */
    public ResultCallback interestCallback = new ResultCallback() {
        @Override
        public void onResult(ApiRequest request, ResponseHandler handle) {
            removeRequest(request);
            if (handle == null) return;

            LocationListResponse response = (LocationListResponse) handle;
            List<LocationInfo> list = response.getLocations();
            if (list != null && list.size() > 0) {
                subscribeInterestGroups(list);
            }
        }
    };

    /**
     * Registered with the OnBackInvokedDispatcher on API 33 and above in onCreate, and
     * unregistered with the same reference in onDestroy.
     */
    public OnBackInvokedCallback backInvokedCallback;

    /**
     * Both buttons of the overlay permission dialog go to handlePopupClick, which decides by the
     * button that was pressed.
     */
    public DialogInterface.OnClickListener overlayDialogListener =
            (dialog, which) -> handlePopupClick(dialog, which);

    /**
     * Dismisses the safety guide dialog on its positive button; since that dialog cannot be
     * cancelled, this is its only way out.
     */
    public DialogInterface.OnClickListener closeDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
            }
        }
    };

    /**
     * The positive button of the exit dialog finishes the activity; the other button leaves the
     * dialog's default handling.
     */
    public DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                finish();
            }
        }
    };

    /**
     * Reads the integer versionCode of this package. A missing package cannot happen for the app
     * itself, so the checked exception is rethrown unchecked. onCreate compares the result with
     * the version saved in AppPrefs.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * 최근 요청 시간을 확인해 30분 이내의 재요청을 막는다.
     * 저장된 요청 시간이 없으면(0) 바로 요청한다.
     */
    public final void requestTickerTape(String url, String json) {
        // SharedPreferences에서 최근 요청 시간 가져오기
        SharedPreferences sharedPreferences = getSharedPreferences("PREFS", MODE_PRIVATE);
        // A stored 0 means no request yet; onCreate writes 0, so the first call after creation
        // always fetches. Example: a request 10 minutes ago gives 600000 ms, which is below
        // 1800000, so nothing is fetched.
        long lastRequestTime = sharedPreferences.getLong("lastRequestTime", 0);

        // 최근 요청 시간이 있으면 경과 시간 계산
        if (lastRequestTime != 0) {
            long timeSinceLastRequest = System.currentTimeMillis() - lastRequestTime;
            Log.d(TAG, "lastRequestTime: " + lastRequestTime);
            Log.d(TAG, "timeSinceLastRequest: " + timeSinceLastRequest);

            // 30분 이내에 요청을 방지 (1800000 밀리초 = 30분)
            if (timeSinceLastRequest < 30 * 60 * 1000) {
                Log.d(TAG, "requestTickerTape: 30분 이내에는 재요청을 할 수 없음");
                // Inside the 30 minute window nothing is fetched, but a ticker paused by onPause
                // or onStop is started moving again.
                if(tickerAnimator!=null && tickerAnimator.isPaused() ) {
                    Log.d(TAG,"animator is not null");
                    tickerAnimator.resume();
                }
                return;
            }
        }

        httpClient = new OkHttpClient();
        // onCreate passes an empty string, so the POST carries an empty body with the JSON content
        // type.
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        // Request 객체 생성
        String domain = ServerHosts.resolve(url);
        // The URL goes through ServerHosts.resolve before the request is built;
        // syncLocationCookies resolves its cookie URL the same way.
        Request request = new Request.Builder()
                .url(domain)
                .post(body)
                .build();

        Log.d(TAG, "postRequest: " + domain);
        // enqueue runs the callbacks on an OkHttp background thread, so every view change below is
        // posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {

            // A network failure changes nothing: the ticker keeps its state and no time is stored,
            // so the next call fetches again.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "TickerTape response Code: " + response.code());
                // Codes outside 200–299 throw here, before any ticker flag or time is written, so
                // the next call is not held back by the 30 minute window.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                // 응답 처리
                final String responseBody = response.body().string();

                //HttpSuccess 코드가 아닌 경우 에러처리
                if(response.code()!=200){

                    // Reached only for a successful code other than 200, for example 204. The
                    // ticker is hidden and its animator ended, and the time is stored, so no new
                    // fetch happens for 30 minutes.
                    tickerEnabled = false;
                    runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tickerEventWrapper.setVisibility(View.GONE);

                                if (tickerAnimator != null) {
                                    tickerAnimator.end();
                                    tickerAnimator = null;
                                }
                            }
                        });

                    // 현재 시간을 lastRequestTime으로 업데이트
                    long curTime = System.currentTimeMillis();
                    SharedPreferences sharedPreferences = getSharedPreferences("PREFS", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("lastRequestTime", curTime);
                    editor.apply();
                    Log.d(TAG, "응답 수신 시간: " + curTime);
                }

                // Only a 200 body is read as a JSON array of notices.
                if(response.code() ==200){
                    tickerEnabled = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Status Code: 200만 정상응답으로 처리
                                JSONArray notices = new JSONArray(responseBody);
                                Log.d(TAG, "onResponse: " + notices);

                                // Replaces the three notice arrays; entries without a title or seq
                                // are dropped there.
                                parseNotices(notices);
                                // With no notice the ticker stays hidden and nothing is animated.
                                if (noticeTitles.length == 0) {
                                    tickerEventWrapper.setVisibility(View.GONE);
                                    return;
                                }
                                // The time is stored only below this point, after at least one
                                // notice was found. An empty list or a JSON error stores nothing,
                                // so a later call fetches again at once.
                                tickerEventWrapper.setVisibility(View.VISIBLE);

                                // 현재 시간을 lastRequestTime으로 업데이트
                                long curTime = System.currentTimeMillis();
                                SharedPreferences sharedPreferences = getSharedPreferences("PREFS", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putLong("lastRequestTime", curTime);
                                editor.apply();
                                Log.d(TAG, "응답 수신 시간: " + curTime);

                                // Set touch listener on the HorizontalScrollView
                                tickerWrapper.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Only a finger lifted inside the visible area counts as a
                                        // tap, which is forwarded to the event wrapper. Returning
                                        // true consumes every touch, so the scroll view cannot be
                                        // scrolled by hand.
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_UP:
                                                if (isPointInView(v, event)) {
                                                    tickerEventWrapper.performClick();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return true;
                                    }
                                });

                                // A tap on the text itself goes to the same wrapper, so all tap
                                // paths open the same notice.
                                tickerTape.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Trigger a click event on the tickerTapeEventWrapper
                                        tickerEventWrapper.performClick();
                                    }
                                });

                                // Opens the detail page of the notice shown right now, chosen by
                                // tickerIndex, in the web fragment under mode 4.
                                tickerEventWrapper.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d(TAG, "onClick: touched");

                                        mode = 4;
                                        webFragment.loadUrlWithUserAgent("http://app.alerts.example/notice/showDetail.do?seq=" + noticeSeqs[tickerIndex]);
                                        updateFragments();

                                    }
                                });

                                // 초기 텍스트 설정
                                tickerTape.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Runs once after the next layout pass and removes itself,
                                        // so each 200 response sets the first text and starts the
                                        // animation once.
                                        tickerTape.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        // A notice with an organisation is shown as "[organ]
                                        // title", one without it as the title alone; for example
                                        // orgn "A" and title "B" give "[A] B".
                                        if (noticeOrgans[tickerIndex] == null || noticeOrgans[tickerIndex].isEmpty()) {
                                            tickerTape.setText(noticeTitles[tickerIndex]);
                                        } else {
                                            tickerTape.setText("[" + noticeOrgans[tickerIndex] + "] " + noticeTitles[tickerIndex]);
                                        }
                                        animateTicker();
                                    }
                                });

                            } catch (JSONException e) {
                                // A body that is no notice list leaves the ticker hidden.
                                Log.e(TAG, "notices", e);
                                // A body that is not a JSON array also leaves the stored time
                                // unchanged, so the next call fetches again.
                                tickerEventWrapper.setVisibility(View.GONE);
                            }
                        }
                    });
                }


        }
    });
    }

    /**
     * For tab 1 to 4: the chosen tab stops being clickable and gets an empty content description,
     * while the other first three tabs get their spoken labels back. Then the menu layout of that
     * tab is made focusable and sent a focus event, so a screen reader moves to it. Any other
     * value changes nothing.
     */
    public void setTabAccessibility(int mode) {
        switch (mode) {
            case 1:
                tab1.setClickable(false);
                tab2.setClickable(true);
                tab3.setClickable(true);
                tab4.setClickable(true);

                tab1.setContentDescription("");
                tab2.setContentDescription("사회재난 버튼");
                tab3.setContentDescription("시설정보 버튼");
                tab4.setContentDescription("");

                mainMenu1Layout.setFocusable(true);
                mainMenu1Layout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;
            case 2:
                tab1.setClickable(true);
                tab2.setClickable(false);
                tab3.setClickable(true);
                tab4.setClickable(true);

                tab1.setContentDescription("자연재난 버튼");
                tab2.setContentDescription("");
                tab3.setContentDescription("시설정보 버튼");
                tab4.setContentDescription("");

                mainMenu2Layout.setFocusable(true);
                mainMenu2Layout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;
            case 3:
                tab1.setClickable(true);
                tab2.setClickable(true);
                tab3.setClickable(false);
                tab4.setClickable(true);

                tab1.setContentDescription("자연재난 버튼");
                tab2.setContentDescription("사회재난 버튼");
                tab3.setContentDescription("");
                tab4.setContentDescription("");

                mainMenu3Layout.setFocusable(true);
                mainMenu3Layout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;

            case 4:
                tab1.setClickable(true);
                tab2.setClickable(true);
                tab3.setClickable(true);
                tab4.setClickable(false);

                tab1.setContentDescription("자연재난 버튼");
                tab2.setContentDescription("사회재난 버튼");
                tab3.setContentDescription("시설정보 버튼");
                tab4.setContentDescription("");

                mainMenu4Layout.setFocusable(true);
                mainMenu4Layout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                break;
        }
    }

    /**
     * 탭바 클릭 핸들링 분리
     *
     * @param tab
     */
    public void navigateTo(int tab) {
        // Maps tab numbers to pages and modes the same way the bottom menu buttons do in onClick.
        // The phone permission gate below API 29 returns before updateFragments, so the screen
        // stays as it was. An unknown tab only calls updateFragments.
        switch (tab) {
            case 1:
                webFragment.loadUrlWithUserAgent("file:///android_asset/loading.html");
                mode = 0;
                break;
            case 2:
                webFragment.loadUrlWithUserAgent("https://app.alerts.example/disaster/showReportForm.do");
                mode = 1;
                break;
            case 3:
                webFragment.loadUrlWithUserAgent("http://app.alerts.example/disaster/showNewsList.do");
                mode = 8;
                break;
            case 4:
                if (Build.VERSION.SDK_INT < 29 && !hasPhonePermission()) {
                    showPhonePermissionDialog();
                    return;
                }
                webFragment.loadUrlWithUserAgent("http://app.alerts.example/weather/showWeatherList.do");
                mode = 6;
                break;
            case 5:
                // The check keeps configFragment from being added twice to the content container;
                // the first visit adds it, and later visits only switch mode.
                if (!(fragmentManager.findFragmentById(R.id.contentLayout) instanceof ConfigFragment)) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.contentLayout, configFragment, "config");
                    transaction.commitAllowingStateLoss();
                }
                mode = 3;
                break;
        }
        updateFragments();
    }

    /**
     * Shows the yes/no overlay dialog only while drawing over other apps is not allowed;
     * handlePopupClick handles the answer.
     */
    public final void askDrawOverlaysPermission() {

        if (needsOverlayPermission()) {
            Log.d(TAG, "askDrawOverlaysPermission: 권한이 없습니다.");
            AlertDialogFactory.createChoiceDialog(
                    this,
                    getString(R.string.overlay_draw_permission_title),
                    getString(R.string.overlay_draw_permission_msg),
                    getString(R.string.yes),
                    getString(R.string.no),
                    overlayDialogListener).show();
        } else {
            Log.d(TAG, "askDrawOverlaysPermission: 권한이 있습니다.");
        }
    }

    public void openExternalApp(String marketUrl) {
        String packageName = marketUrl.replace("market://details?id=", "");
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activityinfo = packageManager.queryIntentActivities(intent, 0);
        try {
            for (int i = 0; i < activityinfo.size(); i++) {
                if (activityinfo.get(i).activityInfo.packageName.startsWith(packageName)) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                    return;
                }
            }
            // Any failure is logged and swallowed, for example no launch intent for the package or
            // no activity that can handle the URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        }catch (NullPointerException e){
            Log.e("MainActivity","error");
        }catch (SecurityException e){
            Log.e("MainActivity","error");
        }catch (Exception e){
            Log.e("MainActivity","error");
        }

    }

    /**
     * The argument is parsed as a URI without change, so the caller passes a complete dial URI
     * with its tel scheme.
     */
    public void dialNumber(String phoneNumber) {
        startActivity(new Intent("android.intent.action.DIAL", Uri.parse(phoneNumber)));
    }

    /**
     * Never started as a thread: onCreate posts it to delayHandler as a Runnable, so run executes
     * on the main thread one second later and only sends message 0.
     */
    public class DelayedNavigationThread extends Thread {
        @Override
        public void run() {
            MainActivity.this.messageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Message 0 loads the launch intent's nextUrl and picks the mode from its push type: DR gives
     * 2, NC 10, CD 9, DS and SE 0, WE 6. An unknown type keeps the current mode. Created as a
     * field, it is bound to the main thread that builds the activity.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String type = getIntent().getStringExtra("type");

                webFragment.loadUrlWithUserAgent(getIntent().getStringExtra("nextUrl"));

                if (type == null) {
                    mode = 4; // a page with no push type (the start's notice detail) shows as the ticker's notice does
                } else if (type.equals("DR")) {
                    mode = 2;
                } else if (type.equals("NC")) {
                    mode = 10;
                } else if (type.equals("CD")) {
                    mode = 9;
                } else if (type.equals("DS")) {
                    mode = 0;
                } else if (type.equals("WE")) {
                    mode = 6;
                } else if (type.equals("SE")) {
                    mode = 0;
                }
                updateFragments();
            }

        }
    };

    /**
     * Below API 23 the overlay permission is granted at install, so there it never counts as
     * missing.
     */
    public final boolean needsOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(appContext);
    }

    /**
     * Looks up the page of a menu view id in menuRegistry. A null or empty URL loads nothing,
     * although onClick still switches to mode 4 afterwards.
     */
    public final void checkMenuOnClickEvent(int viewId) {
        String menuUrl = menuRegistry.getUrlById(viewId);
        String BASE_URL = "http://app.alerts.example/weather/showWeatherList.do";
        Log.d(TAG, "checkMenuOnClickEvent: " + menuUrl);

        if (!(menuUrl == null || menuUrl.equals(""))) {
            if (menuUrl == BASE_URL && !hasPhonePermission()) {
                showPhonePermissionDialog();
            }
        }

        if (!(menuUrl == null || menuUrl.equals(""))) {
            webFragment.loadUrlWithUserAgent(menuUrl);
        }
    }

    public final boolean hasPhonePermission() {
        return true;
    }

    /**
     * Last known location of the shared tracker; it may be null when the device has none.
     */
    public Location getCurrentLocation() {
        return getLocationTracker().getLastLocation();
    }

    /**
     * 위치 추적을 시작/중단하기 위한 tracker 를 불러와서 반환
     */
    public LocationTracker getLocationTracker() {
        // Created on first use with locationCallback; onResume and onPause start and stop this
        // same instance.
        if (locationTracker == null) {
            locationTracker = new LocationTracker(this, locationCallback);
        }
        return locationTracker;
    }

    /**
     * All three must hold: fine or coarse location granted, location receiving enabled in
     * AppPrefs, and the GPS provider on. With only the network provider on it returns false.
     */
    public boolean isLocationAvailable() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (!AppPrefs.isReceiveLocation(getApplicationContext())) return false;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 메뉴 레지스트리를 반환
     */
    public MenuRegistry getMenuRegistry() {
        return menuRegistry;
    }

    /**
     * Loads the local loading page, but mode 0 hides the web fragment, so the user sees the home
     * menu layout.
     */
    public final void showLoadingPage() {
        webFragment.loadUrlWithUserAgent("file:///android_asset/loading.html");
        mode = 0;
        updateFragments();
    }

    /**
     * Also hides the offline layout, because the safe guide is a local asset that needs no
     * network.
     */
    public void showSafeGuide() {
        webFragment.loadUrlWithUserAgent("file:///android_asset/safety_guide/safeGuide/main.html");
        mode = 4;
        unableNetworkLayout.setVisibility(View.GONE);
        updateFragments();
    }

    /**
     * Asks the application object, cast to GlobalRef, for its connectivity state.
     */
    public boolean isNetworkReady() {
        return ((GlobalRef) getApplication()).isNetworkConnected();
    }

    /**
     * The event coordinates are relative to the view and are compared with its local visible
     * rectangle, so a finger dragged off the ticker before lifting opens nothing.
     */
    public final boolean isPointInView(View view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        Rect bounds = new Rect();
        view.getLocalVisibleRect(bounds);

        return bounds.contains(x, y);
    }

    /**
     * Popups are turned off first while the permission is still missing, so a negative answer
     * keeps them off and onResume stops asking. The positive answer opens the system overlay
     * screen for this package and turns popups back on.
     */
    public final void handlePopupClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            if (needsOverlayPermission())
                AppPrefs.setPopupEnabled(this, false);

            dialog.dismiss();
        }

        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivityForResult(intent, overlayRequestCode);
            AppPrefs.setPopupEnabled(this, true);
        }
    }

    /**
     * Called by the notifications LiveData observer set up in onCreate.
     */
    public final void updateNotificationCount(Integer data) {
        notificationButton.setCount(data);
    }

    /**
     * Routes a URL from onNewIntent by mode: 0 goes to the home fragment; 1, 2, 4 and 11 load at
     * once; 6, 9 and 10 load through the pending URL path. Modes 3, 5, 7, 8 and 66 drop the URL.
     */
    public final void handleNewUrl(String url) {

        switch (mode) {
            case 0:
                homeFragment.loadUrl(url);
                break;

            case 1:
            case 2:
            case 4:
            case 11:
                webFragment.loadUrl(url);
                break;
            case 6:
            case 9:
            case 10:
                webFragment.loadUrlWithPendingUrl(url);
                break;
        }
    }

    public final void onBackPressedLogic() {

        Log.d(TAG,"onBackPressedLogic: ");
        // While any request or the database copy is pending, the back press is ignored entirely.
        if (!(pendingRequests != null && pendingRequests.size() > 0)) {

            // An open drawer is closed first and takes the whole back press.
            if (drawerLayout.isDrawerOpen(slideMenuLayout)) {
                drawerLayout.closeDrawers();
                return;
            }

            boolean handled = false;

            // Report, private menu settings and offline facility search go straight back to home,
            // before the network check.
            if (mode == 1 || mode == 5 || mode == 7) {
                mode = 0;
                updateFragments();
                return;
            }


            // Offline, any page that is not a local file ends in the offline layout instead of web
            // history.
            if (!isNetworkReady() && !webFragment.webView.getUrl().contains("file:///")) {
                closeDrawerAndShowMain();
                return;
            }

            Log.d(TAG,"curruntMode: " +mode);
            switch (mode) {
                // Settings first pops its own stack; only at its root does back return to home.
                case 3:
                    handled = configFragment.popBackStack();
                    if (!handled) {
                        mode = 0;
                        updateFragments();
                        return;
                    }
                    break;
                // List pages, notice and review pages, and pages without history return to the
                // loading page, which shows home; other pages step back in the web history.
                case 4:
                    if (webFragment.isFacilityPage() || webFragment.isDisasterBreakingPage()) {
                        showLoadingPage();
                        return;
                    } else if (webFragment.isNoticePage() || webFragment.isReviewPage()) {
                        showLoadingPage();
                        return;
                    } else if (!webFragment.canGoBack()) {
                        showLoadingPage();
                        return;
                    }
                    handled = webFragment.handleBackPressed();
                    break;
                // The weather list returns home; deeper weather pages step back in the web
                // history.
                case 6:
                    if (webFragment.isWeatherPage()) {
                        showLoadingPage();
                        return;
                    }
                    handled = webFragment.handleBackPressed();
                    break;
                // Also returns home when the web view has no history.
                case 11:
                    if (!webFragment.canGoBack() || webFragment.isWeatherPage()) {
                        showLoadingPage();
                        return;
                    }
                    handled = webFragment.handleBackPressed();
                    break;
                // On home the home fragment may consume the press; otherwise the exit dialog
                // follows.
                case 0:
                    handled = homeFragment.handleBackPressed();
                    break;
                // Notification settings returns home. updateFragments turns 66 into 3, so this
                // case applies only before that call.
                case 66:
                    mode = 0;
                    updateFragments();
                    return;
                case 8:
                    if (webFragment.isNewsPage()) {
                        showLoadingPage();
                        return;
                    }
                    handled = webFragment.handleBackPressed();
                    break;
                default:
                    break;
            }

            // Any press that no case handled, including unknown modes, asks whether to exit.
            if (!handled) {
                showExitDialog();
            }
        }
    }

    /**
     * Returns the settings fragment to its first page; onSmsAuthSuccess uses it.
     */
    public void popConfig() {
        configFragment.popToRoot();
    }

    /** 0 while the home or loading page is shown; the web fragment's back and loading dialog act otherwise. */
    public int loadState = 0;

    /** Back on the loading page: shows the home screen again. */
    public void resetNavigation() {
        mode = 0;
        updateFragments();
    }

    /** A request failed or could not be sent; without a network the offline layout is shown. */
    public void onRequestCancelled() {
        // Uses CommonUtils for the connectivity check, not GlobalRef as isNetworkReady does.
        if (!CommonUtils.isNetworkConnected(appContext)) {
            closeDrawerAndShowMain();
        }
    }

    /** The phone number was verified: back to the settings. */
    public void onSmsAuthSuccess() {
        popConfig();
    }

    /**
     * Reloads the private entries from storage. The first call finds the grid and builds the
     * adapter; later calls give the existing adapter the new list and notify it. The adapter is
     * set again each time.
     */
    public void initPrivateMenu(final SharedPreferences storage) {

        menuRegistry.loadPrivateItems(storage);

        if (privateMenuGrid != null && privateMenuAdapter != null) {
            privateMenuAdapter.updateItems(menuRegistry.getPrivateItems());
            privateMenuAdapter.notifyDataSetChanged();
        } else {
            privateMenuGrid = findViewById(R.id.grd_private_menu);
            privateMenuAdapter = new PrivateMenuAdapter(this, R.layout.icon_private, menuRegistry.getPrivateItems());
        }
        privateMenuGrid.setAdapter(privateMenuAdapter);
    }

    /**
     * Returns at once for a null or empty list. Each id must have at least nine characters, or
     * substring throws.
     */
    public void subscribeInterestGroups(List<LocationInfo> interestLocationList) {

        if (interestLocationList == null || interestLocationList.size() <= 0) return;


        for (LocationInfo info : interestLocationList) {
            // The first nine characters of the location id form the push group name.
            String groupName = info.getId().substring(0,9);

            Log.e("upns", "interest register group id =" + groupName);
            PushManager2.getInstance().registerGroup(appContext, groupName);
            // The topic keeps the first two characters and pads with zeros to the group length;
            // for example group "123456789" gives topic "120000000".
            String topic = groupName.substring(0, 2) + StringUtils.repeat("0", groupName.length() - 2);
            Log.d(TAG,""+topic);
            TopicManager.INSTANCE.subscribeTopic(topic);
        }

        // After the interest groups are subscribed, the nine-zero topic and group "0" are dropped;
        // onCreate registers group "0" when the location mode is 0.
        String groupName = StringUtils.repeat("0", 9);
        TopicManager.INSTANCE.unsubscribeTopic(groupName);
        PushManager2.getInstance().unregisterGroup(appContext, "0");

    }

    /**
     * Does nothing when either the disposable or the container is null.
     */
    public void removePendingRequest(Disposable request) {
        if (request != null && pendingRequests != null) {
            pendingRequests.remove(request);
        }
    }

    public void removeRequest(ApiRequest request) {
        removePendingRequest(request.getDisposable());
    }

    /**
     * Closes the drawer and shows the offline layout over the content; updateFragments then
     * applies the current mode below it.
     */
    public void closeDrawerAndShowMain() {
        drawerLayout.closeDrawers();
        unableNetworkLayout.setVisibility(View.VISIBLE);
        updateFragments();
    }

    /**
     * Interest type 1 is sent. The observer links request, response and interestCallback, and its
     * disposable is tracked so back presses wait for the reply.
     */
    public final void requestInterestLocations() {
        GetInterestLocationListRequest request = new GetInterestLocationListRequest(appContext);
        request.setInterestType(1);

        LocationListResponse response = new LocationListResponse();
        ResponseObserver observer = new ResponseObserver(this, request, response, interestCallback);
        httpRequestTask.execute(observer);
        pendingRequests.add(observer.getDisposable());
    }

    public void reloadHome() {
        homeFragment.reload();
    }

    /**
     * Reads the private menu entries and the isPrivateMenu flag from the "PrivateMenuInfo"
     * preferences; the flag selects tab 0.
     */
    public void loadPrivateMenu() {
        SharedPreferences storage = getSharedPreferences("PrivateMenuInfo", MODE_PRIVATE);
        boolean isPrivateMenuTabActivated = storage.getBoolean("isPrivateMenu", false);

        initPrivateMenu(storage);

        if (isPrivateMenuTabActivated) {
            selectTab(0);
        }
    }

    /**
     * The open and close buttons act on the drawer directly; the settings and slide buttons go
     * through onClick.
     */
    public final void initDrawer() {
        drawerLayout = findViewById(R.id.main_drawer_layout);

        slideMenuLayout = findViewById(R.id.include_slidemenu_layout);
        ImageButton btnOpenSlidmeMenu = findViewById(R.id.btn_open_slidemenu);
        btnOpenSlidmeMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(slideMenuLayout);
            }
        });

        ImageButton closeSlidemenuBtn = findViewById(R.id.clode_slidemenu_btn);
        closeSlidemenuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
            }
        });

        setConfigMenuButton = findViewById(R.id.set_config_menu_btn);
        setConfigMenuButton.setOnClickListener(this);

        ImageButton btnSlide1 = findViewById(R.id.btn_slide_1);
        ImageButton btnSlide3 = findViewById(R.id.btn_slide_3);

        btnSlide1.setOnClickListener(this);
        btnSlide3.setOnClickListener(this);
    }

    /**
     * First resets every tab, divider and menu layout, then shows only the chosen one. Tab 0 shows
     * the private menu tab and its layout without an accessibility update. Tabs 1 to 4 show their
     * own menu layout, a set of dividers listed per case, and update accessibility.
     */
    public void selectTab(int tab) {

        privateMenuTab.setBackgroundResource(0);
        tab1.setBackgroundResource(0);
        tab2.setBackgroundResource(0);
        tab3.setBackgroundResource(0);
        tab4.setBackgroundResource(0);

        split1.setVisibility(View.GONE);
        split2.setVisibility(View.GONE);
        split3.setVisibility(View.GONE);

        tab1.setTextColor(Color.parseColor("#757575"));
        tab2.setTextColor(Color.parseColor("#757575"));
        tab3.setTextColor(Color.parseColor("#757575"));
        tab4.setTextColor(Color.parseColor("#757575"));

        privateMenuTab.setVisibility(View.GONE);
        mainMenuConfigLayout.setVisibility(View.GONE);

        mainMenu1Layout.setVisibility(View.GONE);
        mainMenu2Layout.setVisibility(View.GONE);
        mainMenu3Layout.setVisibility(View.GONE);
        mainMenu4Layout.setVisibility(View.GONE);
        arrowDown.setVisibility(View.GONE);

        // Divider choice per case, for example: tab 1 shows split2 and split3, tab 2 only split3.
        switch (tab) {
            case 0:
                privateMenuTab.setBackgroundResource(R.drawable.border_tab_bg);
                privateMenuTab.setVisibility(View.VISIBLE);
                mainMenuConfigLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                tab1.setTextColor(Color.parseColor("#0D47A1"));
                tab1.setBackgroundResource(R.drawable.border_tab);
                mainMenu1Layout.setVisibility(View.VISIBLE);

                split2.setVisibility(View.VISIBLE);
                split3.setVisibility(View.VISIBLE);

                this.setTabAccessibility(tab);
                break;

            case 2:
                tab2.setTextColor(Color.parseColor("#0D47A1"));
                tab2.setBackgroundResource(R.drawable.border_tab);
                mainMenu2Layout.setVisibility(View.VISIBLE);

                split3.setVisibility(View.VISIBLE);

                this.setTabAccessibility(tab);
                break;

            case 3:
                tab3.setTextColor(Color.parseColor("#0D47A1"));
                tab3.setBackgroundResource(R.drawable.border_tab);
                mainMenu3Layout.setVisibility(View.VISIBLE);
                split1.setVisibility(View.VISIBLE);

                this.setTabAccessibility(tab);
                break;

            case 4:
                tab4.setTextColor(Color.parseColor("#0D47A1"));
                tab4.setBackgroundResource(R.drawable.border_tab);
                mainMenu4Layout.setVisibility(View.VISIBLE);
                split1.setVisibility(View.VISIBLE);
                split2.setVisibility(View.VISIBLE);

                this.setTabAccessibility(tab);
                break;
        }
    }

    /**
     * Every result goes to AppUpdateManager, including the one from the overlay settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUpdateManager.INSTANCE.onActivityResult(requestCode, resultCode, this);
    }

    /**
     * Shared handler for most buttons. Each branch loads a page or changes tab, sets mode and
     * fills an analytics bundle; the fragment update at the end applies the new mode.
     */
    @Override
    public void onClick(View view) {

        final int viewId = view.getId();

        // Handled before the network check, so the offline layout's button works without a
        // network.
        if (viewId == R.id.btn_ok_unable_network) {
            showSafeGuide();
            return;
        }

        // Offline, every other button only shows the offline layout.
        if (!isNetworkReady()) {
            closeDrawerAndShowMain();
            return;
        }

        // Branches put menu_name or tab_name here; a bundle left empty sends no analytics event.
        Bundle bundle = new Bundle();

        if (viewId == R.id.btn_main_1) {
            webFragment.loadUrlWithUserAgent("http://app.alerts.example/disasterBreaking/showList.do");
            mode = 4;
            bundle.putString("menu_name", "disaster alert");

        } else if (viewId == R.id.btn_main_3) {
            webFragment.loadUrlWithUserAgent("file:///android_asset/safety_guide/safeGuide/main.html");
            mode = 4;
            bundle.putString("menu_name", "safe guide");


        } else if (viewId == R.id.btn_main_4) {
            webFragment.loadUrlWithUserAgent("http://app.alerts.example/facility/showList.do?facilityType=FTL_1");
            mode = 4;
            bundle.putString("menu_name", "facility");

        } else if (viewId == R.id.menu01Btn) {
            webFragment.loadUrlWithUserAgent("file:///android_asset/loading.html");
            mode = 0;
            bundle.putString("menu_name", "home");

        } else if (viewId == R.id.menu02Btn) {
            webFragment.loadUrlWithUserAgent("https://app.alerts.example/disaster/showReportForm.do");
            mode = 1;
            bundle.putString("menu_name", "emergency call");

        } else if (viewId == R.id.menu03Btn) {
            int sdkInt = Build.VERSION.SDK_INT;
            Log.d(TAG, "Build.VERSION.SDK_INT: " + sdkInt);
            Log.d(TAG, "checkReadPhoneStatePermission: " + hasPhonePermission());

            if (sdkInt < 29 && !hasPhonePermission()) {
                showPhonePermissionDialog();
                return;
            }
            webFragment.loadUrlWithUserAgent("http://app.alerts.example/weather/showWeatherList.do");
            mode = 6;
            bundle.putString("menu_name", "weather");

        } else if (viewId == R.id.menu04Btn) {
            if (!(fragmentManager.findFragmentById(R.id.contentLayout) instanceof ConfigFragment)) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.contentLayout, configFragment, "config");
                transaction.commit();
            }
            // Pressing settings while already in settings returns the settings fragment to its
            // first page.
            if (mode == 3) {
                configFragment.popToRoot();
            }
            bundle.putString("menu_name", "setting");

            mode = 3;

        } else if (viewId == R.id.menu05Btn) {
            webFragment.loadUrlWithUserAgent("http://app.alerts.example/disaster/showNewsList.do");
            mode = 8;
            bundle.putString("menu_name", "disaster news");

        } else if (viewId == R.id.set_config_menu_btn) {
            // Opens private menu settings; its empty menu_name still makes the bundle non-empty,
            // so an event is logged.
            mode = 5;
            bundle.putString("menu_name", "");

        } else if (viewId == R.id.tab1_btn) {
            // Tab buttons do not change mode; the update at the end only reapplies the current
            // screen.
            this.selectTab(1);
            bundle.putString("tab_name", "natural disaster");

        } else if (viewId == R.id.tab2_btn) {
            selectTab(2);
            bundle.putString("tab_name", "social disaster");


        } else if (viewId == R.id.tab3_btn) {
            selectTab(3);
            bundle.putString("tab_name", "facility information");


        } else if (viewId == R.id.tab4_btn) {
            bundle.putString("tab_name", "living safety");
            selectTab(4);

        } else if (viewId == R.id.btn_slide_1) {
            // Mode is set before the page loads; both happen before the drawer closes.
            mode = 4;
            webFragment.loadUrlWithUserAgent("http://app.alerts.example/notice/showList.do");
            drawerLayout.closeDrawers();
            bundle.putString("menu_name", "notice");

        } else if (viewId == R.id.btn_slide_3) {
            if (!(fragmentManager.findFragmentById(R.id.contentLayout) instanceof ConfigFragment)) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.contentLayout, configFragment, "config");
                transaction.commit();
            }
            if (mode == 3) {
                configFragment.popToRoot();
            }
            mode = 3;
            drawerLayout.closeDrawers();
            bundle.putString("menu_name", "setting");

        } else if (viewId == R.id.bt_offline_safeguide) {
            // showSafeGuide already updates the fragments, so this branch returns before analytics
            // and the final update.
            showSafeGuide();

                bundle.putString("menu_name", "safety guide offline");
                return;

        } else if (viewId == R.id.bt_offline_facility_search) {
            // Offline facility search is shown by the update at the end.
            mode = 7;
        } else if (viewId == R.id.set_corona_menu_btn) {
            showSafetyGuideDialog();
        } else if (viewId == R.id.icon_02_04) {
           openExternalApp("");
            bundle.putString("menu_name", "infectious disease");
        } else if (viewId == R.id.icon_04_12) {
            openExternalApp("https://www.weather.go.kr/w/theme/daily-life/regional-composite-index.do");

        }else if(viewId == R.id.btn){
            // Opens the notification manager as a separate activity; mode stays as it is.
            startActivity(new Intent(this, NotificationManagerView.class));
        } else {
            // Any other id is taken as a menu registry entry and shown in the web fragment.
            checkMenuOnClickEvent(viewId);
            mode = 4;
        }
        //Log
        if (!bundle.isEmpty()) {
            AnalyticsManager.Companion.getInstance(this).logEvent("menu_click", bundle);
        }
        updateFragments();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "화면 회전할 때 해당함수 호출.");
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Lets the main screen be shown over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_main);



        // Pads the root layout by the system bar insets, so content is not drawn under the status
        // or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainLayout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });


        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // appContext is the activity itself, which is why dialogs built from it later have an
        // activity context.
        appContext = this;        instance = this;

        // Must exist before the database copy and the network requests below add their
        // disposables.
        pendingRequests = new CompositeDisposable();
        httpRequestTask = new HttpRequestTask(this);

        int subView = getIntent().getIntExtra("config_web", -1);
        if (subView == 1) {
            mode = 3;
        }

        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, the system back callback runs the same logic as the dispatcher
            // callback below.
            backInvokedCallback = () -> onBackPressedLogic();
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback( OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
        }
        // The app does not opt in to back callbacks in its manifest, so on every level the system hands back to
        // onBackPressed, which this dispatcher serves.
        getOnBackPressedDispatcher().addCallback(MainActivity.this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedLogic();
            }
        });

        // Speech is set up only when it is enabled in AppPrefs; onDestroy shuts it down.
        if (AppPrefs.isTtsEnabled(this)) {
            SpeechManager.INSTANCE.initialize(this, new SpeechManager.TtsSupportListener() {
                @Override
                public void onSupportChecked(boolean isSupported) {
                    Log.d(TAG, "TTS Manager isSupported: " + isSupported);
                }
            });
        }

        // The copy result is ignored; its disposable is removed in both cases, which lets back
        // presses work again.
        DatabaseCopier progressTask = new DatabaseCopier(this);
        ProgressSubscriber subscriber = new ProgressSubscriber(this, new ProgressSubscriber.ResultListener() {
            @Override
            public void onResult(Disposable disposable, boolean isOk) {
                removePendingRequest(disposable);
            }
        });
        progressTask.load(subscriber);
        pendingRequests.add(subscriber.getDisposable());

        // Both topics are subscribed only after the user agreed to push messages.
        if (AppPrefs.isPushAgreed(this)) {
            TopicManager.INSTANCE.subscribeTopic(getString(R.string.fcm_topic_2024_emergency));
            TopicManager.INSTANCE.subscribeTopic(getString(R.string.fcm_topic_disaster));
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        appNetwork = new AppNetwork(this);
        registerReceiver(appNetwork, filter);

        mainMenuLayout = findViewById(R.id.main_menu_layout);

        initDrawer();

        mainButton1 = findViewById(R.id.btn_main_1);
        mainButton1.setOnClickListener(this);

        mainButton3 = findViewById(R.id.btn_main_3);
        mainButton3.setOnClickListener(this);

        mainButton4 = findViewById(R.id.btn_main_4);
        mainButton4.setOnClickListener(this);

        notificationButton = findViewById(R.id.btnNotificationManager);
        notificationButton.setOnClickListener(this);
        notificationsViewModelFactory = new NotificationsViewModelFactory(appContext);

        // The ViewModel comes from the provider, so it survives configuration changes; its
        // LiveData drives the notification badge.
        notificationsViewModel = new ViewModelProvider(this, notificationsViewModelFactory).get(NotificationsViewModel.class);

        /* 알림 카운트 반영 */
        notificationsViewModel.getAlertsLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer data) {
                updateNotificationCount(data);
            }
        });

        privateMenuTab = findViewById(R.id.tab_private_menu);
        tab1 = findViewById(R.id.tab1_btn);
        tab1.setOnClickListener(this);

        tab2 = findViewById(R.id.tab2_btn);
        tab2.setOnClickListener(this);

        tab3 = findViewById(R.id.tab3_btn);
        tab3.setOnClickListener(this);

        tab4 = findViewById(R.id.tab4_btn);
        tab4.setOnClickListener(this);

        split1 = findViewById(R.id.split1);
        split2 = findViewById(R.id.split2);
        split3 = findViewById(R.id.split3);

        mainMenuConfigLayout = findViewById(R.id.include_mainmenu_config_layout);

        mainMenu1Layout = findViewById(R.id.include_mainmenu1_layout);
        mainMenu2Layout = findViewById(R.id.include_mainmenu2_layout);
        mainMenu3Layout = findViewById(R.id.include_mainmenu3_layout);
        mainMenu4Layout = findViewById(R.id.include_mainmenu4_layout);

        scrollView = findViewById(R.id.scrollview);
        arrowDown = findViewById(R.id.arrow_down);

        coronaMenuButton = findViewById(R.id.set_corona_menu_btn);
        coronaMenuButton.setOnClickListener(this);

        // Must be created before setMenuClickListeners and loadPrivateMenu, which both read it.
        menuRegistry = new MenuRegistry();
        setMenuClickListeners(menuRegistry.getIds());


        loadPrivateMenu();

        // Ticker tape init
        Log.d(TAG, "ticker tape init");

        // The ticker views must be found before requestTickerTape, because its callbacks use them.
        tickerWrapper = findViewById(R.id.tickerTapeWrapper);
        tickerTape = findViewById(R.id.tickerTape);
        tickerEventWrapper = findViewById(R.id.tickerTapeEventWrapper);

        // Start the marquee animation
        tickerTape.setSelected(true);

        // 최근 요청 시간 초기화
        SharedPreferences sharedPreferences = getSharedPreferences("PREFS", MODE_PRIVATE);
        // Resets the stored time so the fetch below is not held back by the 30 minute window.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastRequestTime", 0);
        editor.apply();
        Log.d(TAG, "응답 수신 시간 초기화");



        // Sends an empty body to the latest-notices address.
        requestTickerTape("http://app.alerts.example/api/getNoticeLatest.do", "");


        unableNetworkLayout = findViewById(R.id.main_unable_network);
        LinearLayout btnOkUnableNetwork = findViewById(R.id.btn_ok_unable_network);

        offlineSafeguideButton = findViewById(R.id.bt_offline_safeguide);
        offlineSafeguideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSafeGuide();
            }
        });

        offlineFacilityButton = findViewById(R.id.bt_offline_facility_search);
        offlineFacilityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows offline facility search and hides the offline layout, which this mode does
                // not need.
                mode = 7;
                updateFragments();
                unableNetworkLayout.setVisibility(View.GONE);
            }
        });

        this.selectTab(1);

        // Must exist before onResume calls startSync and before syncLocationCookies runs.
        CookieSyncManager.createInstance(this);

        // The start mode comes from the intent and defaults to 0, home.
        mode = getIntent().getIntExtra("currentMode", 0);
        final String nextUrl = getIntent().getStringExtra("nextUrl");

        menuHomeButton = findViewById(R.id.menu01Btn);
        menuHomeButton.setOnClickListener(this);

        menuReportButton = findViewById(R.id.menu02Btn);
        menuReportButton.setOnClickListener(this);

        menuNewsButton = findViewById(R.id.menu05Btn);
        menuNewsButton.setOnClickListener(this);

        menuWeatherButton = findViewById(R.id.menu03Btn);
        menuWeatherButton.setOnClickListener(this);

        menuSettingButton = findViewById(R.id.menu04Btn);
        menuSettingButton.setOnClickListener(this);

        // Only the location cookies are written here; no fragment needs to exist yet.
        if (isLocationAvailable()) {
            hasLastLocation = syncCachedLocation();
        }

        // All fragments are created before the first updateFragments call, which hides and shows
        // them.
        fragmentManager = getSupportFragmentManager();
        homeFragment = new HomeFragment();
        unableNetworkFragment = new UnableNetworkFragment();
        configFragment = new ConfigFragment();
        configAlarmFragment = new ConfigAlarmFragment();
        webFragment = new CommonWebFragment();
        privateMenuConfigFragment = new PrivateMenuConfigFragment();
        searchFacilityFragment = new SearchFacilityFragment();

       slideMenuFragment = new SlideMenuFragment();
        FragmentTransaction slideMenuTransaction = fragmentManager.beginTransaction();
        slideMenuTransaction.add(R.id.include_slidemenu_layout, slideMenuFragment, "slideMenu");
        slideMenuTransaction.commit();

        // Five fragments are stacked in one container and committed together; configFragment is
        // added later when settings is opened.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.contentLayout, homeFragment, "home");
        transaction.add(R.id.contentLayout, webFragment, "CommonWeb");
        transaction.add(R.id.contentLayout, privateMenuConfigFragment, "privateMenuConfig");
        transaction.add(R.id.contentLayout, unableNetworkFragment, "unable_network");
        transaction.add(R.id.contentLayout, searchFacilityFragment, "Facility");
        transaction.commit();

        // Hands the start URL to a fragment by mode; on API 26 and above messageHandler loads the
        // same URL again one second later.
        if (nextUrl != null) {
            handleStartUrl(nextUrl);
        }

        // When AppPrefs.isFirstRun reports false, location mode 0 registers push group "0", any
        // mode other than 0 and -1 requests the interest locations, and the flag is then written.
        if (!AppPrefs.isFirstRun(appContext)) {
            if (AppPrefs.getLocationMode(appContext) == 0) {
                PushManager2.getInstance().registerGroup(appContext, "0");
            } else if ((-1) != AppPrefs.getLocationMode(appContext)) {
                requestInterestLocations();
            }
            AppPrefs.setFirstRunDone(appContext, Boolean.TRUE);
        }

        TopicManager.INSTANCE.subscribeCurrentLocation();

        // Both branches register the device. A different version code, or a saved value of
        // Integer.MIN_VALUE, also stores the new code first.
        int newVersionCode = getVersionCode(appContext);
        int oldVersionCode = AppPrefs.getSavedAppVersion(appContext);

        Log.e(TAG,"newVerSion = "+newVersionCode);
        Log.e(TAG,"oldVerSion = "+oldVersionCode);
        if ((newVersionCode == oldVersionCode) && (oldVersionCode != Integer.MIN_VALUE)){
            requestRegisterDevice();
            Log.d("USER", "currentAppVersion: " + AppPrefs.getSavedAppVersion(appContext));
        } else {
            AppPrefs.setSavedAppVersion(appContext, newVersionCode);
            requestRegisterDevice();
            Log.d("USER", "VersionChanged set AppVersion: " + newVersionCode);
        }

        // 위치 권한이 없으면 백그라운드 위치 작업을 중지하고 설정을 끈다
        Log.d(TAG, "isBaseStationSetting: " + AppPrefs.isReceiveLocation(appContext));
        // Receiving location needs coarse location and, on API 29 and above, background location.
        // If either is missing, the worker is cancelled and the setting turned off; otherwise the
        // worker is scheduled. Below API 29 background location counts as granted.
        if (AppPrefs.isReceiveLocation(appContext)) {
            boolean isCoarseGranted = ContextCompat.checkSelfPermission(GlobalRef.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean isBackgroundGranted = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isBackgroundGranted = ContextCompat.checkSelfPermission(GlobalRef.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }

            if (!isCoarseGranted || !isBackgroundGranted) {
                LocationWorker.Companion.cancel();
                AppPrefs.setReceiveLocation(appContext, false);
            } else {
                LocationWorker.Companion.schedule();
            }
        }

        final int version = Build.VERSION.SDK_INT;

        // Only on API 26 and above, and only with a start URL, is message 0 posted with a one
        // second delay.
        if (version >= 26) {
            if (getIntent().getStringExtra("nextUrl") != null) {
                delayHandler = new Handler();
                DelayedNavigationThread delayedThread = new DelayedNavigationThread();
                delayHandler.postDelayed(delayedThread, 1000);
            }
        }
        // Same key chain as syncLocationCookies: the stored key is Base64-decoded, decrypted with
        // AesUtil.decryptWithPrivateKey and used as a string AES key. Any exception is caught, so
        // onCreate still reaches its last update.
        try {

            //BASE64
            byte[] encodedData = Base64.decode(new AesKeyReader(appContext).loadKey(),Base64.DEFAULT);

            //DECODE
            byte[] rawBytes = AesUtil.decryptWithPrivateKey(encodedData, appContext);
            String rawKey = new String(rawBytes);

            String encodedUniqueId = AesUtil.encryptAes(CommonUtils.getUniqueId(appContext),rawKey);
            String decodedUniqueId = AesUtil.decryptAes(encodedUniqueId,rawKey);

            Log.e(TAG,"encrypt ASE = "+ encodedUniqueId +"\n");

        }catch (NullPointerException e){
            Log.e("MainActivity", "");
        }catch (SecurityException e){
            Log.e("MainActivity", "");
        }catch (Exception e){
            Log.e("MainActivity", "");
        }

        // First display of the start mode; it must come after all fragments and buttons exist.
        updateFragments();
    }

    /**
     * Mode 0 gives the URL to the home fragment as pending; modes 2, 6, 9 and 10 give it to the
     * web fragment the same way. Other modes ignore it.
     */
    private void handleStartUrl(String nextUrl) {
        switch (mode) {
            case 0:
                homeFragment.setPendingUrl(nextUrl);
                break;

            case 2:
            case 6:
            case 9:
            case 10:
                webFragment.loadUrlWithPendingUrl(nextUrl);
                break;
        }
    }

    /**
     * Each id must exist in the current layout; findViewById would return null, and the call would
     * throw.
     */
    public final void setMenuClickListeners(ArrayList<Integer> ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * Cleans up in this order: the receiver, every pending request, the location database, speech
     * and the install listener. The back callback is unregistered after super.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(appNetwork);

        pendingRequests.dispose();
        LocationDatabase.getInstance(this).close();
        SpeechManager.INSTANCE.shutdown();

        final int sdkInt = Build.VERSION.SDK_INT;
        AppUpdateManager.INSTANCE.clearInstallListener();
        Log.d("onDestroy", "===================onDestroy");
        super.onDestroy();

        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
        }

    }

    /**
     * The mode comes from the new intent and defaults to 0; a URL is routed by that mode before
     * the fragments are updated.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent: " +intent);
        mode = intent.getIntExtra("currentMode", 0);
        String nextUrl = intent.getStringExtra("nextUrl");
        if (nextUrl != null) {
            handleNewUrl(nextUrl);
        }
        updateFragments();
    }

    /**
     * Stops location updates under the same check that started them in onResume, and stops cookie
     * sync.
     */
    @Override
    public void onPause() {
        if (isLocationAvailable()) {
            getLocationTracker().stopUpdates();
            Log.d("GPS", "==================stop");
        }
        CookieSyncManager.getInstance().stopSync();
        // Home and settings skip the refresh; every other mode updates the fragments again.
        if (mode != 0 && mode != 3) {
            updateFragments();
        }
        super.onPause();
        if (tickerAnimator != null && tickerAnimator.isRunning()) {
            tickerAnimator.pause();
        }
    }

    /**
     * Only the phone permission request code is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case phonePermissionRequestCode:
                Log.d(TAG, "onRequestPermissionsResult: ");
                // When granted below API 29, the app restarts: IntroActivity is started with
                // new-task and clear-top flags, this activity finishes, and the process is killed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult: 권한 확인");
                    if (Build.VERSION.SDK_INT < 29) {
                        Intent mStartActivity = new Intent(appContext, IntroActivity.class);
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 0;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(appContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_IMMUTABLE);
                        try {
                            mPendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            Log.e(TAG, "PendingIntent error: ", e);
                        }

                        if (appContext instanceof Activity) {
                            ((Activity) appContext).finish();
                        }
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    }
                }
        }
    }

    /**
     * Starts cookie sync and, when location is available, location updates.
     */
    @Override
    public void onResume() {
        CookieSyncManager.getInstance().startSync();
        if (isLocationAvailable()) {
            startLocationUpdates();
            Log.d("GPS", "===================start");
        }
        // Shows the settings fragment again, which onSaveInstanceState hid.
        if (mode == 3) {
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.show(configFragment);
            transaction.commitAllowingStateLoss();
        }
        Log.d("onResume", "===================onResume");
        // Asks for the overlay permission only while popups are on and the permission is missing;
        // a negative answer turns popups off.
        if (AppPrefs.isPopupEnabled(appContext) && needsOverlayPermission()) {
            askDrawOverlaysPermission();
        }
        AppPrefs.recordResume(appContext);

        // 6 hours
        if (System.currentTimeMillis() - lastLocationSyncTime > 1000 * 60 * 60 * 6) {
            // The check runs once six hours have passed: 1000·60·60·6 = 21,600,000 ms, which fits
            // in an int.
            AppUpdateManager.INSTANCE.checkForAppUpdate(this);
            lastLocationSyncTime = System.currentTimeMillis();
        }
        super.onResume();
        activityActive = true;
        if (tickerAnimator != null && tickerAnimator.isPaused()) {
            tickerAnimator.resume();
        }
    }



    /**
     * Hides settings before the state is saved; commitAllowingStateLoss keeps the commit from
     * throwing if the state was already saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(configFragment);
        transaction.commitAllowingStateLoss();
        super.onSaveInstanceState(outState);
    }

    /**
     * Pausing does not end the animation, so no next notice is chained while the activity is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        activityActive = false;
        if (tickerAnimator != null) {
            tickerAnimator.pause();
        }

    }

    /**
     * A null array keeps the previous notices. Otherwise all three arrays are rebuilt together, so
     * they keep equal length and order.
     */
    public final void parseNotices(JSONArray notices) {
        if (notices != null) {
            List<String> newNotices = new ArrayList<>();
            List<String> organTitles = new ArrayList<>();
            List<String> organSeq = new ArrayList<>();

            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = notices.optJSONObject(i);
                // Entries that are not objects or that lack title or seq are skipped; orgn is
                // optional and becomes "". Example: [{"title":"A","seq":"5"},{"title":"B"}] gives
                // titles ["A"], organs [""] and seqs ["5"].
                if (notice != null && notice.has("title") && notice.has("seq")) {

                    String title = notice.optString("title");
                    String seq = notice.optString("seq");
                    String noticeOrgn = notice.has("orgn") ? notice.optString("orgn") : "";

                    newNotices.add(title);
                    organTitles.add(noticeOrgn);
                    organSeq.add(seq);
                }
            }

            noticeTitles = newNotices.toArray(new String[0]);
            noticeOrgans = organTitles.toArray(new String[0]);
            noticeSeqs = organSeq.toArray(new String[0]);
        }
    }

    /**
     * 가이드별 Dialog Show
     */
    public void showSafetyGuideDialog() {
        // One row per guide; the row position is used in getView and in the click handler to pick
        // the description and the page.
        String[] guideDescr = new String[]{
                "태풍 행동요령",
                "호우 행동요령",
                "홍수 행동요령",
        };

        final List<Map<String, String>> audioTitletList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < guideDescr.length; i++) {
            Map<String, String> item = new HashMap<>();
            item.put(textKey, guideDescr[i]);
            audioTitletList.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(
                this,
                audioTitletList,
                R.layout.alert_dialog_adapter_row,
                new String[]{imageKey, textKey},
                new int[]{
                        R.id.alertDialogItemImageView,
                        R.id.alertDialogItemTextView}) {

            // Sets a content description on each row for screen readers, built from the guide
            // name.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // 각 TextView에 대한 개별 설명 추가
                if (position == 0) {
                    view.setContentDescription(guideDescr[position]);
                } else if (position == 1) {
                    view.setContentDescription(guideDescr[position] + " 인터넷 앱에서 열림");
                } else if (position == 2) {
                    view.setContentDescription(guideDescr[position] + " 인터넷 앱에서 열림");
                }

                return view;
            }
        };

        // The builder gets appContext, which is this activity, so the dialog has a window to
        // attach to.
        androidx.appcompat.app.AlertDialog.Builder safetyGuideDialog = new androidx.appcompat.app.AlertDialog.Builder(appContext)
                .setTitle("여름철 자연재난 행동요령")
                .setPositiveButton(R.string.close, closeDialogListener);
        // Each row loads a local asset page into the web fragment under mode 4 and hides the
        // offline layout, so the guides work offline.
        safetyGuideDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == 0) {
                    webFragment.loadUrlWithUserAgent("file:///android_asset/safety_guide/safeGuide/showList_01001.html");
                    mode = 4;
                    unableNetworkLayout.setVisibility(View.GONE);
                    updateFragments();
                } else if (which == 1) {
                    webFragment.loadUrlWithUserAgent("file:///android_asset/safety_guide/safeGuide/showList_01003.html");
                    mode = 4;
                    unableNetworkLayout.setVisibility(View.GONE);
                    updateFragments();
                } else if (which == 2) {
                    webFragment.loadUrlWithUserAgent("file:///android_asset/safety_guide/safeGuide/showList_01002.html");
                    mode = 4;
                    unableNetworkLayout.setVisibility(View.GONE);
                    updateFragments();
                }
            }
        });
        // Back and outside taps cannot close it; only the close button or a row does.
        safetyGuideDialog.setCancelable(false);
        safetyGuideDialog.create();
        safetyGuideDialog.show();
    }

    /**
     * The finish button ends the activity through exitDialogListener; cancel only closes the
     * dialog.
     */
    public void showExitDialog() {
        AlertDialogFactory.createChoiceDialog(
                this,
                getResources().getString(R.string.popup_exit_title),
                getResources().getString(R.string.popup_exit_content),
                getString(R.string.finish),
                getString(R.string.cancel),
                exitDialogListener).show();
    }

    public void startLocationUpdates() {
        getLocationTracker().startUpdates();
    }

    /**
     * A location clears the unavailable flag and is written into the cookies at once; a null is
     * noted only once.
     */
    public LocationTracker.LocationCallback locationCallback = new LocationTracker.LocationCallback() {

        @Override
        public void onLocationResult(Location location) {

            if (location != null) {
                locationUnavailable = false;
                syncLocationCookies(location);

            } else {
                if (locationUnavailable) {
                    return;
                }
                locationUnavailable = true;
            }
        }
    };

    /**
     * Writes the last known location into the cookies and reports whether there was one.
     */
    public boolean syncCachedLocation() {
        Location currentLocation;
        currentLocation = getLocationTracker().getLastLocation();
        if(currentLocation != null){
            syncLocationCookies(currentLocation);
            return true;
        }
        return false;
    }

    /**
     * 현재 텍스트 너비를 측정해 화면 오른쪽 끝에서 텍스트가 모두 사라질 때까지 이동시킨다.
     * 끝나면 다음 공지사항으로 넘어가 다시 시작한다.
     */
    public final void animateTicker() {
        // The non-200 branch ends the animator, which still fires onAnimationEnd; this check stops
        // the chain there.
        if (!tickerEnabled) return;

        float textWidth;
        if (tickerAnimator != null) {
            tickerAnimator = null;
        }

        // Measure the width of the current text
        Paint paint = tickerTape.getPaint();
        String mText = tickerTape.getText().toString();
        // Measures the current text with the view's paint, so the width matches the drawn text.
        textWidth = paint.measureText(mText);

        // Calculate the startX and endX values
        float startX = getResources().getDisplayMetrics().widthPixels;
        // Only logged; the path runs from the display width to minus the text width.
        float containerWidth = tickerWrapper.getWidth();
        float endX = -textWidth;

        Log.d(TAG, "containerWidth : " + containerWidth);
        Log.d(TAG, "textWidth: " + textWidth);
        Log.d(TAG, "endX: " + endX);

        int speed = 150; // pixels per second
        // Moves at 150 px per second: a 1080 px display and 420 px of text give (1080 + 420) / 150
        // · 1000 = 10000 ms.
        int duration = (int) (((startX - endX) / speed) * 1000);
        Log.d(TAG, "tickerTape duration: " + duration);
        Log.d(TAG, "tickerTape startX: " + startX);
        tickerAnimator = ObjectAnimator.ofFloat(tickerTape, "translationX", startX, endX);
        tickerAnimator.setDuration(duration);
        tickerAnimator.setInterpolator(new LinearInterpolator());

        // Add a listener to repeat the animation when it finishes
        tickerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.d(TAG, "onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Update the tickerIndex and tickerText for the next animation
                Log.d(TAG, "onAnimationEnd: ");
                Log.d(TAG, "isActivityActive: " + activityActive);

                // Only while active does the ticker advance to the next notice, wrapping to 0
                // after the last, and start again.
                if (activityActive) {
                    tickerIndex = (tickerIndex + 1) % noticeTitles.length;

                    if (noticeOrgans[tickerIndex] == null || noticeOrgans[tickerIndex].isEmpty()) {
                        tickerTape.setText(noticeTitles[tickerIndex]);
                    } else {
                        tickerTape.setText("[" + noticeOrgans[tickerIndex] + "] " + noticeTitles[tickerIndex]);
                    }

                    animateTicker();
                }
            }

            // A cancel does nothing, so a cancelled animation does not chain to the next notice.
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                Log.d(TAG, "onAnimationRepeat");
            }
        });

        tickerAnimator.start();
    }


    /**
     * Writes latitude and longitude as two AES-encrypted cookies for the server host, using the
     * same key chain as onCreate, then syncs them.
     */
    public final void syncLocationCookies(Location location) {
        CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
        CookieManager cookieManager = CookieManager.getInstance();

        // If encryption fails, the cookies are still written with these initial values, a single
        // space and an empty string.
        String encryptLat = " ", encryptLon="";
        try{
            //BASE64
            byte[] encodedData = Base64.decode(new AesKeyReader(appContext).loadKey(),Base64.DEFAULT);
            //DECODE
            byte[] rawBytes = AesUtil.decryptWithPrivateKey(encodedData, appContext);
            String rawKey = new String(rawBytes);

            encryptLat = AesUtil.encryptAes(String.valueOf(location.getLatitude()),rawKey);
            encryptLon = AesUtil.encryptAes(String.valueOf(location.getLongitude()),rawKey);

        }catch (IOException e){
            Log.e(TAG, "syncCookie 암호화 IOexception");
        }catch (Exception e){
            Log.e(TAG, "syncCookie 암호화 exception");
        }
        Log.e(TAG, "******* en_cookieLan  = "+encryptLat+"\n");
        Log.e(TAG, "******* en_cookieLon = "+encryptLon + "\n");

        // Both cookies go to the same resolved host URL; sync pushes them from memory to storage.
        cookieManager.setCookie(ServerHosts.resolve("http://app.alerts.example/"),"cookieLan="+encryptLat);
        cookieManager.setCookie(ServerHosts.resolve("http://app.alerts.example/"),"cookieLon="+encryptLon);
        cookieSyncMngr.sync();

    }



    /**
     * Acts only below API 29. The positive button requests READ_PHONE_STATE;
     * onRequestPermissionsResult handles the answer.
     */
    public final void showPhonePermissionDialog() {
        if (Build.VERSION.SDK_INT < 29) {
            if (!hasPhonePermission()) {
                AlertDialog.Builder setDialog = new AlertDialog.Builder(this);
                setDialog.setTitle("전화 권한 사용 안내")
                        .setMessage("해당 기능을 사용하기 위해 휴대폰의 암호화된 DeviceID 조회가 필요합니다. 동의하지 않으실 경우 서비스를 이용 하실 수 없습니다. (본 이외 목적으로는 사용하지 않습니다.)")
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, phonePermissionRequestCode);
                            }
                        })
                        .setNegativeButton("", null)
                        .show();
            }
        }
    }

    /**
     * Offline nothing is sent or queued. Otherwise it sends the current push, weather and location
     * settings, and its disposable holds back presses until registerDeviceCallback runs.
     */
    public final void requestRegisterDevice() {

        if (!isNetworkReady()) {
            return;
        }

        RegistDeviceRequest request = new RegistDeviceRequest(this);
        request.setDisasterBreakingNewsPush(AppPrefs.isPushAgreed(MainActivity.this));
        request.setWeatherAccidentPush(AppPrefs.isWeatherPushAgreed(MainActivity.this));
        request.setReceiveLocation(AppPrefs.isReceiveLocation(MainActivity.this));
        request.setChange(true);
        ToolbarResponse response = new ToolbarResponse();
        ResponseObserver observer = new ResponseObserver(this, request, response, registerDeviceCallback);
        httpRequestTask.execute(observer);
        pendingRequests.add(observer.getDisposable());
    }

    /**
     * Grid adapter for private menu entries; the list holds MenuEntry objects, and each is cast in
     * getView.
     */
    public class PrivateMenuAdapter extends BaseAdapter {
        public int layout;
        public LayoutInflater inflater;
        public ArrayList list;

        public PrivateMenuAdapter(Context context, int layout, ArrayList list) {
            this.layout = layout;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.list = list;
        }

        /**
         * Only swaps the list reference; the caller must call notifyDataSetChanged, as
         * initPrivateMenu does.
         */
        public void updateItems(ArrayList items) {
            this.list = items;
        }

        @Override
        public final int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return this.layout;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            String packageName = MainActivity.this.getPackageName();
            // Reuses a recycled view and inflates the item layout only when there is none.
            if (convertView == null) {
                itemView = this.inflater.inflate(this.layout, (ViewGroup) null);
            }

            final MenuEntry menuItem = (MenuEntry) this.list.get(position);
            ImageButton imageButton = itemView.findViewById(R.id.private_menu_icon);
            String iconStr = "" + menuItem.key;

            Resources resources = MainActivity.this.getResources();
            // The icon is the drawable whose name equals the entry key; an unknown name gives id 0
            // and no image.
            imageButton.setImageResource(resources.getIdentifier(iconStr, "drawable", packageName));

            TextView textView = itemView.findViewById(R.id.private_menu_icon_txt);
            textView.setText(menuItem.title);

            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    ImageButton btnView = clicked.findViewById(clicked.getId());
                    String BASE_URL = "http://app.alerts.example/weather/showWeatherList.do";

                    if (menuItem.url.contains(BASE_URL)) {
                        if (!hasPhonePermission()) {
                            showPhonePermissionDialog();
                        }
                    }
                    // URLs with this package id open the external app and return to home. Two
                    // known host strings open fixed pages in the browser. Every other URL loads in
                    // the web fragment under mode 4.
                    if (menuItem.url.contains("kr.co.gmt.kcg_marinepollutionsys")) {
                        openExternalApp(menuItem.url);
                        showLoadingPage();
                    } else if (menuItem.url.contains("http://m.kma.go.kr/m/forecast/forecast_03.jsp")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.weather.go.kr/w/theme/daily-life/regional-composite-index.do"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (menuItem.url.contains("fd.forest.go.kr")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fd.forest.go.kr/m/lndsl/MobileWeb9.mdo"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        webFragment.loadUrlWithUserAgent(menuItem.url);
                        mode = 4;
                        updateFragments();
                    }
                }
            });

            return itemView;
        }
    }

    // mode: 0 홈, 1 신고, 2/4/9/10 웹, 3 설정, 5 개인 메뉴 설정, 6/11 날씨, 7 시설 검색, 8 뉴스, 66 알림 설정
    public void updateFragments() {
        // Hides the six managed fragments and clears every bottom button, then shows the one
        // screen that belongs to mode. commitAllowingStateLoss lets onPause and other late calls
        // update without throwing.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(homeFragment);
        transaction.hide(configFragment);
        transaction.hide(configAlarmFragment);
        transaction.hide(webFragment);
        transaction.hide(privateMenuConfigFragment);
        transaction.hide(searchFacilityFragment);

        menuHomeButton.setSelected(false);
        menuReportButton.setSelected(false);
        menuWeatherButton.setSelected(false);
        menuSettingButton.setSelected(false);
        menuNewsButton.setSelected(false);
        // The main menu layout is hidden except in mode 0, where it is the home screen and no
        // fragment is shown.
        mainMenuLayout.setVisibility(View.INVISIBLE);

        switch (mode) {
            case 0:
                mainMenuLayout.setVisibility(View.VISIBLE);
                menuHomeButton.setSelected(true);
                break;

            case 6:
            case 11:
                transaction.show(webFragment);
                menuWeatherButton.setSelected(true);
                break;

            case 1:
                transaction.show(webFragment);
                menuReportButton.setSelected(true);
                break;

            case 8:
                transaction.show(webFragment);
                menuNewsButton.setSelected(true);
                break;

            case 2:
            case 4:
            case 9:
            case 10:

                transaction.show(webFragment);
                break;

            case 3:
                transaction.show(configFragment);
                menuSettingButton.setSelected(true);
                break;

            // Shows notification settings but stores mode 3, so back, resume and pause then treat
            // the screen as settings.
            case 66:
                mode = 3;
                transaction.show(configAlarmFragment);
                menuSettingButton.setSelected(true);
                break;

            case 5:
                transaction.show(privateMenuConfigFragment);
                break;

            case 7:
                transaction.show(searchFacilityFragment);
                break;

        }

        // An unknown mode leaves everything hidden and no bottom button selected.
        transaction.commitAllowingStateLoss();
    }
}
