/*
 * Drives the settings tab of a MainActivity under Robolectric against the API server provided by
 * ApiStandInRule, with the choreographer paused and time advanced through User.runFor.
 * openSettings builds IntroActivity to load the dialogs' texts, builds MainActivity, taps the
 * fourth menu button and clears the requests that start-up sent, so that waitFor and lastRequest
 * see only what the test itself causes. Sub-screens are found by tag in configFragment's child
 * fragment manager. Dialogs are answered through the most recently shown one. Results are checked
 * in AppPrefs, the recorded API requests, WorkManager state, the API server's tables and the push
 * server's group sets.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Map;

import org.dalnoza.app.disastersafety.IntroActivity;
import org.dalnoza.app.disastersafety.config.ConfigMainFragement;
import org.dalnoza.app.disastersafety.config.PrivateMainMenuConfigFragment;
import org.dalnoza.app.disastersafety.config.auth.ConfirmSmsFragment;
import org.dalnoza.app.disastersafety.config.auth.RequestSmsAuthFragment;
import org.dalnoza.app.disastersafety.config.alarm.ConfigAlarmFragment;
import org.dalnoza.app.disastersafety.config.location.ConfigLocationFragment;
import org.dalnoza.app.disastersafety.config.location.LocationChooseDialog;
import org.dalnoza.app.disastersafety.config.noti.ConfigNotiFragment;
import org.dalnoza.app.disastersafety.config.policy.ConfigPolicyFragment;
import org.dalnoza.app.disastersafety.config.type.ConfigTypeFragment;
import org.dalnoza.app.disastersafety.main.MainActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.location.LocationDatabase;
import app.location.LocationInfo;
import app.push.util.PushUtils;
import app.util.CommonUtils;
import device.ApiStandInRule;
import device.User;
import kr.go.nema.disasteralert_new.R;
import m.client.push.library.service.UPNSJobService;
import permission.PermissionDialog;
import prefs.AppPrefs;
import push.PushManager2;
import standin.ApiStandIn;
import standin.PushStandIn;

/** The settings tab of the running main screen, its sub-screens and what they store and send. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public final ApiStandInRule server = new ApiStandInRule();
    private ApiStandIn api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        api = server.api;
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // the ticker's endless animation runs only as the clock moves
    }


    /**
     * Set by openSettings; top, startSmsRequest and the menu test read it, so openSettings must
     * run first.
     */
    private MainActivity main;

    private ConfigMainFragement openSettings() throws InterruptedException {
        Robolectric.buildActivity(IntroActivity.class).setup().get().loadCommonMessages(); // the dialogs' texts, as the start loads them
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1.5 seconds of clock lets the main screen's start-up calls finish before the settings
        // tab is opened.
        User.runFor(1500);
        main.findViewById(R.id.menu04Btn).performClick();
        User.runFor(300);
        api.received.clear(); // what the start sent
        // The settings root is the fragment tagged "configMain"; later screens are pushed above it
        // in the same child fragment manager.
        return (ConfigMainFragement) main.configFragment.childManager.findFragmentByTag("configMain");
    }

    private Fragment top(String tag) {
        return main.configFragment.childManager.findFragmentByTag(tag);
    }

    /**
     * Returns the most recently shown dialog; the cast fails if that dialog is not an AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of the latest dialog and gives its handler 100 ms of clock.
     */
    private static void answer(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        User.runFor(100);
    }

    /**
     * Polls for up to 50 rounds of 100 ms until count requests to path are recorded, then allows
     * 300 ms more so the reply is handled. It returns the last such request even if the count was
     * never reached, and that is null when there is none.
     */
    private Map<String, String> waitFor(String path, int count) throws InterruptedException {
        for (int i = 0; i < 50 && api.received.stream().filter(r -> path.equals(r.get("path"))).count() < count; i++) {
            User.runFor(100);
        }
        User.runFor(300);
        return api.lastRequest(path);
    }

    /**
     * Registers user "user-c1" with the given push server and polls for up to 10 seconds until a
     * UPNS PSID is stored. It returns that PSID, or the stored value unchanged if none came.
     */
    private String registerWithPushServer(PushStandIn push) throws Exception {
        PushUtils.putStringStorage("RECEIVER_SERVER_URL", push.receiverUrl(), app);
        PushManager2.getInstance().applyCustomSettings(app, new JSONObject().put("CUID", "user-c1").put("CNAME", "user-c1"));
        for (int i = 0; i < 100 && PushUtils.getStoredString("UPNS_PSID", app).isEmpty(); i++) {
            User.runFor(100);
        }
        return PushUtils.getStoredString("UPNS_PSID", app);
    }

    @Test
    public void disasterAndWeatherPushAskConsentAndRegisterTheDevice() throws Exception {
        // The push server is stopped in finally, after the job service, so a failed assertion
        // still leaves no connection for the next test.
        PushStandIn push = new PushStandIn(0).start();
        try {
            String psid = registerWithPushServer(push);
            ConfigMainFragement config = openSettings();
            // Disaster push starts unchecked, so the first click turns it on and asks for consent.
            assertFalse(config.pushCheckBox.isChecked());

            config.pushCheckBox.performClick();
            assertEquals("재난문자와 재난속보를 알림으로 받으시겠습니까?", message(dialog()));
            answer(DialogInterface.BUTTON_POSITIVE);
            // The first profile update must mark disaster news Y, weather N and change Y.
            Map<String, String> sent = waitFor("/API/createMobile3.do", 1);
            assertEquals("Y", sent.get("disasterBreakingNewsPushYN"));
            assertEquals("N", sent.get("weatherAccidentPushYN"));
            assertEquals("Y", sent.get("change"));
            assertTrue(AppPrefs.isPushAgreed(app));
            assertTrue(config.pushCheckBox.isChecked());
            // Joining group "0" happens asynchronously, so the set is polled for up to 5 seconds;
            // getOrDefault covers the time before the group exists.
            for (int i = 0; i < 50 && !push.groups.getOrDefault("0", java.util.Collections.emptySet()).contains(psid); i++) {
                User.runFor(100);
            }
            assertTrue(push.groups.get("0").contains(psid));

            config.weatherCheckBox.performClick();
            assertEquals("기상특보를 알림으로 받으시겠습니까?", message(dialog()));
            answer(DialogInterface.BUTTON_POSITIVE);
            // The second update carries both flags as Y, because the disaster consent is still
            // held.
            sent = waitFor("/API/createMobile3.do", 2);
            assertEquals("Y", sent.get("weatherAccidentPushYN"));
            assertEquals("Y", sent.get("disasterBreakingNewsPushYN"));
            assertTrue(AppPrefs.isWeatherPushAgreed(app));

            // Turning disaster push off is checked without a dialog; the third update sends it as
            // N while weather stays Y.
            config.pushCheckBox.performClick();
            sent = waitFor("/API/createMobile3.do", 3);
            assertEquals("N", sent.get("disasterBreakingNewsPushYN"));
            assertEquals("Y", sent.get("weatherAccidentPushYN"));
            assertFalse(AppPrefs.isPushAgreed(app));
            assertFalse(config.pushCheckBox.isChecked());

            config.weatherCheckBox.performClick(); // both off: the interest groups and group "0" are left
            sent = waitFor("/API/createMobile3.do", 4);
            assertEquals("N", sent.get("weatherAccidentPushYN"));
            assertFalse(AppPrefs.isWeatherPushAgreed(app));
            // Polls until leaving group "0" shows up in the push server's set.
            for (int i = 0; i < 50 && push.groups.get("0").contains(psid); i++) {
                User.runFor(100);
            }
            assertFalse(push.groups.get("0").contains(psid));
        } finally {
            UPNSJobService.stop();
            push.stop();
        }
    }

    @Test
    public void declinedConsentLeavesDisasterPushOff() throws Exception {
        ConfigMainFragement config = openSettings();
        config.pushCheckBox.performClick();
        // Declining leaves everything unchanged, and no profile update is sent at all.
        answer(DialogInterface.BUTTON_NEGATIVE);
        User.runFor(500);
        assertFalse(config.pushCheckBox.isChecked());
        assertFalse(AppPrefs.isPushAgreed(app));
        assertNull(api.lastRequest("/API/createMobile3.do"));
    }

    /**
     * Reads the latest WorkInfo of the unique work "locationWorker", or null while none has been
     * enqueued.
     */
    private WorkInfo.State locationWork() throws Exception {
        java.util.List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("locationWorker").get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    @Test
    public void baseStationAlertsAskForLocationThenRegisterAndStartTheWorker() throws Exception {
        ConfigMainFragement config = openSettings();
        config.baseStationCheckBox.performClick(); // off already: nothing is sent before the dialog
        assertTrue(message(dialog()).startsWith(app.getString(R.string.bakgrd_location_msg)));
        answer(DialogInterface.BUTTON_POSITIVE); // no location permission yet: it is asked for
        // Confirming the location dialog without the permission first asks for background
        // location.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(api.lastRequest("/API/createMobile3.do"));
        assertFalse(config.baseStationCheckBox.isChecked());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        config.onResume(); // back from the permission prompt
        // With both location permissions granted, resuming sends receiveLocation Y.
        assertEquals("Y", waitFor("/API/createMobile3.do", 1).get("receiveLocation"));
        assertTrue(AppPrefs.isReceiveLocation(app));
        assertTrue(config.baseStationCheckBox.isChecked());
        // Turning location alerts on must leave the location work enqueued or running, not
        // finished.
        assertFalse(locationWork().isFinished());

        config.baseStationCheckBox.performClick(); // off
        assertEquals("N", waitFor("/API/createMobile3.do", 2).get("receiveLocation"));
        assertFalse(AppPrefs.isReceiveLocation(app));
        // Turning them off sends N and cancels the unique work.
        assertEquals(WorkInfo.State.CANCELLED, locationWork());
    }

    @Test
    public void alertTypesAlarmAndNotificationScreensStoreWhatTheirReadersRead() throws Exception {
        ConfigMainFragement config = openSettings();
        config.requireView().findViewById(R.id.pushTypeConfigBtn).performClick();
        User.runFor(200);
        ConfigTypeFragment type = (ConfigTypeFragment) top("configType");
        // The urgent type and the safety type are stored separately, so turning one off leaves the
        // other on.
        type.urgentCheckBox.performClick();
        assertFalse(AppPrefs.isUrgentEnabled(app));
        assertTrue(AppPrefs.isSafeEnabled(app));
        type.requireView().findViewById(R.id.backBtn).performClick();
        User.runFor(200);

        config.requireView().findViewById(R.id.pushAlarmBtn).performClick();
        User.runFor(200);
        ConfigAlarmFragment alarm = (ConfigAlarmFragment) top("configAlarm");
        alarm.ttsCheckBox.performClick(); // speech needs the popup: asked
        assertEquals(app.getString(R.string.need_pushpop_to_tts_msg), message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppPrefs.isPopupEnabled(app));
        assertTrue(AppPrefs.isTtsEnabled(app));
        alarm.whileMuteTtsCheckBox.performClick(); // no do-not-disturb access: asked, and off until given
        assertEquals(app.getString(R.string.notification_policy_access_permission_msg), message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppPrefs.isWhileMuteTtsEnabled(app));
        // With do-not-disturb access missing, confirming the dialog opens the system settings page
        // for notification policy access.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        alarm.vibTtsCheckBox.performClick();
        assertTrue(AppPrefs.isVibTtsEnabled(app));
        alarm.ttsCheckBox.performClick(); // speech off takes its two options with it
        assertFalse(AppPrefs.isTtsEnabled(app));
        assertFalse(AppPrefs.isVibTtsEnabled(app));
        alarm.soundCheckBox.performClick(); // sound off turns the vibration switch off
        assertFalse(AppPrefs.isSoundEnabled(app));
        assertFalse(AppPrefs.isVibrationSwitchEnabled(app));
        alarm.textSizeLargeButton.performClick();
        assertEquals(2, AppPrefs.getTextSizeIndex(app));
        // Text size index 2 gives a 25 sp preview: the pixel size divided by scaledDensity, within
        // 0.01.
        assertEquals(25f, alarm.previewText.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        alarm.soundDeviceButton.performClick();
        // Choosing the device sound stores index 1 and shows a PermissionDialog, which is
        // dismissed so later dialog lookups find newer ones.
        assertEquals(1, AppPrefs.getPushSoundIndex(app));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        ShadowDialog.getLatestDialog().dismiss();
        alarm.requireView().findViewById(R.id.backBtn).performClick();
        User.runFor(200);

        config.requireView().findViewById(R.id.pushNotiBtn).performClick();
        User.runFor(200);
        ConfigNotiFragment noti = (ConfigNotiFragment) top("configNoti");
        noti.mPopupBtn.performClick(); // off
        assertFalse(AppPrefs.isPopupEnabled(app));
        noti.mPopupBtn.performClick(); // on: no overlay permission, asked
        assertEquals(app.getString(R.string.overlay_draw_permission_msg), message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The overlay settings screen is started for a result, so it is read from the activity
        // rather than from the application.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result is delivered by hand with the fragment's own request code, now that overlays
        // are allowed.
        noti.onActivityResult(noti.OVERLAY_REQUEST_CODE, 0, null);
        assertTrue(AppPrefs.isPopupEnabled(app));
        // Choosing spinner position 2 stores a popup time of 4.
        noti.mPopupTimeSpinner.setSelection(2);
        User.runFor(100);
        assertEquals(4, AppPrefs.getPopupTime(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        noti.mNotiBtn.performClick();
        assertTrue(AppPrefs.isNotificationEnabled(app));
    }

    @Test
    public void privacyPolicyPageSendsPdfLinksToAViewer() throws Exception {
        ConfigMainFragement config = openSettings();
        config.requireView().findViewById(R.id.privatePolicyBtn).performClick();
        User.runFor(200);
        ConfigPolicyFragment policy = (ConfigPolicyFragment) top("configPolicy");
        // The policy page loads the API server's base URL plus the Korean privacy page.
        assertEquals(api.baseUrl() + "/policy/privacy_policy_kr.html", shadowOf(policy.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(policy.webView).getWebViewClient();
        // A link ending in .pdf is taken away from the WebView and opened as a view intent with
        // the PDF MIME type; the .html link is left for the WebView to load.
        assertTrue(client.shouldOverrideUrlLoading(policy.webView, "http://mepv2.safekorea.go.kr/policy/terms.pdf"));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertFalse(client.shouldOverrideUrlLoading(policy.webView, "http://mepv2.safekorea.go.kr/policy/other.html"));
    }

    /**
     * Clicks the first adapter item that matches, using a freshly made view with position and id
     * both set to i. It then gives the screen 300 ms, and throws if no item matches.
     */
    private static void pick(GridView grid, java.util.function.Predicate<Object> item) throws InterruptedException {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (item.test(grid.getAdapter().getItem(i))) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                User.runFor(300);
                return;
            }
        }
        throw new AssertionError("not listed");
    }

    /**
     * Opens the area screen and waits for its interest-list request, so the screen's data has
     * arrived before it is used.
     */
    private ConfigLocationFragment openArea(ConfigMainFragement config) throws InterruptedException {
        config.requireView().findViewById(R.id.pushLocationConfigBtn).performClick();
        User.runFor(300);
        waitFor("/API/getInterestLocationList2.do", 1);
        return (ConfigLocationFragment) top("configLocation");
    }

    @Test
    public void receptionAreaKeepsNoneTakesNationwideAndInterestAreasAndSyncsOnlyChanges() throws Exception {
        // Location mode -1 is none, 0 is nationwide and 1 is interest areas, as the checks below
        // read them.
        AppPrefs.setLocationMode(app, -1); // none
        ConfigMainFragement config = openSettings();
        ConfigLocationFragment area = openArea(config);
        // The first sync sends no lastUpdated, so the full area list is requested.
        assertEquals(null, api.lastRequest("/API/getMobileLocationListLatest.do").get("lastUpdated"));
        assertEquals(-1, AppPrefs.getLocationMode(app));
        assertFalse(area.nationalCheckBox.isChecked());
        assertFalse(area.wishAreaCheckBox.isChecked());

        area.nationalCheckBox.performClick();
        // Checking nationwide stores mode 0 and shows the non_area_body message, which is answered
        // with the negative button.
        assertEquals(0, AppPrefs.getLocationMode(app));
        assertEquals(app.getString(R.string.non_area_body), message(dialog()));
        answer(DialogInterface.BUTTON_NEGATIVE);

        area.wishAreaCheckBox.performClick();
        assertEquals(1, AppPrefs.getLocationMode(app));
        // Interest areas and nationwide exclude each other, so checking one unchecks the other.
        assertFalse(area.nationalCheckBox.isChecked());
        area.addLocationButton.performClick();
        User.runFor(300);
        LocationChooseDialog chooser = (LocationChooseDialog) ShadowDialog.getLatestDialog();
        GridView grid = chooser.findViewById(R.id.locationGridView);
        // The chooser first lists provinces as plain strings and then districts as LocationInfo
        // rows, so the two picks test different item types.
        pick(grid, "서울특별시"::equals);
        pick(grid, row -> "종로구".equals(((LocationInfo) row).getGugun()));
        chooser.findViewById(R.id.confirmBtn).performClick();
        // Choosing the province and then the district is sent as the area id "1111000000", and the
        // API server stores it under this device's id.
        assertEquals("1111000000", waitFor("/API/createInterestLocation2.do", 1).get("locationId"));
        String device = CommonUtils.getDeviceId(app);
        assertTrue(api.interests.get(device).contains("1111000000"));
        assertEquals(1, area.wishListLayout.getChildCount());

        area.wishListLayout.getChildAt(0).findViewById(R.id.removeBtn).performClick();
        assertEquals(app.getString(R.string.ask_interest_location_remove), message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Removing asks for confirmation, then sends the same id and removes its row from the
        // list.
        assertEquals("1111000000", waitFor("/API/removeInterestLocation2.do", 1).get("locationId"));
        assertFalse(api.interests.get(device).contains("1111000000"));
        assertEquals(0, area.wishListLayout.getChildCount());

        area.requireView().findViewById(R.id.backBtn).performClick();
        User.runFor(200);
        api.received.clear();
        openArea(config); // again: only what changed since the last sync is asked for, and the table keeps its rows
        // The second sync sends a lastUpdated value, and the row stored by the first sync is still
        // in the local table.
        assertNotNull(api.lastRequest("/API/getMobileLocationListLatest.do").get("lastUpdated"));
        assertNotNull(LocationDatabase.getInstance(app).findById("1111000000"));
    }

    private Fragment startSmsRequest() throws InterruptedException {
        main.configFragment.childManager.beginTransaction() // nothing in the app opens it: started as its class
                .replace(R.id.contentLayout2, new RequestSmsAuthFragment(), "requestSms").addToBackStack("requestSms").commit();
        User.runFor(200);
        return top("requestSms");
    }

    @Test
    public void smsVerificationStoresThePhoneNumberTheHazardManagerRegistrationSends() throws Exception {
        ConfigMainFragement config = openSettings();
        Fragment request = startSmsRequest(); // no number on the device
        request.requireView().findViewById(R.id.requestSmsAuthBtn).performClick();
        // With no number on the device the field stays empty, and the request is refused with a
        // toast.
        assertEquals(app.getString(R.string.please_input_phone_num_empty), ShadowToast.getTextOfLatestToast());
        main.configFragment.popToRoot();

        // Setting a line number makes the request screen prefill the field from the device.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
        request = startSmsRequest();
        assertEquals("01012345678", ((TextView) request.requireView().findViewById(R.id.phoneNumEditText)).getText().toString());
        ((Spinner) request.requireView().findViewById(R.id.spSelectSpinner)).setSelection(2); // the third carrier
        request.requireView().findViewById(R.id.requestSmsAuthBtn).performClick();
        assertEquals("01012345678", waitFor("/API/requestSmsAuth2.do", 1).get("phoneNumber"));
        // Spinner position 2 is sent as career "3".
        assertEquals("3", api.lastRequest("/API/requestSmsAuth2.do").get("career"));
        // A successful request pushes the confirm screen, found by its "confirmSms" tag.
        ConfirmSmsFragment confirm = (ConfirmSmsFragment) top("confirmSms");
        confirm.requireView().findViewById(R.id.completeAuthBtn).performClick();
        assertEquals(app.getString(R.string.please_input_auth_num), ShadowToast.getTextOfLatestToast());
        confirm.requireView().findViewById(R.id.requestSmsAuthBtn).performClick(); // resend: a new code under a new seq
        waitFor("/API/requestSmsAuth2.do", 2);
        main.configFragment.childManager.beginTransaction().detach(confirm).commitNow(); // its view made again, as on return
        main.configFragment.childManager.beginTransaction().attach(confirm).commitNow();
        // lastSmsCode is the code from the resend, so the code issued most recently must be the
        // one accepted.
        confirm.authNumEditText.setText(api.lastSmsCode());
        confirm.requireView().findViewById(R.id.completeAuthBtn).performClick();
        waitFor("/API/confirmSms2.do", 1);
        assertEquals("01012345678", AppPrefs.getPhoneNumber(app));
        // After confirming, only the settings root is left on the back stack.
        assertEquals(1, main.configFragment.getBackStackCount()); // back on the settings screen
        main.getSupportFragmentManager().beginTransaction().detach(main.configFragment).commitNow(); // settings' view made again
        main.getSupportFragmentManager().beginTransaction().attach(main.configFragment).commitNow();
        // The back-stack count must stay 1 after the settings fragment's view is made again.
        assertEquals(1, main.configFragment.getBackStackCount());

        config.createHazardManagerListener.onClick(null, DialogInterface.BUTTON_POSITIVE); // hazard manager: no dialog in the app hands it on
        assertEquals("01012345678", waitFor("/API/createHazardManager2.do", 1).get("phoneNumber"));
        // Registration sends the stored phone number, and the API server records it under this
        // device's id.
        assertTrue(ConfigMainFragement.registered);
        assertEquals("01012345678", api.hazardManagers.get(CommonUtils.getDeviceId(app)));
        // The confirmation dialog's text is matched literally.
        assertEquals("현재 위치의 재난문자를 받도록 등록했습니다.", message(dialog()));
        config.removeHazardManagerListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        waitFor("/API/removeHazardManager2.do", 1);
        // Removing clears the static flag and the API server's hazard-manager table.
        assertFalse(ConfigMainFragement.registered);
        assertTrue(api.hazardManagers.isEmpty());
    }

    @Test
    public void customMenuNeedsTwoItemsAndSavesWhatTheHomeTabShows() throws Exception {
        openSettings();
        main.findViewById(R.id.set_config_menu_btn).performClick();
        User.runFor(300);
        PrivateMainMenuConfigFragment menu = (PrivateMainMenuConfigFragment)
                main.privateMenuConfigFragment.childManager.findFragmentByTag("privateMenuConfig");
        menu.setAllButton.performClick(); // all were on: all off
        View root = main.getWindow().getDecorView(); // laid out as drawing would (the paused clock draws nothing)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        menu.menuGrid.getChildAt(0).findViewById(R.id.private_menu_icon).performClick();
        menu.saveButton.performClick();
        // A single selected item is refused with a toast before anything is saved.
        assertEquals("최소 2개 이상의 메뉴를 선택하세요", ShadowToast.getTextOfLatestToast());
        menu.menuGrid.getChildAt(1).findViewById(R.id.private_menu_icon).performClick();
        menu.saveButton.performClick();
        User.runFor(300);
        // Saving writes the "PrivateMenuInfo" file: isPrivateMenu, plus one isPrivate_ key for
        // each icon.
        SharedPreferences saved = app.getSharedPreferences("PrivateMenuInfo", 0);
        assertTrue(saved.getBoolean("isPrivateMenu", false));
        assertTrue(saved.getBoolean("isPrivate_icon_01_02", false));
        assertFalse(saved.getBoolean("isPrivate_icon_01_08", true));
        GridView home = main.findViewById(R.id.grd_private_menu);
        // The home tab's grid shows exactly the two chosen items, and its private-menu tab becomes
        // visible.
        assertEquals(2, home.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_private_menu).getVisibility());

        menu.setDefaultButton.performClick(); // everything, and the plain menu again
        User.runFor(300);
        // Resetting to the default clears isPrivateMenu and turns icon_01_08 back on.
        assertFalse(saved.getBoolean("isPrivateMenu", true));
        assertTrue(saved.getBoolean("isPrivate_icon_01_08", false));
    }
}
