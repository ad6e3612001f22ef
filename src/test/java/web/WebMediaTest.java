/*
 * Drives the main screen's web fragment through the three ways a page reaches the app: the
 * JavaScript bridge registered as "runNative", the WebChromeClient's file chooser and the
 * DownloadListener. Each test checks what the app hands back: javascript: URLs loaded into the
 * WebView, files on disk, started activities, dialogs and toasts. The app talks to the HTTP server
 * held by the ApiStandInRule, and the test reads that server's received requests and uploads. A
 * test calls a bridge method or callback, then advances the clock in 100 ms steps with User.runFor
 * until the expected script, file or activity appears, and asserts on it.
 */
package web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.nio.file.Files;

import org.dalnoza.app.disastersafety.SaveFacilityActivity;
import org.dalnoza.app.disastersafety.main.MainActivity;
import org.dalnoza.app.disastersafety.main.MediaActivity2;
import org.dalnoza.app.disastersafety.main.WebFragment;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import device.ApiStandInRule;
import device.User;
import kr.go.nema.disasteralert_new.R;
import standin.ApiStandIn;

/** What the pages hand to the app: files picked and uploaded, downloads, the image viewer, the screenshot, the menu popup. */
@RunWith(RobolectricTestRunner.class)
public class WebMediaTest {
    @Rule
    public final ApiStandInRule server = new ApiStandInRule();
    private ApiStandIn api;
    private Application app;
    private MainActivity main;
    private WebView web;
    /**
     * The object the app registered under "runNative"; calling its methods here takes the place of
     * the page's JavaScript calling them.
     */
    private WebFragment.JavaScriptInterface page;

    @Before
    public void setUp() throws Exception {
        api = server.api;
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // the ticker's endless animation runs only as the clock moves
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        User.runFor(1000);
        web = main.webFragment.webView;
        // The cast needs the fragment to have registered a WebFragment.JavaScriptInterface under
        // exactly this name; with nothing registered, page would be null and every bridge call
        // below would throw.
        page = (WebFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("runNative");
    }


    /**
     * Robolectric's WebView records the last URL given to loadUrl, so scripts the app runs as
     * javascript: URLs and ordinary page loads both appear here; each load overwrites the one
     * before, which is why tests read it right after the step they wait for.
     */
    private String lastScript() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Fills the array with (i * 31) truncated to a byte, e.g. index 9 gives 279, stored as 23;
     * every size is a prefix of one sequence, so a truncated or padded copy fails
     * assertArrayEquals.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        return data;
    }

    @Test
    public void pickedFileIsListedThenUploadedWithTheFormAndTheReplyGoesToThePage() throws Exception {
        // A real 3000-byte file in the app's external pictures folder, so the Uri handed back
        // below points at data the app can measure and upload.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
        Files.write(photo.toPath(), bytes(3000));
        page.openGallery();
        User.runFor(100);
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result carries the file's Uri as its data, as a gallery pick returns it.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        User.runFor(500);
        // The page is told the picked file's path and its size in bytes, here 3000.
        assertEquals("javascript:show('" + photo.getPath() + "', 3000);", lastScript());

        // Only the form fields are passed; the assertions below show that the listed file goes
        // along in the same multipart request.
        page.ajax(api.baseUrl() + "/disaster/insertReport.do", "title=flood&contents=water");
        // Waits at most 50 steps of 100 ms (5 s of clock) and stops as soon as the reply script is
        // loaded.
        for (int i = 0; i < 50 && !lastScript().startsWith("javascript:ajaxResult"); i++) {
            User.runFor(100);
        }
        assertArrayEquals(bytes(3000), api.uploads.get("photo.jpg"));
        assertEquals("flood", api.lastRequest("/disaster/insertReport.do").get("title"));
        // The server's JSON reply reaches the page as it is, inside single quotes; "files":1
        // counts the one file part.
        assertEquals("javascript:ajaxResult('{\"retcode\":\"1\",\"files\":1}');", lastScript());
        // Once the upload finishes, the list of picked paths is emptied, so the next form does not
        // send this photo again.
        assertTrue(main.webFragment.savedPaths.isEmpty());
        assertEquals("back is not held by a finished upload", 0, main.webFragment.tracker.size());
    }

    /**
     * A minimal ResolveInfo, so Robolectric's package manager reports an activity, named package +
     * ".Main", for an intent.
     */
    private static ResolveInfo resolveInfo(String app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Main";
        return info;
    }

    @Test
    public void cameraShotFromThePageFileChooserIsHandedToThePage() throws Exception {
        // With a camera registered, the file chooser offers a capture option besides picking.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolveInfo("camera.app"));
        // A one-element array lets the lambda store the result, because a lambda may only capture
        // effectively final locals.
        Uri[][] handed = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> handed[0] = value;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The file chooser parameters are null here; the chrome client must still start the
        // chooser and claim the callback by returning true.
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The app creates the capture Uri and keeps it in uploadUris before the chooser returns;
        // the test writes to that path as the camera would.
        Uri shot = (Uri) main.webFragment.uploadUris.get(0);
        new File(shot.getPath()).getParentFile().mkdirs();
        Files.write(new File(shot.getPath()).toPath(), bytes(10)); // the camera writes where it was told
        // The result carries no data, so the page can only receive the Uri the app prepared.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        User.runFor(100);
        assertArrayEquals(new Uri[]{shot}, handed[0]);
        // The prepared Uri is cleared once it has been handed over, so a later chooser starts from
        // an empty list.
        assertTrue(main.webFragment.uploadUris.isEmpty());
    }

    @Test
    public void pageAndLinkDownloadsAreSavedAndOpenedAndALinkFileIsReused() throws Exception {
        // The server returns entries of api.uploads under /upload/<name>, so these become
        // downloadable files.
        api.uploads.put("guide.jpg", bytes(5000));
        api.uploads.put("notice.pdf", bytes(2048));
        page.downloadImage(api.baseUrl() + "/upload/guide.jpg");
        for (int i = 0; i < 50 && !"javascript:downSuccess();".equals(lastScript()); i++) {
            User.runFor(100);
        }
        // Page downloads are saved under SafePeople in the device's public Downloads folder,
        // keeping the name from the URL.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SafePeople/guide.jpg");
        assertArrayEquals(bytes(5000), Files.readAllBytes(saved.toPath()));
        assertEquals("javascript:downSuccess();", lastScript());

        api.uploads.put("map.jpg", bytes(1000)); // a query that is a bare flag: the name comes from the reply
        // The query is just "?v", with no '=' and no value.
        page.downloadImage(api.baseUrl() + "/upload/map.jpg?v");
        File map = new File(saved.getParentFile(), "map.jpg");
        // No script is awaited for this download, so the loop waits until the file reaches its
        // full 1000 bytes.
        for (int i = 0; i < 50 && map.length() < 1000; i++) {
            User.runFor(100);
        }
        assertArrayEquals(bytes(1000), Files.readAllBytes(map.toPath()));

        api.uploads.put("clip.mp4", bytes(3000)); // a video opens in a player and the page is told it streams
        File clip = new File(saved.getParentFile(), "clip.mp4");
        // A player is registered for exactly the path and type the app is expected to open, so the
        // view intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(clip.getAbsolutePath()), "video/*"), resolveInfo("player.app"));
        page.downloadImage(api.baseUrl() + "/upload/clip.mp4");
        for (int i = 0; i < 50 && !"javascript:startStreaming();".equals(lastScript()); i++) {
            User.runFor(100);
        }
        // The application shadow records activities started from any context, including this
        // player intent.
        assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());

        DownloadListener links = shadowOf(web).getDownloadListener();
        String url = api.baseUrl() + "/upload/notice.pdf";
        api.cutShort.add("notice.pdf"); // the network drops halfway: nothing is opened and nothing half is kept
        // The request count is taken before the download, so the check below proves the cut
        // transfer was actually attempted.
        int asked = api.received.size();
        links.onDownloadStart(url, "agent", "attachment", "application/pdf", 2048);
        // The tracker holds unfinished downloads; the loop ends once the failed one has been
        // removed from it.
        for (int i = 0; i < 50 && main.webFragment.tracker.size() > 0; i++) {
            User.runFor(100);
        }
        assertTrue(api.received.size() > asked);
        assertNull(shadowOf(app).getNextStartedActivity());
        api.cutShort.clear();
        // The same URL again with the cut removed, so this time the transfer completes.
        links.onDownloadStart(url, "agent", "attachment", "application/pdf", 2048);
        Intent open = null;
        for (int i = 0; i < 50 && (open = shadowOf(app).getNextStartedActivity()) == null; i++) {
            User.runFor(100);
        }
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is opened through a content Uri, while the bytes themselves are kept in the
        // app's own external Downloads folder.
        assertEquals("content", open.getData().getScheme());
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notice.pdf");
        assertArrayEquals(bytes(2048), Files.readAllBytes(file.toPath()));
        assertEquals(0, main.webFragment.tracker.size());

        int requests = api.received.size();
        links.onDownloadStart(url, "agent", "attachment", "application/pdf", 2048); // kept under its URL: opened again, not fetched
        // No runFor comes before this check, so reopening a kept file happens within the listener
        // call itself.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // An unchanged request count shows the server was not asked again.
        assertEquals(requests, api.received.size());
    }

    /**
     * Sets the hit test to an image at url and sends a down/up pair at one spot 50 ms apart, so
     * the app's touch handling sees a short tap on that image.
     */
    private void tapImage(String url) {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void imageTapOpensTheViewerWhichSavesToTheGalleryButIconsStayPut() throws Exception {
        api.uploads.put("flood.jpg", bytes(4000));
        tapImage(api.baseUrl() + "/upload/ico_warning.png");
        // Tapping the icon URL opens no viewer dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        tapImage(api.baseUrl() + "/upload/flood.jpg");
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertTrue(viewer.findViewById(R.id.photoView) instanceof PhotoView);
        viewer.findViewById(R.id.saveButton).performClick();
        // The gallery save is awaited through the toast it shows.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            User.runFor(100);
        }
        assertEquals("이미지가 갤러리에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        // The saved image is the first insert into the content resolver, tagged as JPEG with a
        // relative path under Pictures.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        viewer.findViewById(R.id.closeButton).performClick();
        assertFalse(viewer.isShowing());
    }

    /** A page as a renderer would capture it: Robolectric's WebView draws nothing. */
    @Implements(WebView.class)
    public static class DrawnPage extends ShadowWebView {
        @Implementation
        protected Picture capturePicture() {
            return new Picture();
        }
    }

    @Test
    @Config(shadows = DrawnPage.class)
    public void pageScreenshotOpensTheSavedFacilityScreen() throws Exception {
        main.findViewById(R.id.btn_main_1).performClick(); // a page is shown
        User.runFor(200);
        // With mLeft and mTop at 0, these fields make the view 1080 wide and 1500 high, so the
        // capture has a size other than zero.
        ReflectionHelpers.setField(web, "mRight", 1080); // the size its screen gives it: Robolectric's WebView keeps no frame
        ReflectionHelpers.setField(web, "mBottom", 1500);
        // Writes an sc*.jpg file into public Downloads and then starts SaveFacilityActivity;
        // exactly one such file is expected.
        page.SavePageToImage();
        User.runFor(100);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SaveFacilityActivity.class.getName(), next.getComponent().getClassName());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("the image is in the device's downloads", 1, downloads.listFiles((dir, name) -> name.startsWith("sc") && name.endsWith(".jpg")).length);
    }

    @Test
    public void menuPopupButtonsSelectTheMainMenus() throws Exception {
        String url = api.baseUrl() + "/popup/media2.do";
        // The popup loads the URL passed in its "Url" extra.
        MediaActivity2 popup = Robolectric.buildActivity(MediaActivity2.class, new Intent().putExtra("Url", url)).setup().get();
        assertEquals(url, shadowOf(popup.webView).getLastLoadedUrl());
        // The menu button closes the popup, makes the main web view load the report form and marks
        // the main menu button as selected.
        popup.findViewById(R.id._menu02Btn).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(api.baseUrl() + "/disaster/showReportForm.do", lastScript());
        assertTrue(main.findViewById(R.id.menu02Btn).isSelected());

        // A new popup, since the first one is already finishing.
        popup = Robolectric.buildActivity(MediaActivity2.class, new Intent().putExtra("Url", url)).setup().get();
        popup.findViewById(R.id._menu04Btn).performClick();
        // The settings screen is only checked after 200 ms have passed.
        User.runFor(200);
        assertTrue(main.configFragment.isVisible());
    }
}
