/*
 * Observes an upload: it keeps the subscription's Disposable, passes each String result to a
 * WebView through WebViewScripts.callAjaxResult, and runs release on completion or error.
 * UploadTask.execute reads its url, params and files, and the constructor leaves all three null,
 * so the setters must fill them before the task starts.
 */
package app.media;

import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;

import io.reactivex.Observer;

import app.util.WebViewScripts;

public class RequestData implements Observer {

    public String tag = this.getClass().getName();
    public Activity activity;
    public Disposable disposable = null;
    public WebView webView;

    public String url;
    public String params;
    public ArrayList files;
    public Callback callback;

    public RequestData(Activity activity, Callback callback) {
        this.init(activity, null, null, null, callback);
    }

    /**
     * The callback receives the Disposable before it is disposed, and gets null if onSubscribe
     * never ran. clear empties the very list given to setFiles or init, since only the reference
     * is stored.
     */
    public void release() {
        if(this.callback != null) {
            this.callback.accept(this.disposable);
        }
        if(this.disposable != null) {
            disposable.dispose();
        }
        if(this.files != null) {
            this.files.clear();
        }
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void onNext(Object object) {
        // Values that are not Strings are ignored.
        if(object instanceof String) {
            this.loadHtml((String) object);
        }
    }

    @Override
    public void onError(Throwable e) {
        this.release();
    }

    @Override
    public void onComplete() {
        this.release();
    }

    public void loadHtml(String html) {
        // An empty or null response, or a missing WebView, leaves the page untouched.
        if(TextUtils.isEmpty(html)) {
            return;
        }
        if(this.webView == null) {
            return;
        }

        WebViewScripts.callAjaxResult(webView, html);
    }

    /**
     * Being final, it cannot be overridden while the constructor calls it.
     */
    public final void init(Activity activity, String url, String params, ArrayList files, Callback callback) {
        this.activity = activity;
        this.url = url;
        this.params = params;
        this.files = files;
        this.callback = callback;
    }

    public Disposable getDisposable() {
        return this.disposable;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setFiles(ArrayList files) {
        this.files = files;
    }

    public String getUrl() {
        return this.url;
    }

    public String getParams() {
        return this.params;
    }

    public ArrayList getFiles() {
        return this.files;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public interface Callback {
        void accept(Disposable disposable);
    }

}
