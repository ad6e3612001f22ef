package app.media;

import android.app.Activity;
import android.net.Uri;

import m4.m_2;

/**
 * Passes a Uri result to the listener. Completion and errors are ignored.
 */
public class UriCallbackSubscriber implements m_2 {
    private Activity activity;
    private String tag = getClass().getName();
    private UriListener listener;

    public interface UriListener{
        void onUriReady(Uri uri);
    }

    public UriCallbackSubscriber(Activity activity, UriListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void c(p4.c_2 d) {/* Do nothing */}

    @Override
    public void b() {/* Do nothing */}

    @Override
    public void d(Object obj) {
        // Null and non-Uri values are dropped, so onUriReady never receives null.
        if(listener != null && obj instanceof Uri)
            listener.onUriReady((Uri)obj);
    }

    @Override
    public void onError(Throwable throwable) { /* Do nothing */ }
}
