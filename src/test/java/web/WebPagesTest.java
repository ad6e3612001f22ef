/*
 * Checks how the main screen's web fragment reacts to page events: the loading and error dialogs,
 * the certificate prompt, the script that hands over a position, back navigation, links that leave
 * the WebView, the media popup that can be hidden for the day, and each fragment's start page.
 * setUp builds MainActivity and idles the main looper for a second so start-up work has run. It
 * then takes the fragment's WebView and the WebViewClient the app set on it. Each test calls that
 * client's callbacks directly, in the order a loading WebView would, and asserts on dialogs,
 * loaded URLs and started intents.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.dalnoza.app.disastersafety.main.DisasterBreakingFragment;
import org.dalnoza.app.disastersafety.main.DisasterReportFragment;
import org.dalnoza.app.disastersafety.main.MainActivity;
import org.dalnoza.app.disastersafety.main.MediaActivity;
import org.dalnoza.app.disastersafety.main.WebFragment;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import device.ApiStandInRule;
import app.util.WebViewScripts;
import kr.go.nema.disasteralert_new.R;
import standin.ApiStandIn;

/**
 * The main screen's web fragment. Nothing loads in Robolectric's WebView, so its client is called as the WebView
 * calls it while a page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Rule
    public final ApiStandInRule server = new ApiStandInRule();
    private ApiStandIn api;
    private Application app;
    private MainActivity main;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        api = server.api;
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work start-up posts during the first second, so the fragment's WebView and
        // client exist when they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        web = main.webFragment.webView;
        client = shadowOf(web).getWebViewClient();
    }


    @Test
    public void pageLoadShowsTheLoadingDialogAndFailuresTellSo() {
        String page = api.baseUrl() + "/notice/showList.do";
        // Starting a page shows the loading dialog and finishing it dismisses that same dialog.
        client.onPageStarted(web, page, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(web, page);
        assertFalse(loading.isShowing());

        client.onPageStarted(web, page, null);
        // A host lookup failure must produce the internet-failure dialog.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        // The looper is idled so that anything the app posts on the main thread has run before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.internet_failed), ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        boolean[] cancelled = {false};
        // Records whether the app cancels the load; the SslError itself is passed as null.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        AlertDialog ssl = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.notification_error_ssl_cert_invalid), ((TextView) ssl.findViewById(android.R.id.message)).getText().toString());
        assertEquals("a page with a bad certificate cannot be gone on to", View.GONE, ssl.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // Pressing the negative button must cancel the handler, after the looper runs.
        ssl.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        // Pages are set never to load http content into an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // Starting the bundled loading page puts the activity's load state back to 0.
        client.onPageStarted(web, "file:///android_asset/loading.html", null);
        assertEquals("the loading page is the start again", 0, main.loadState);
    }

    @Test
    public void thePagesPositionIsWrittenWithADotWhateverTheLanguage() {
        Locale before = Locale.getDefault();
        // The German format writes decimals with a comma (37,500000), so under this locale a
        // formatter that follows the locale would break the script's arguments.
        Locale.setDefault(Locale.GERMANY);
        try {
            WebViewScripts.callGps(web, 37.5, 127.25);
        } finally {
            Locale.setDefault(before);
        }
        // Both coordinates get six decimals: 37.5 becomes 37.500000 and 127.25 becomes 127.250000.
        assertEquals("javascript:getGps(37.500000, 127.250000);", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backOnAPageWithHistoryGoesBackThere() {
        // The button shows a page; two history entries make going back possible.
        main.findViewById(R.id.btn_main_1).performClick();
        shadowOf(web).pushEntryToHistory(api.baseUrl() + "/disasterBreaking/showList.do");
        shadowOf(web).pushEntryToHistory(api.baseUrl() + "/disaster/showBreakingDetail.do?seq=3");
        client.onPageStarted(web, api.baseUrl() + "/disaster/showBreakingDetail.do?seq=3", null);
        // Back goes through the activity's dispatcher, which must call goBack on the WebView
        // exactly once rather than leave the screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void linksThatAreNotPagesLeaveTheWebView() {
        // A tel: link returns true and becomes a view intent carrying the same URI, for the
        // dialer.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:119"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:119", dial.getDataString());

        // An outside site is handed to another app rather than loaded in place.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://twitter.com/safety"));
        assertEquals("https://twitter.com/safety", shadowOf(app).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://live.example/stream.m3u8"));
        assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());

        // Bundled asset pages return true, yet the app loads them into this WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/safety_guide/safeGuide/main.html"));
        assertEquals("file:///android_asset/safety_guide/safeGuide/main.html", shadowOf(web).getLastLoadedUrl());

        assertFalse("the site's own pages load in place", client.shouldOverrideUrlLoading(web, api.baseUrl() + "/notice/showList.do"));

        // an app link opens only what a browser may, not a component the page names
        String link = "intent://send#Intent;scheme=kakaolink;package=com.kakao.talk;component=" + app.getPackageName() + "/" + MediaActivity.class.getName() + ";end";
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        Intent store = shadowOf(app).getNextStartedActivity();
        // Robolectric's package manager has nothing installed, so the app sends the user to the
        // store page for the package named in the link.
        assertEquals("market://details?id=com.kakao.talk", store.getDataString());
        // The component the link names is dropped, so nothing inside this app can be started this
        // way.
        assertNull(store.getComponent());
    }

    @Test
    public void mediaPopupHiddenForTheDayStaysHiddenUntilTomorrow() {
        WebFragment.JavaScriptInterface bridge = (WebFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("runNative");
        String popup = api.baseUrl() + "/popup/media.do";
        // The bridge call starts MediaActivity for the given popup URL.
        bridge.getAlertYn(popup);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), started.getComponent().getClassName());
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, started).setup().get();
        assertEquals(popup, shadowOf((WebView) media.findViewById(R.id.mWebview)).getLastLoadedUrl());
        ((CheckBox) media.findViewById(R.id.chk_day)).setChecked(true);
        media.findViewById(R.id.btn_close).performClick();
        assertTrue(media.isFinishing());

        bridge.getAlertYn(popup);
        // A second call on the same day starts no activity.
        assertEquals("not again today", null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachWebFragmentOpensOnItsHomePage() {
        // startsWith allows a query string after each start page.
        assertTrue(shadowOf(main.homeFragment.webView).getLastLoadedUrl().startsWith(api.baseUrl() + "/main.do"));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/loading.html"));
        DisasterBreakingFragment breaking = new DisasterBreakingFragment();
        DisasterReportFragment report = new DisasterReportFragment();
        // These two fragments are added here and committed at once, so each loads its start page
        // during the commit.
        main.getSupportFragmentManager().beginTransaction().add(R.id.contentLayout, breaking).add(R.id.contentLayout, report).commitNow();
        assertTrue(shadowOf(breaking.webView).getLastLoadedUrl().startsWith(api.baseUrl() + "/disasterBreaking/showList.do"));
        assertTrue(shadowOf(report.webView).getLastLoadedUrl().startsWith(api.baseUrl() + "/disaster/showReportForm.do"));
    }
}
