/*
 * Hosts the app's main page view inside a fragment: it sets the view up, routes navigation through
 * FragmentWebViewClient, and exposes native features to page scripts through two bridge objects.
 * Page scripts ask for the camera, the gallery, uploads, downloads, location and version data.
 * Answers go back to the page as WebViewScripts calls posted through bridge, or arrive in
 * onActivityResult keyed by the request codes the bridge used. Three pieces of shared state tie
 * these paths to the upload call and to Back handling: uploadUris holds capture targets,
 * savedPaths holds files queued for upload, and tracker holds pending background work.
 * onCreateView must run before onActivityCreated, which reads the webView, progressBar and
 * activityContext set there.
 */
package org.dalnoza.app.disastersafety.main;

import android.Manifest;

import app.network.ServerHosts;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import app.dialog.AlertDialogFactory;
import app.media.DownloadRequest;
import app.media.DownloadTask;
import app.media.FileDownloader;
import app.media.MediaOpener;
import app.media.MediaUriLoader;
import app.media.RequestData;
import app.media.UploadTask;
import app.media.UriCallbackSubscriber;
import io.reactivex.disposables.Disposable;
import disposable.CompositeDisposable;
import prefs.AppPrefs;
import messages.NotificationMessage;
import messages.NotificationStrings;
import app.util.CommonUtils;
import app.util.LocationFetcher;
import app.util.LocationHelper;
import app.util.MediaIntentFactory;
import app.util.PreferenceHelper;
import app.util.VersionChecker;
import app.util.WebViewScripts;
import app.util.WeakListenerHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import kr.go.nema.disasteralert_new.R;

import org.dalnoza.app.disastersafety.SaveFacilityActivity;
import org.dalnoza.app.disastersafety.main.webview.DisasterWebChromeClient;
import org.dalnoza.app.disastersafety.main.webview.DisasterWebView;

/**
 * 웹 브라우저 화면에 대한 컨트롤을 하는 class
 */
public class WebFragment extends Fragment {
    /**
     * Set in onCreateView and null before it; loadUrlWithPendingUrl and reload test for null so
     * calls made earlier do not fail.
     */
    public DisasterWebView webView;
    /**
     * Supplied through setHomeUrl, then rebuilt in onActivityCreated through CommonUtils.buildUrl
     * and ServerHosts.resolve. handleBackPressed compares the current URL with this final form.
     */
    public String homeUrl;

    /**
     * Holds a URL requested before the view existed. onActivityCreated loads it instead of homeUrl
     * and then clears it, so it is used at most once.
     */
    public String pendingUrl;

    /**
     * Created in onActivityCreated. onActivityResult and uploadClear read its upload callbacks, so
     * they depend on that setup having run.
     */
    public DisasterWebChromeClient chromeClient;
    public Context activityContext = null;
    /**
     * Pending downloads, uploads and image fetches are added here and removed by their completion
     * callbacks. While any remain, handleBackPressed consumes Back. It stays null until
     * onActivityCreated, and handleBackPressed allows for that.
     */
    public CompositeDisposable tracker;
    public ProgressBar progressBar;
    /**
     * Shown when a non-loading page starts. It is dismissed when the page finishes, when a load
     * error occurs, or by the delayed message that handler receives.
     */
    public Dialog loadingDialog;
    public LocationHelper locationHelper;
    /**
     * Built by setupGestureDetector; handleTouch uses it without a null check, so it must exist
     * before the touch listener is installed.
     */
    public GestureDetector gestureDetector;

    /**
     * Paths of picked or captured files whose files exist, in the order addSavedFile recorded
     * them. ajax passes the list to the upload request, and removeFile and uploadClear shrink it.
     */
    public final ArrayList savedPaths = new ArrayList();
    public MediaIntentFactory pickerHelper;
    /**
     * The picker helper fills this with target URIs when it builds capture intents. findPickedUri
     * searches it when a result carries no data URI, and each picker result clears it afterwards.
     */
    public ArrayList uploadUris = new ArrayList();
    /**
     * Bridge methods are called by the page away from the main thread, so the ones that touch
     * views or start activities hand their work to this object's post.
     */
    public final WeakListenerHandler bridge = new WeakListenerHandler(null);
    public MediaUriLoader mediaHelper = null;
    /**
     * Receives URIs that mediaHelper loads from gallery and camera results and passes them to
     * pickListener.
     */
    public UriCallbackSubscriber downloadHelper = null;
    /**
     * Message 100 is queued 5000 ms after every page start. When it arrives and the loading dialog
     * is still up, the dialog is dismissed, so the dialog cannot stay open if a page never
     * finishes.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(@NonNull Message message) {
            if (message.what == 100 && WebFragment.this.loadingDialog.isShowing()) {
                WebFragment.this.loadingDialog.dismiss();
            }

            return false;
        }
    });
    /**
     * Final step of a gallery or camera pick: addSavedFile records the file and tells the page
     * about it. The capture targets are then dropped, because the next capture builds new ones.
     */
    public final UriCallbackSubscriber.UriListener pickListener = new UriCallbackSubscriber.UriListener() {
        public void onUriReady(Uri uri) {
            WebFragment.this.addSavedFile(uri);
            WebFragment.this.uploadUris.clear();
        }
    };


    /**
     * Navigation callbacks for the page view. They drive the loading indicators, push the current
     * position into the page, show error dialogs and send links the view should not load to other
     * apps.
     */
    public class FragmentWebViewClient extends WebViewClient {
        public FragmentWebViewClient() {
        }

        /**
         * Form data is resent at once, without asking the user.
         */
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            resend.sendToTarget();
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("WebFragment", "onPageFinished");
            WebFragment.this.progressBar.setVisibility(View.GONE);
            // Flushes cookies to storage so cookies set by the finished page persist.
            CookieSyncManager.getInstance().sync();

            try {
                if (WebFragment.this.loadingDialog.isShowing()) {
                    WebFragment.this.loadingDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e("WebFragment", String.valueOf(e));
            }

            // The local loading page is removed from history so Back never returns to it.
            if (url.contains("file:///android_asset/loading.html")) {
                view.clearHistory();
            }

            // The host activity is cast to MainActivity, so this fragment must be hosted by one.
            // When it reports that a location is available and a fix exists, the page function
            // setPositionToCookie is called with latitude, longitude and version name. For
            // example, latitude 37.5 and longitude 127.0 give
            // javascript:setPositionToCookie('37.5','127.0','<version>'). The version part stays
            // empty when the package lookup fails.
            MainActivity ac = (MainActivity)WebFragment.this.getActivity();
            if (ac != null) {
                boolean loadLoc = ac.isLocationAvailable();
                if (loadLoc) {
                    Location location = ac.getCurrentLocation();
                    if (location != null) {
                        double cLongitude = location.getLongitude();
                        double cLatitude = location.getLatitude();
                        String appVersion = "";

                        try {
                            PackageInfo pInfo = WebFragment.this.getActivity().getPackageManager().getPackageInfo(WebFragment.this.getActivity().getPackageName(), 0);
                            appVersion = pInfo.versionName;
                        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                            Log.e("WebFragment", String.valueOf(e));
                        }

                        String latitude = String.valueOf(cLatitude);
                        String longitude = String.valueOf(cLongitude);
                        String jsText = String.format("javascript:setPositionToCookie('%s','%s','%s')", latitude, longitude, appVersion);
                        WebFragment.this.webView.loadUrl(jsText);
                        Log.e("WebFragment", "jsText" + jsText);
                    }
                }
            }

        }

        /**
         * Sets the activity's loadState: 0 with a navigation reset for the local loading page, and
         * 1 for anything else. The blocking dialog is shown only for state 1, so the loading page
         * itself never shows it.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("WebFragment", "onPageStarted");
            Log.d("WebFragment", "url = " + url);


            MainActivity ac = (MainActivity)WebFragment.this.getActivity();
            if (ac != null) {

                if (url.contains("file:///android_asset/loading.html")) {
                    view.clearHistory();
                    ac.loadState = 0;
                    ac.resetNavigation();
                } else {
                    ac.loadState = 1;
                }

                if (ac.loadState != 0) {
                    try {
                        WebFragment.this.loadingDialog.show();
                    } catch (Exception e) {
                        Log.e("WebFragment", "error " + e);
                    }
                }
            }

            // Queued for every page start, even when no dialog was shown. The handler checks
            // isShowing first, so extra or early messages do nothing.
            WebFragment.this.handler.sendEmptyMessageDelayed(100, 5000L);
        }

        /**
         * Text from NotificationStrings under NML_NETWORK_TITLE and NML_NETWORK_BODY is preferred,
         * and built-in string resources are used when either entry is absent. Any exception while
         * building or showing the dialog is logged, so the load error never ends in a crash.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            try {
                if (WebFragment.this.loadingDialog.isShowing()) {
                    WebFragment.this.loadingDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e("WebFragment", "error " + e);
            }

            NotificationStrings netErr = NotificationStrings.getInstance(WebFragment.this.getActivity());
            NotificationMessage title = netErr.find("NML_NETWORK_TITLE");
            NotificationMessage body = netErr.find("NML_NETWORK_BODY");

            try {
                if (title != null && body != null) {
                    AlertDialogFactory.createConfirmDialog(WebFragment.this.getActivity(), title.getValue(), body.getValue(), null).show();
                } else {
                    AlertDialogFactory.createConfirmDialog(WebFragment.this.getActivity(), WebFragment.this.getString(R.string.notice), WebFragment.this.getString(R.string.internet_failed), null).show();
                }
            } catch (NullPointerException e) {
                Log.e("WebFragment", "error " + e);
            } catch (SecurityException e) {
                Log.e("WebFragment", "error " + e);
            } catch (Exception e) {
                Log.e("WebFragment", "error " + e);
            }

        }

        /**
         * The certificate message offers only a cancel button, which calls handler.cancel() and
         * stops the load of that page.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebFragment.this.getActivity());
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.create().show();
        }

        /**
         * Returning true means this method handled the URL and the view does not load it; false
         * lets the view load it. The checks run in order: the intent-scheme check, wrapping of
         * unknown schemes, social hosts, file:, .m3u8, then the intent: and applink: forms.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("WebFragment", "shouldOverride url = " + url);
            Uri uri = Uri.parse(url);
            // An intent: URL is parsed and restricted to what a browser may open. Only one
            // specific target scheme is launched from this block. If no app handles it, a store
            // page is opened for the intent's package. Other intent: URLs fall through to the
            // generic handling below.
            if(Objects.equals(uri.getScheme(), "intent")){
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // A page's link opens only what a browser may: no named component or selector.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    String scheme = intent.getScheme();

                    if(scheme!=null && !scheme.isEmpty() && scheme.equals("kakaolink") ){
                        if(intent.resolveActivity(WebFragment.this.requireActivity().getPackageManager())!=null){
                            WebFragment.this.startActivity(intent);
                            return true;
                        }else{
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage()));
                            WebFragment.this.startActivity(intent);
                            return true;
                        }
                    }
                } catch (URISyntaxException e) {
                    Log.e("WebFragment", "shouldOverrideUrlLoading: ", e);
                }
            }

            // Any other scheme is wrapped so that the intent: branch handles it. For example,
            // "tel:123" becomes "intent:tel:123#Intent;", and that branch then views the URI
            // "tel:123".
            if(!url.startsWith("intent:") && !url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("file:") && !url.startsWith("applink:")){
                url = "intent:"+url+"#Intent;";
            }
            Log.e("WebFragment", "url = " + url);

            // Host lookup uses java.net.URI. A malformed URL leaves host as "". Opaque URIs, such
            // as the wrapped intent: form, give a null host, which is why both cases are tested
            // below.
            String host = "";
            try {
                URI uri2 = new URI(url);
                host = uri2.getHost();
            } catch (URISyntaxException e) {
                Log.e("WebFragment", "shouldOverrideUrlLoading: ", e);
            }

            Log.e("WebFragment", "host: " + host);
            if(host!=null && !host.isEmpty()) {
                // Links to a fixed set of social-media hosts open in an external app instead of
                // inside this view.
                if (host.contains("facebook") || host.contains("twitter") || host.equals("x.com") || host.endsWith(".x.com") || host.contains("line.me")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
            }

            // file: URLs are loaded into the same view by hand and reported as handled.
            if (url.startsWith("file:")) {
                view.loadUrl(url);
                return true;
            }

            if (url.endsWith(".m3u8")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                try {
                    WebFragment.this.requireContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("shouldOverrid", "Activity Not Found.");
                }
                return true;
            }

            Intent intent;

            // The text between "intent:" and "#Intent;" is treated as the URI to view. For
            // example, "intent:tel:123#Intent;" views "tel:123". Without the marker, false is
            // returned and the view handles the URL itself.
            if (url.startsWith("intent:")) {
                Log.d("WebFragment", "url.startsWith(INTENT_PROTOCOL_START): ");
                int index = url.indexOf("#Intent;");
                if (index < 0) {
                    return false;
                }

                String packageName = url.substring("intent:".length(), index);
                Log.d("WebFragment", "shouldOverrideUrlLoading: " + packageName);
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
                    WebFragment.this.requireContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If nothing can view the URI, a target with that prefix opens one fixed store
                    // listing. Any other target opens a store listing whose id is the text after
                    // "#Intent;" up to ";end;", or up to the end of the URL when ";end;" is
                    // absent.
                    if (packageName.startsWith("line:")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=jp.naver.line.android"));
                        requireContext().startActivity(intent);
                    } else {
                        index += "#Intent;".length();
                        int lastIndex = url.indexOf(";end;");
                        if (lastIndex < 0) {
                            lastIndex = url.length();
                        }

                        String packageName2 = url.substring(index, lastIndex);
                        requireContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName2)));
                    }
                }

                return true;
            } else if (url.startsWith("applink:")) {
                Log.d("WebFragment", "url.startsWith(APPLINK_PROTOCOL_START): ");
                String packageName = url.split("//", 2)[1];
                Intent launchIntent = requireContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    requireContext().startActivity(launchIntent);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    requireContext().startActivity(intent);
                }

                return true;
            } else {
                // Plain http and https links end here and load in the view.
                return false;
            }
        }

    }









    /**
     * Created on first use and reused afterwards; the same holds for getPickerHelper.
     */
    public final LocationHelper ensureLocationHelper() {
        if (this.locationHelper == null) {
            this.locationHelper = new LocationHelper(this.getActivity());
        }

        return this.locationHelper;
    }


    public MediaIntentFactory getPickerHelper() {
        if (this.pickerHelper == null) {
            // Reads activityContext, so this must not run before onCreateView has set it.
            this.pickerHelper = new MediaIntentFactory(this.activityContext.getPackageManager());
        }

        return this.pickerHelper;
    }

    public final boolean urlStartsWith(String url) {
        // Returns false when no page is loaded. Otherwise the current URL and the prefix both go
        // through ServerHosts.resolve, so they are compared in the same resolved form. Because the
        // test is a prefix test, a URL that adds a query string to a checked page still matches.
        return this.webView.getUrl() == null ? false : ServerHosts.resolve(this.webView.getUrl()).startsWith(ServerHosts.resolve(url));
    }

    public boolean isDisasterBreakingPage() {
        return this.urlStartsWith("http://mepv2.safekorea.go.kr/disasterBreaking/showList.do");
    }

    public boolean isNewsPage() {
        return this.urlStartsWith("http://mepv2.safekorea.go.kr/disaster/showNewsList.do");
    }

    public boolean isFacilityPage() {
        // Returns true if the current URL starts with any one of the three listed facility pages.
        String[] url = new String[]{"http://mepv2.safekorea.go.kr/facility/showList.do", "http://mepv2.safekorea.go.kr/facility/showListForColdwaveRestarea.do", "http://mepv2.safekorea.go.kr/facility/showListForHeatwaveRestarea.do"};
        String[] array = url;
        int length = url.length;

        for(int i = 0; i < length; ++i) {
            String u = array[i];
            if (this.urlStartsWith(u)) {
                return true;
            }
        }

        return false;
    }

    public boolean isNoticePage() {
        return this.urlStartsWith("http://mepv2.safekorea.go.kr/notice/showList.do");
    }

    public boolean isReviewPage() {
        return this.urlStartsWith("http://mepv2.safekorea.go.kr/review/reviewList.do");
    }

    public boolean isWeatherPage() {
        return this.urlStartsWith("http://mepv2.safekorea.go.kr/weather/showWeatherList.do");
    }

    /**
     * 미디어 파일에 대한 Scan 작업.
     */
    public final boolean scanMediaFile(Uri uri) {
        // Only a file that exists and is not empty gets a scan request. The request goes through
        // LocalBroadcastManager, so only receivers registered with it inside this process see it.
        // A false result lets findPickedUri skip capture targets that were never written.
        boolean res = true;
        String path = uri.getPath();
        File file = new File(path);
        if (file.exists() && file.length() > 0L) {
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(uri);
            LocalBroadcastManager.getInstance(this.activityContext).sendBroadcast(intent);
        } else {
            res = false;
        }

        return res;
    }

    /**
     * 파일명과 확장자 추출
     */
    public final String getFileName(String url) {
        if (url == null||url.isEmpty()) {
            return "";
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * 파일 url로 도메인 추출
     */
    public final String extractHost(String url) {
        // Returns null when parsing throws or when the URL has no host part, such as a relative
        // path.
        try {
            Uri uri = Uri.parse(url);
            return uri.getHost();      // ex) "www.kma.go.kr"
        } catch (Exception e) {
            Log.e("WebFragment", "extractHostFromUrl: ", e);
            return null;
        }
    }

    /**
     * 부모 activity로부터 피커 결과 값을 얻어 오거나 스캔 작업 호출
     */
    public final Uri findPickedUri(Intent pickerData, int resultCode) {
        // -1 is Activity.RESULT_OK, so any other result code gives null. The data URI from the
        // result is preferred. When the result has none, the first capture target in uploadUris
        // whose file exists and is not empty is used. If there is no such target, the result is
        // null.
        if (resultCode != -1) {
            return null;
        } else {
            Uri uri = pickerData == null ? null : pickerData.getData();
            if (uri == null) {
                Iterator iterator = this.uploadUris.iterator();

                while(iterator.hasNext()) {
                    Uri entry = (Uri)iterator.next();
                    if (this.scanMediaFile(entry)) {
                        uri = entry;
                        break;
                    }
                }
            }

            return uri;
        }
    }


    /**
     * 파일명에서 확장자만 추출
     */
    public final String getExtension(String name) {
        // Everything from the last dot onward is returned, with ".jpg" when the name has no dot.
        // For example, "a/b.PNG" gives ".PNG", and mimeTypeOf lowercases it later.
        String ext = ".jpg";
        if (name.contains(".")) {
            ext = name.substring(name.lastIndexOf("."));
        }

        return ext;
    }

    /**
     * 파일 정보로부터 Uri 생성
     */
    public final Uri pathToUri(String filePath) {
        if (filePath == null) {
            return null;
        } else {
            File file = new File(filePath);
            return file.exists() ? Uri.fromFile(file) : null;
        }
    }

    /**
     * 화면에 대한 제스처 명령에 대한 처리 작업
     */
    public final void setupGestureDetector() {
        // Only single taps are examined. A plain image opens the full-screen viewer when
        // isTapEnlargeable allows it. Linked images report SRC_IMAGE_ANCHOR_TYPE rather than
        // IMAGE_TYPE, so they never open the viewer. handleTouch ignores the boolean results.
        this.gestureDetector = new GestureDetector(this.activityContext, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
                WebView.HitTestResult hitTestResult = WebFragment.this.webView.getHitTestResult();
                Log.d("WebFragment", "onSingleTapUp: ");
                int type = hitTestResult.getType();
                String extra = hitTestResult.getExtra();
                Log.d("WebFragment", "type: " + type);
                Log.d("WebFragment", "extra: " + extra);
                if (type != WebView.HitTestResult.SRC_ANCHOR_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    if (type == WebView.HitTestResult.IMAGE_TYPE && extra != null) {
                        if (WebFragment.this.isTapEnlargeable(extra)) {
                            WebFragment.this.showFullscreenImage(extra);
                        }

                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        });
    }
    public final boolean handleTouch(View v, MotionEvent event) {
        // The detector only observes touches. Returning false lets the page view handle every
        // touch as usual, including scrolls, zooms and link taps.
        this.gestureDetector.onTouchEvent(event);
        return false;
    }
    public final void showSavedToast(View btn){
        // Each of the three toast helpers turns the save button back on 5000 ms later, so one
        // viewer can start at most one save every five seconds.
        Toast.makeText(this.requireContext(), "이미지가 갤러리에 저장되었습니다.", Toast.LENGTH_SHORT).show();
        btn.postDelayed(() -> btn.setEnabled(true), 5000);
    }
    public final void showSaveFailedToast(View btn){
        Toast.makeText(this.requireContext(), "이미지 저장에 실패했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
        btn.postDelayed(() -> btn.setEnabled(true), 5000);
    }
    public final void showSaveErrorToast(View btn){
        Toast.makeText(this.requireContext(), "이미지 저장에 실패했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
        btn.postDelayed(() -> btn.setEnabled(true), 5000);
    }
    
    /**
     * Runs on the worker thread started by startSaveImageThread, because it opens a network
     * connection. Bytes come from a packaged asset or over HTTP. A MediaStore row is inserted, the
     * bytes are copied into it in 1 KB chunks, and the result toast is posted back to the UI
     * thread.
     */
    public final void saveImageToGallery(String imageUrl, View btn) {
        try {
            InputStream inputStream;

            if (imageUrl.startsWith("file:///android_asset/")) {
                String filePath = imageUrl.replace("file:///android_asset/", "");
                inputStream = requireContext().getAssets().open(filePath);
            } else {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                inputStream = connection.getInputStream();
            }

            String ext = getExtension(imageUrl);
            // The name is "IMG_", the current time in milliseconds, and the URL's extension, for
            // example IMG_<millis>.png, so repeated saves do not collide.
            String fileName = "IMG_" + System.currentTimeMillis() + ext;

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeTypeOf(ext));

            // From Android 10, a RELATIVE_PATH under Pictures lets MediaStore choose the file.
            // Older versions need an absolute DATA path in the public Pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 이상
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            } else {
                // Android 9 이하
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File imageFile = new File(directory, fileName);
                values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
            }

            ContentResolver resolver = requireContext().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Log.d("WebFragment", "saveImageToGallery: uri: " + uri);

            // A null insert result means no row was created; the failure toast is shown and the
            // button comes back after the delay.
            if (uri != null) {
                OutputStream outputStream = resolver.openOutputStream(uri);
                Log.d("WebFragment", "saveImageToGallery: outputStream: " + outputStream);
                if (outputStream != null) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.close();
                    inputStream.close();
                    requireActivity().runOnUiThread(() -> showSavedToast(btn));
                }
            }else{
                requireActivity().runOnUiThread(() ->  showSaveFailedToast(btn));
            }

        } catch (Exception e) {
            Log.e("WebFragment", "saveImageToGallery has error: ", e);
            requireActivity().runOnUiThread(() ->  showSaveErrorToast(btn));
        }
    }

    /**
     * The match ignores case, so ".PNG" maps to image/png. Any extension not listed maps to
     * image/jpeg.
     */
    public final String mimeTypeOf(String ext) {
        String type = "image/jpeg";

        switch (ext.toLowerCase()) {
            case ".webp":
                type = "image/webp";
                break;
            case ".png":
                type = "image/png";
                break;
            case ".gif":
                type = "image/gif";
                break;
        }

        return type;
    }
    
    public final boolean checkStoragePermission() {
        // When the permission is missing, it is requested with code 5001 and false is returned.
        // The save is then not started on this tap.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // 권한이 없으면 요청
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5001);
            return false;
        }

        return true;
    }
    
    public final void startSaveImageThread(View btn, String imageUrl) {
        // The button is disabled before the worker starts, so repeated taps cannot start saves in
        // parallel. The toast helpers turn it back on.
        btn.setEnabled(false);
        // 백그라운드 스레드로 저장 실행
        new Thread(() -> {
            saveImageToGallery(imageUrl, btn);
        }).start();
    }

    public final void onSaveButtonClicked(Button btn, String imageUrl, View view) {
        // The write permission is checked only below Android 10. From Android 10, saving through
        // MediaStore with RELATIVE_PATH does not need it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkStoragePermission()) {
                startSaveImageThread(btn, imageUrl);
            }
        }else{
            startSaveImageThread(btn, imageUrl);
        }
    }
    
    public final void showFullscreenImage(String url) {
        // Each call builds a new full-screen dialog. Glide loads the image asynchronously into a
        // zoomable PhotoView. Tapping the image toggles the top bar, and the save and close
        // buttons act on this one dialog and URL.
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_fullscreen_image);

        PhotoView photoView = dialog.findViewById(R.id.photoView);
        LinearLayout topBar = dialog.findViewById(R.id.topBar);
        Button btnClose = dialog.findViewById(R.id.closeButton);
        Button btnSave = dialog.findViewById(R.id.saveButton);
        
        // 이미지 로드 (Glide 사용)
        Glide.with(this).load(url).into(photoView);
            
        photoView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (topBar.getVisibility() == View.VISIBLE) {
                    topBar.setVisibility(View.GONE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                }
            }
        });
        
        btnSave.setOnClickListener(saveButtonView -> {
            onSaveButtonClicked(btnSave, url, saveButtonView);
        });
        
        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

    }

    public final boolean isTapEnlargeable(String url){
        // Decides which tapped images may open the viewer. File names that start with any listed
        // prefix or listed name are rejected, so icons, buttons, markers and backgrounds stay
        // inline. Otherwise the host must be one of the listed hosts, or the host of the resolved
        // WEB_HOST. For example, ".../img/ico_sun.png" is rejected by prefix, and "photo.jpg" on
        // an unlisted host is rejected by host.
        String domain = extractHost(url);
        String fileName = getFileName(url);

        ArrayList<String> filePrefix = new ArrayList();
        filePrefix.add("marker");
        filePrefix.add("ico_");
        filePrefix.add("bt_");
        filePrefix.add("sms_bt_");
        filePrefix.add("btn_");
        filePrefix.add("common_bt");
        filePrefix.add("bg_");
        filePrefix.add("ex_");
        filePrefix.add("water_movie_");
        filePrefix.add("weather_icon_");

        for (String prefix : filePrefix) {
            if (fileName.startsWith(prefix)) {
                return false;
            }
        }
        ArrayList<String> specialNames = new ArrayList();
        specialNames.add("sea_weather.jpg");
        specialNames.add("location.png");
        specialNames.add("text_news.gif");
        specialNames.add("mylocation.png");
        specialNames.add("no_thumbnail.png");
        specialNames.add("power1.png");
        specialNames.add("power2.png");
        specialNames.add("power3.png");
        specialNames.add("power4.png");
        specialNames.add("power5.png");
        specialNames.add("movie01.jpg");
        specialNames.add("movie02.jpg");
        specialNames.add("movie03.jpg");
        specialNames.add("movie04.jpg");
        specialNames.add("movie05.jpg");

        // These are prefix tests too, so "power1.png?v=2" is rejected just as "power1.png" is.
        for (String name : specialNames) {
            if (fileName.startsWith(name)) {
                return false;
            }
        }

        {
            if (domain != null && !domain.isEmpty()) {
                if(domain.equals("www.weather.go.kr")){
                    return true;
                }
                if(domain.equals("www.safekorea.go.kr")){
                     return true;
                }
                if(domain.equals("mepv2.safekorea.go.kr")){
                    return true;
                }
                if(domain.equals(extractHost(ServerHosts.resolve(ServerHosts.WEB_HOST)))){
                    return true; // the web host as the setting points it
                }
                return false;
            }
        }

        // 도메인을 알 수 없으면 확대 허용
        return true;
    }







    public void loadUrl(String url) {
        // Every load through this method is passed through ServerHosts.resolve first.
        this.webView.loadUrl(ServerHosts.resolve(url));
    }

    /**
     * Returns true when Back was handled here. Pending tracked work blocks Back entirely. Load
     * state 0, the loading page, leaves Back to the activity. On any page other than home, the
     * cache mode is changed and the view goes back one step. At home with no history, the history
     * is cleared and the activity returns to the loading state.
     */
    public boolean handleBackPressed() {
        CompositeDisposable reqs = this.tracker;
        if (reqs != null && reqs.size() > 0) {
            return true;
        } else if (((MainActivity)this.requireActivity()).loadState == 0) {
            return false;
        } else if (this.webView.getUrl() != null && !this.webView.getUrl().equals(this.homeUrl)) {
            this.webView.getSettings().setCacheMode(1);
            this.webView.goBack();
            return true;
        } else if (!this.webView.canGoBack()) {
            this.webView.clearHistory();
            ((MainActivity)this.getActivity()).loadState = 0;
            ((MainActivity)this.getActivity()).resetNavigation();
            return true;
        } else {
            return false;
        }
    }

    public void addSavedFile(Uri uri) {
        // A null URI is ignored. An existing file is recorded in savedPaths. The page is always
        // told about the path, with length 0 when the file does not exist, for example
        // callShow(webView, path, 0).
        if (uri == null) {
            return;
        }

        String path = uri.getPath();
        File file = new File(path);
        long length = 0L;
        if (file.exists()) {
            length = file.length();
            this.savedPaths.add(path);
        }

        WebViewScripts.callShow(this.webView, path, length);
    }

    public void loadUrlWithUserAgent(String url) {
        String userAgent = this.webView.getSettings().getUserAgentString();
        this.webView.loadUrl(ServerHosts.resolve(url));
    }

    public void enableGeolocation() {
        // Overrides the preference-based geolocation setting made in onActivityCreated.
        this.webView.getSettings().setGeolocationEnabled(true);
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public void setPendingUrl(String url) {
        this.pendingUrl = url;
    }

    /** Loads the url now, or once the page view exists. */
    public void loadUrlWithPendingUrl(String url) {
        // When the view does not exist yet, pendingUrl is used; onActivityCreated later loads it
        // through loadUrl, so the URL is resolved either way.
        if (this.webView != null) {
            loadUrl(url);
        } else {
            setPendingUrl(url);
        }
    }

    public void reload() {
        if (this.webView != null) {
            this.webView.reload();
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // Turns the home URL that setHomeUrl supplied into its final resolved form before it is
        // loaded or compared.
        this.homeUrl = ServerHosts.resolve(CommonUtils.buildUrl(this.getActivity(), this.homeUrl));
        this.webView.clearCache(true);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setVerticalScrollbarOverlay(true);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        boolean enableGeolocation = AppPrefs.isGeolocationEnabled(this.getActivity());
        webSettings.setGeolocationEnabled(enableGeolocation);
        // Pages always load from the network. handleBackPressed changes this cache mode only when
        // it goes back.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The same bridge class is registered here as "SafePeopleAndroid" and in onCreateView as
        // "runNative", so pages can reach it by either name.
        this.webView.addJavascriptInterface(new JavaScriptInterface(), "SafePeopleAndroid");
        WebViewClient webViewClient = new FragmentWebViewClient();
        this.webView.setWebViewClient(webViewClient);
        this.chromeClient = new DisasterWebChromeClient(this, this.progressBar, this.activityContext);
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(false);
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);
        // The detector must exist before the touch listener on the next line can call handleTouch.
        this.setupGestureDetector();
        this.webView.setOnTouchListener((v, event) -> this.handleTouch(v, event));
        // A URL queued before the view existed takes priority over homeUrl and is consumed here.
        if (this.pendingUrl != null) {
            loadUrl(this.pendingUrl);
            this.pendingUrl = null;
        } else {
            this.webView.loadUrl(this.homeUrl);
        }

        // These are created after the first load has started. Their users run from later callbacks
        // and bridge calls.
        this.tracker = new CompositeDisposable();
        this.mediaHelper = new MediaUriLoader(this.getActivity());
        this.downloadHelper = new UriCallbackSubscriber(this.getActivity(), this.pickListener);
        // For a download URL, the path stored in preferences under that URL as key is checked
        // first. If that file still exists, it is opened and nothing is downloaded. Otherwise the
        // file is saved under the app's external Downloads directory, named after the last URL
        // segment. It is opened when the download finishes, and the work is tracked until then.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String path = PreferenceHelper.getStringPref(WebFragment.this.activityContext, url);
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        DownloadRequest.openFile(WebFragment.this.activityContext, file);
                        return;
                    }
                }
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String saveToPath = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
                DownloadTask task = new DownloadTask(getActivity());
                DownloadRequest req = new DownloadRequest(getActivity(), url, saveToPath, fileName, new DownloadRequest.Callback() {
                    public void onDownloaded(Disposable pending, File file) {
                        WebFragment.this.tracker.remove(pending);
                        if (file != null &&file.exists()) {
                            DownloadRequest.openFile(WebFragment.this.activityContext, file);
                        }

                    }
                });
                task.execute(req);
                WebFragment.this.tracker.add(req.getDisposable());
            }
        });
        // The parent is called only after all view setup is done.
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Request codes: the two chooser codes come from DisasterWebChromeClient, 2000 from
     * openGallery and 3000 from openCamera. Other codes, such as 4000 from goAlterUrl, fall
     * through and do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Uri uri = null;
        switch(requestCode) {
            case DisasterWebChromeClient.REQUEST_FILE_LEGACY:
                // The legacy path delivers one URI. When the result has no data, the image path
                // and then the video path saved by the chrome client are tried, and a found file
                // gets a system scan broadcast. The callback is always answered, with null on
                // cancel or failure, and the upload state is then reset.
                if (this.chromeClient.getUploadMessage() == null) {
                    return;
                }

                if (resultCode == Activity.RESULT_OK) {
                    try {
                        if (data == null) {
                            String mediaPath = this.chromeClient.getImagePath();
                            uri = this.pathToUri(mediaPath);
                            if (uri == null) {
                                mediaPath = this.chromeClient.getVideoPath();
                                uri = this.pathToUri(mediaPath);
                            }

                            if (uri != null) {
                                Intent bc = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                                this.getActivity().sendBroadcast(bc);
                            }
                        } else {
                            uri = data.getData();
                        }
                    } catch (NullPointerException e) {
                        Toast.makeText(this.getActivity().getApplicationContext(), R.string.file_choose_fail, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(this.getActivity().getApplicationContext(), R.string.file_choose_fail, Toast.LENGTH_LONG).show();
                    }
                }

                this.chromeClient.getUploadMessage().onReceiveValue(uri);
                this.chromeClient.uploadReset();
                this.uploadUris.clear();
                break;
            case DisasterWebChromeClient.REQUEST_FILE:
                // The newer file chooser takes an array, or null when nothing was picked. It is
                // answered either way, then the upload state and capture targets are reset.
                if (this.chromeClient.getFilePathCallback() == null) {
                    return;
                }

                uri = this.findPickedUri(data, resultCode);
                if (uri == null) {
                    this.chromeClient.getFilePathCallback().onReceiveValue(null);
                } else {
                    this.chromeClient.getFilePathCallback().onReceiveValue(new Uri[]{uri});
                }

                this.chromeClient.uploadReset();
                this.uploadUris.clear();
                break;
            case 2000:
                // A gallery result, or null on cancel, goes through mediaHelper into
                // downloadHelper, which ends in pickListener and addSavedFile.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                }

                this.mediaHelper.setUri(uri);
                this.mediaHelper.load(this.downloadHelper);
                break;
            case 3000:
                // The camera chooser result is resolved by findPickedUri, which can fall back to
                // the written capture file. It then follows the same loader path as a gallery
                // result.
                uri = this.findPickedUri(data, resultCode);
                this.mediaHelper.setUri(uri);
                this.mediaHelper.load(this.downloadHelper);
        }

    }

    /**
     * Builds the view and fills the fields that onActivityCreated and getPickerHelper rely on. The
     * loading dialog cannot be cancelled by the user, so only the page callbacks and the delayed
     * handler message dismiss it.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web, container, false);
        this.activityContext = this.getActivity();
        this.progressBar = v.findViewById(androidx.appcompat.R.id.progress_horizontal);
        this.loadingDialog = new Dialog(this.requireActivity(), R.style.ProgressDialog);
        this.loadingDialog.setContentView(R.layout.progressbar);
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });
        this.webView = v.findViewById(R.id.webView);
        this.webView.getSettings().setTextZoom(100);
        // JavaScriptInterface is exposed as "runNative", and ExternalBrowserBridge as "Android".
        this.webView.addJavascriptInterface(new JavaScriptInterface(), "runNative");
        webView.addJavascriptInterface(new ExternalBrowserBridge(), "Android");
        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setSupportMultipleWindows(true);
        // An https page may not load http content.
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Remote inspection of the page view is turned on only when the app package is marked
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((v.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        return v;
    }

    /**
     * Pauses every page audio element and rewinds it to the start, so sound stops when the screen
     * is left.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            // JS에서 <audio> 태그의 재생을 멈춤
            webView.evaluateJavascript(
                    "document.querySelectorAll('audio').forEach(audio => { audio.pause(); audio.currentTime = 0; })", null);
        }
    }


    /**
     * Methods callable from page scripts. The page calls them on a background bridge thread, so
     * most of them post their work through bridge. Value getters answer synchronously. getAlertYn,
     * goAlterUrl, uploadClear, callGps and getMarketVersion act directly.
     */
    public class JavaScriptInterface {
        /**
         * Receives the store version found by getMarketVersion and passes it to the page on the
         * bridge.
         */
        public final VersionChecker.VersionListener pageMessageListener = new VersionChecker.VersionListener() {
            public void onVersionFound(final String marketVersion) {
                WebFragment.this.bridge.post(new Runnable() {
                    public void run() {
                        WebViewScripts.callMarketVersionResult(WebFragment.this.webView, marketVersion);
                    }
                });
            }
        };
        /**
         * Each location fix is passed to the page as latitude and longitude through
         * WebViewScripts.callGps.
         */
        public final LocationFetcher.LocationCallback locationListener = new LocationFetcher.LocationCallback() {
            public void onLocationChanged(final Location location) {
                WebFragment.this.bridge.post(new Runnable() {
                    public void run() {
                        WebViewScripts.callGps(WebFragment.this.webView, location.getLatitude(), location.getLongitude());
                    }
                });
            }
        };

        @JavascriptInterface
        public void callGps() {
            (new LocationFetcher(WebFragment.this.getActivity(), this.locationListener, WebFragment.this.getActivity().getMainLooper())).start();
        }

        @JavascriptInterface
        public int getTextSize() {
            return AppPrefs.getTextSizeIndex(WebFragment.this.activityContext);
        }

        @JavascriptInterface
        public String getVersion() {
            return CommonUtils.getAppVersion(WebFragment.this.getActivity());
        }

        @JavascriptInterface
        public void openCamera() {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    Intent intent = WebFragment.this.getPickerHelper().createImageCaptureIntent(WebFragment.this.uploadUris);
                    Intent[] takeVideoIntent = WebFragment.this.getPickerHelper().createCaptureIntents(WebFragment.this.uploadUris, "android.media.action.VIDEO_CAPTURE", "mp4");
                    Intent chooser = Intent.createChooser(intent, "Upload Chooser");
                    chooser.putExtra("android.intent.extra.INITIAL_INTENTS", takeVideoIntent);
                    WebFragment.this.startActivityForResult(chooser, 3000);
                }
            });
        }

        @JavascriptInterface
        public void openGPSSetting() {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    WebFragment.this.startActivity(WebFragment.this.ensureLocationHelper().createLocationSettingsIntent());
                }
            });
        }

        @JavascriptInterface
        public boolean isLocationProviderEnabled() {
            return WebFragment.this.ensureLocationHelper().isGpsEnabled();
        }

        @JavascriptInterface
        public void ajax(final String url, final String params) {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    RequestData task = new RequestData(WebFragment.this.getActivity(), new RequestData.Callback() {
                        public void accept(Disposable pendingItem) {
                            WebFragment.this.tracker.remove(pendingItem);
                        }
                    });
                    task.setParams(params);
                    task.setUrl(url);
                    task.setFiles(WebFragment.this.savedPaths);
                    task.setWebView(WebFragment.this.webView);
                    (new UploadTask(WebFragment.this.getActivity())).execute(task);
                    WebFragment.this.tracker.add(task.getDisposable());
                }
            });
        }

        @JavascriptInterface
        public void downloadImage(final String url) {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    MediaOpener mediaOpener = new MediaOpener(WebFragment.this.getActivity(), new MediaOpener.DismissListener() {
                        public void onDismiss(Disposable item) {
                            WebFragment.this.tracker.remove(item);
                        }
                    });
                    mediaOpener.setSourceUrl(url);
                    mediaOpener.setWebView(WebFragment.this.webView);
                    (new FileDownloader(WebFragment.this.getActivity())).load(mediaOpener);
                    WebFragment.this.tracker.add(mediaOpener.getDisposable());
                }
            });
        }

        @JavascriptInterface
        public void openGallery() {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    Intent intent = WebFragment.this.getPickerHelper().createPickImageIntent();
                    WebFragment.this.startActivityForResult(intent, 2000);
                }
            });
        }

        @JavascriptInterface
        public void removeFile(final String path) {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    int index = -1;

                    for(int i = 0; i < WebFragment.this.savedPaths.size(); ++i) {
                        String url = (String)WebFragment.this.savedPaths.get(i);
                        if (url.equals(path)) {
                            index = i;
                        }
                    }

                    if (index > -1) {
                        WebFragment.this.savedPaths.remove(index);
                    }

                }
            });
        }

        @JavascriptInterface
        public void uploadClear() {
            WebFragment.this.savedPaths.clear();
            WebFragment.this.uploadUris.clear();
            WebFragment.this.chromeClient.uploadReset();
        }

        @JavascriptInterface
        public void goSafeGuide(final String url) {
            // Posted to the view's own queue. The URL is loaded as given, without
            // ServerHosts.resolve.
            WebFragment.this.webView.post(new Runnable() {
                public void run() {
                    WebFragment.this.webView.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void goAlterUrl(String url) {
            Log.e("WebFragment", "URL = " + url);
            Uri webpage = Uri.parse(url);
            Intent i = new Intent("android.intent.action.VIEW", webpage);
            WebFragment.this.startActivityForResult(i, 4000);
        }

        @JavascriptInterface
        public void exit() {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    WebFragment.this.getActivity().finish();
                }
            });
        }

        @JavascriptInterface
        public void setMessage(final String message) {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    WebFragment.this.webView.clearHistory();
                }
            });
        }

        @JavascriptInterface
        public void SavePageToImage() {
            WebFragment.this.bridge.post(new Runnable() {
                public void run() {
                    Picture picture = WebFragment.this.webView.capturePicture();
                    WebFragment.this.webView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(WebFragment.this.webView.getWidth(), WebFragment.this.webView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    picture.draw(canvas);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
                    Date date = new Date();
                    String strDate = sdf.format(date);
                    File makeFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!makeFolder.exists()) {
                        makeFolder.mkdir();
                    }

                    File folder = new File(makeFolder, "sc" + strDate + ".jpg");

                    try {
                        FileOutputStream fos = new FileOutputStream(folder);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        // The saved screen opens only once the image is written.
                        Intent intent = new Intent(WebFragment.this.activityContext, SaveFacilityActivity.class);
                        startActivity(intent);
                    } catch (FileNotFoundException e) {
                        Log.e("WebFragment", String.valueOf(e));
                    } catch (IOException e) {
                        Log.e("WebFragment", String.valueOf(e));
                    }

                    WebFragment.this.webView.setDrawingCacheEnabled(false);
                }
            });
        }

        @JavascriptInterface
        public void getAlertYn(String url) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = new Date();
            if(!"".equals(AppPrefs.getHideDate(WebFragment.this.activityContext))&&("".equals(AppPrefs.getHideDate(WebFragment.this.activityContext))||sdf.format(d).equals(AppPrefs.getHideDate(WebFragment.this.activityContext)))){
                return;
            }
            Intent intent = new Intent(WebFragment.this.getContext(), MediaActivity.class);
            intent.putExtra("Url", url);
            WebFragment.this.startActivity(intent);
        }

        @JavascriptInterface
        public void getMarketVersion() {
            String packageName = WebFragment.this.getActivity().getPackageName();
            VersionChecker versionChecker = new VersionChecker(packageName, this.pageMessageListener);
            versionChecker.start();
        }
    }

    /**
     * Exposed to pages as "Android"; opens the given URL in whatever app handles a VIEW of it.
     */
    public class ExternalBrowserBridge {
        @JavascriptInterface
        public void openExternalBrowser(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Used from outside the fragment; needs the view to exist, since there is no null check.
     */
    public boolean canGoBack(){
        return this.webView.canGoBack();
    }
}
