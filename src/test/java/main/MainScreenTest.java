package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.time.Duration;

import org.dalnoza.app.disastersafety.main.ConfigFragment;
import org.dalnoza.app.disastersafety.main.MainActivity;
import org.dalnoza.app.disastersafety.view.NotificationManagerView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.network.request.AesKeyReader;
import app.util.AesUtil;
import app.push.PushNotifier;
import app.push.util.PushUtils;
import app.util.CommonUtils;
import device.ApiStandInRule;
import device.User;
import kr.go.nema.disasteralert_new.R;
import m.client.push.library.service.UPNSJobService;
import org.json.JSONObject;
import prefs.AppPrefs;
import push.PushManager2;
import standin.ApiStandIn;
import standin.PushStandIn;

/** The main screen as the app starts it, driven through its views against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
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


    /** Nothing is drawn here: the drawer's slide, which drawing steps, is stepped as the clock moves. */
    private static void slide(MainActivity main) {
        // Twenty 50 ms steps advance one second of clock in all; computeScroll after each step
        // moves the drawer's scroller, because no drawing pass does it here.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.drawerLayout.computeScroll();
        }
    }

    /** The back key as the system delivers it to an app that does not opt in to back callbacks. */
    private static void back(MainActivity main) {
        // A down and an up event together make one back press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private MainActivity start(Intent intent) throws InterruptedException {
        // setup runs create, start, postCreate, resume and visible before the wait.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        User.runFor(1500);
        return main;
    }

    private String loaded(MainActivity main) {
        // The last URL given to loadUrl on the web fragment's WebView, as its shadow records it.
        return shadowOf(main.webFragment.webView).getLastLoadedUrl();
    }

    private void click(MainActivity main, int id) throws InterruptedException {
        main.findViewById(id).performClick();
        User.runFor(300);
    }

    private void assertPage(MainActivity main, String path) {
        assertEquals(api.baseUrl() + path, loaded(main));
        assertFalse(main.webFragment.isHidden());
    }

    @Test
    public void tabsMenuIconsBigButtonsAndBottomBarOpenTheirPages() throws Exception {
        MainActivity main = start(null);
        // The third tab shows its own menu and hides the first tab's.
        click(main, R.id.tab3_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.include_mainmenu3_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.include_mainmenu1_layout).getVisibility());
        click(main, R.id.icon_01_01);
        assertPage(main, "/weather/showWeatherList.do");
        click(main, R.id.btn_main_1);
        assertPage(main, "/disasterBreaking/showList.do");
        click(main, R.id.btn_main_3);
        // The safety guide opens a bundled asset page rather than a server path, so it is compared
        // without the base URL.
        assertEquals("file:///android_asset/safety_guide/safeGuide/main.html", loaded(main));
        click(main, R.id.btn_main_4);
        assertPage(main, "/facility/showList.do?facilityType=FTL_1");
        click(main, R.id.menu02Btn);
        assertPage(main, "/disaster/showReportForm.do");
        click(main, R.id.menu05Btn);
        assertPage(main, "/disaster/showNewsList.do");
        assertTrue(main.findViewById(R.id.menu05Btn).isSelected());
        click(main, R.id.menu04Btn);
        // The settings tab adds the config fragment under the tag "config" and hides the web
        // fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("config") instanceof ConfigFragment);
        assertTrue(main.configFragment.isVisible());
        assertTrue(main.webFragment.isHidden());
        // Home brings the main menu back and hides the config fragment again.
        click(main, R.id.menu01Btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_layout).getVisibility());
        assertTrue(main.configFragment.isHidden());
    }

    @Test
    public void drawerItemsAndSafetyGuideDialog() throws Exception {
        MainActivity main = start(null);
        View drawer = main.findViewById(R.id.include_slidemenu_layout);
        click(main, R.id.btn_open_slidemenu);
        slide(main);
        assertTrue(main.drawerLayout.isDrawerOpen(drawer));
        // A drawer item opens its page and closes the drawer; the closing is checked after a
        // further slide.
        click(main, R.id.btn_slide_1);
        assertPage(main, "/notice/showList.do");
        slide(main);
        assertFalse(main.drawerLayout.isDrawerOpen(drawer));

        ExpandableListView list = main.findViewById(R.id.slide_menu_list);
        list.performItemClick(null, 2, 0); // "문자&뉴스" is open: its first child, the disaster messages
        assertPage(main, "/disasterBreaking/showList.do");
        // Expanding group 2 shifts the flat positions below it, which is why position 5 now lands
        // on a number entry.
        list.expandGroup(2);
        list.performItemClick(null, 5, 0); // the first emergency number
        // The dial intent is recorded on the application shadow, so it is read there rather than
        // from the activity.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:119", dial.getDataString());

        click(main, R.id.btn_slide_3);
        assertTrue(main.configFragment.isVisible());
        click(main, R.id.btn_open_slidemenu);
        slide(main);
        assertTrue(main.findViewById(R.id.set_config_menu_btn).isShown()); // a fresh install has no private tab
        click(main, R.id.set_config_menu_btn);
        assertTrue(main.privateMenuConfigFragment.isVisible());

        // This button shows an AlertDialog list, and choosing its second entry loads the matching
        // bundled guide page.
        click(main, R.id.set_corona_menu_btn);
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = guide.getListView();
        // performItemClick needs a view, so the adapter builds the one for position 1, with id 1.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        User.runFor(300);
        assertEquals("file:///android_asset/safety_guide/safeGuide/showList_01003.html", loaded(main));
        assertFalse(main.webFragment.isHidden());
    }

    @Test
    public void tickerShowsTheNoticesAndATapOpensTheOneShown() throws Exception {
        // One notice has an organisation and one has an empty one; the expected texts show the
        // "[Org] " prefix is added only when the organisation is not empty.
        api.addNotice("7", "Notice seven", "Org");
        api.addNotice("8", "Notice eight", "");
        MainActivity main = start(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tickerTapeEventWrapper).getVisibility());
        assertEquals("[Org] Notice seven", main.tickerTape.getText().toString());
        User.runFor(30000); // one pass of the marquee, then the next notice
        assertEquals("Notice eight", main.tickerTape.getText().toString());
        // The tap opens the notice shown at that moment, seq 8, not the first one.
        main.tickerTape.performClick();
        User.runFor(300);
        assertPage(main, "/notice/showDetail.do?seq=8");

        api.noticeReply = "{\"error\":\"busy\"}"; // a later start whose notice reply is no list: no ticker, no crash
        MainActivity later = start(null);
        assertEquals(View.GONE, later.findViewById(R.id.tickerTapeEventWrapper).getVisibility());
    }

    @Test
    public void notificationButtonShowsTheUnreadBadgeAndOpensTheHistory() throws Exception {
        MainActivity main = start(null);
        View badge = main.findViewById(R.id.countView);
        assertEquals(View.GONE, badge.getVisibility());
        // Inserts an unread notification; the badge updates asynchronously, so the loop polls up
        // to 30 times with User.runFor(100).
        org.dalnoza.app.disastersafety.model.NotificationRepository.Companion.getInstance(app)
                .insertNotification(new data.MessageEntity(0, 1, "test alert", "CD", true, System.currentTimeMillis()));
        for (int i = 0; i < 30 && badge.getVisibility() != View.VISIBLE; i++) {
            User.runFor(100);
        }
        assertEquals(View.VISIBLE, badge.getVisibility());
        click(main, R.id.btn);
        // The history opens as the NotificationManagerView activity, recorded on the application
        // shadow.
        assertEquals(NotificationManagerView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsTheOfflineLayoutWithItsGuideAndFacilitySearch() throws Exception {
        MainActivity main = start(null);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Clears the active network and marks Wi-Fi disconnected, then broadcasts
        // CONNECTIVITY_ACTION so the activity's receiver sees the change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        User.runFor(300);
        // With no network, the big button shows the offline layout instead of a page.
        click(main, R.id.btn_main_1);
        View offline = main.findViewById(R.id.main_unable_network);
        assertEquals(View.VISIBLE, offline.getVisibility());
        click(main, R.id.bt_offline_facility_search);
        assertEquals(View.GONE, offline.getVisibility());
        assertTrue(main.searchFacilityFragment.isVisible());
        // Shown again by hand, so the second offline button is tried from the same state as the
        // first.
        offline.setVisibility(View.VISIBLE);
        click(main, R.id.bt_offline_safeguide);
        assertEquals("file:///android_asset/safety_guide/safeGuide/main.html", loaded(main));
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void facilitySearchPicksTheAddressFromTheDatabaseAndListsMatches() throws Exception {
        // Started with the currentMode extra set to 7; the test then reads
        // searchFacilityFragment's view directly.
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("currentMode", 7));
        View screen = main.searchFacilityFragment.getView();
        pick(main, screen, R.id.tv_selectLoc_sidoo, 0);   // 서울특별시
        pick(main, screen, R.id.tv_selectLoc_gugun, 0);   // 종로구
        assertEquals("종로구", main.searchFacilityFragment.gugunView.getText().toString());
        screen.findViewById(R.id.bt_Search).performClick();
        ListView found = screen.findViewById(R.id.lv_BuildingList);
        assertEquals(1, found.getAdapter().getCount()); // the FTL_1 one of the two in 종로구
        pick(main, screen, R.id.tv_selectLoc_dong, 1);    // 사직동: no FTL_1 there
        screen.findViewById(R.id.bt_Search).performClick();
        // With no match the list's adapter is null rather than empty, and the no_result toast is
        // shown.
        assertEquals(null, found.getAdapter());
        assertEquals(main.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tapping a field opens a DialogFragment tagged "dialog" that holds a grid; the item click
     * passes the position as its id too, and waits follow both steps.
     */
    private void pick(MainActivity main, View screen, int field, int position) throws InterruptedException {
        screen.findViewById(field).performClick();
        User.runFor(300);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        GridView grid = dialog.getView().findViewById(R.id.gridview);
        grid.performItemClick(null, position, position);
        User.runFor(300);
    }

    @Test
    public void backClosesTheDrawerLeavesAPageAndThenAsksToExit() throws Exception {
        MainActivity main = start(null);
        click(main, R.id.btn_open_slidemenu);
        slide(main);
        // Back with the drawer open closes it, and the slide lets the closing finish before the
        // check.
        back(main);
        slide(main);
        assertFalse(main.drawerLayout.isDrawerOpen(main.findViewById(R.id.include_slidemenu_layout)));
        click(main, R.id.menu02Btn);
        // Back on a page returns to mode 0, the main menu; a further back on the main menu shows
        // the exit dialog, whose positive button finishes the activity.
        back(main);
        User.runFor(300);
        assertEquals(0, main.mode);
        back(main);
        User.runFor(300);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.finish), exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        User.runFor(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void overlayPromptOnResumeOpensTheOverlaySetting() throws Exception {
        AppPrefs.setPopupEnabled(app, true); // the popup setting asks for the overlay
        MainActivity main = start(null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        User.runFor(100);
        // The settings screen is started for a result from the activity, so it is read from the
        // activity's shadow.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void laterStartReregistersTheDeviceAndJoinsTheInterestGroups() throws Exception {
        PushStandIn push = new PushStandIn(0).start();
        try {
            PushUtils.putStringStorage("RECEIVER_SERVER_URL", push.receiverUrl(), app);
            PushManager2.getInstance().applyCustomSettings(app, new JSONObject().put("CUID", "user-m11").put("CNAME", "user-m11"));
            // Registration is asynchronous; polls up to 100 times until a PSID is stored.
            for (int i = 0; i < 100 && PushUtils.getStoredString("UPNS_PSID", app).isEmpty(); i++) {
                User.runFor(100);
            }
            String psid = PushUtils.getStoredString("UPNS_PSID", app);
            // Together with an interest list stored under this device's id, these settings make
            // the next start a later start in interest-area mode.
            AppPrefs.setFirstRun(app, false);
            AppPrefs.setLocationMode(app, 1); // interest areas
            api.interests.put(CommonUtils.getDeviceId(app), new java.util.LinkedHashSet<>(java.util.Arrays.asList("1111051500")));
            start(null);
            // The group-delete call is awaited, up to 50 polls, before the earlier requests are
            // checked.
            for (int i = 0; i < 50 && push.lastCall("rcv_delete_usergroup_user.ctl") == null; i++) {
                User.runFor(100);
            }
            assertEquals("Y", api.lastRequest("/API/createMobile3.do").get("change"));
            assertNotNull(api.lastRequest("/API/getInterestLocationList2.do"));
            assertTrue(push.groups.get("111105150").contains(psid));
            assertEquals("0", push.lastCall("rcv_delete_usergroup_user.ctl").get("GROUPSEQ"));
        } finally {
            UPNSJobService.stop();
            push.stop();
        }
    }

    @Test
    public void locationCookiesCarryTheEncryptedFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AppPrefs.setReceiveLocation(app, true);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        shadowOf(locations).simulateLocation(fix);
        start(null);
        String cookies = CookieManager.getInstance().getCookie(api.baseUrl() + "/");
        // The stored key is Base64-decoded and then decrypted with the private key, giving the AES
        // key the cookie values were encrypted with.
        String key = new String(AesUtil.decryptWithPrivateKey(Base64.decode(new AesKeyReader(app).loadKey(), Base64.DEFAULT), app));
        // Each regex keeps only the value of its cookie out of the whole cookie string.
        String lat = cookies.replaceAll(".*cookieLan=([^;]*).*", "$1");
        String lon = cookies.replaceAll(".*cookieLon=([^;]*).*", "$1");
        assertEquals("37.5665", AesUtil.decryptAes(lat, key));
        assertEquals("126.978", AesUtil.decryptAes(lon, key));
    }

    @Test
    public void privateMenuTabShowsTheChosenItemsAndOpensThem() throws Exception {
        // Turns the private menu on with four chosen icons, so its tab shows on start.
        app.getSharedPreferences("PrivateMenuInfo", 0).edit().putBoolean("isPrivateMenu", true)
                .putBoolean("isPrivate_icon_01_01", true).putBoolean("isPrivate_icon_01_02", true)
                .putBoolean("isPrivate_icon_04_01", true).putBoolean("isPrivate_icon_04_12", true).commit();
        MainActivity main = start(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_private_menu).getVisibility());
        GridView grid = main.findViewById(R.id.grd_private_menu);
        assertEquals("민방위교육 chosen without the shelters beside it", 4, grid.getAdapter().getCount());
        // Builds the view for position 1 straight from the adapter and taps its icon.
        View item = grid.getAdapter().getView(1, null, grid);
        item.findViewById(R.id.private_menu_icon).performClick();
        User.runFor(300);
        assertPage(main, "/disaster/showAccidentList.do?disasterSecondType=DIST_ACC_7");

        // 생활기상 opens the page the main grid's icon opens
        click(main, R.id.icon_04_12);
        // The main grid's icon starts an activity outside the web fragment; its data string is
        // kept to compare with what the private tab's icon starts.
        String weather = shadowOf(app).getNextStartedActivity().getDataString();
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.private_menu_icon).performClick();
        assertEquals(weather, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushIntentsOpenTheirPagesOnStartAndWhileRunning() throws Exception {
        Intent dr = new Intent(app, MainActivity.class).putExtra("currentMode", PushNotifier.typeToCode("DR"))
                .putExtra("nextUrl", "http://mepv2.safekorea.go.kr/disaster/showBreakingDetail.do?seq=41").putExtra("type", "DR");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, dr).setup();
        MainActivity main = controller.get();
        User.runFor(1500);
        assertPage(main, "/disaster/showBreakingDetail.do?seq=41");
        // While the pushed page is shown, the main menu is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_menu_layout).getVisibility());

        // newIntent delivers the second push to the activity that is already running, and its page
        // replaces the first.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("currentMode", PushNotifier.typeToCode("NC"))
                .putExtra("nextUrl", "http://mepv2.safekorea.go.kr/notice/showDetail.do?seq=5").putExtra("type", "NC"));
        User.runFor(300);
        assertPage(main, "/notice/showDetail.do?seq=5");
    }
}
