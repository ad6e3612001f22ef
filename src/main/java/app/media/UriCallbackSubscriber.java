/*
 * Observer that passes each Uri it receives, such as the resolved Uri from MediaUriLoader, to a
 * UriListener, ignoring subscription, completion and errors.
 */
package app.media;

import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.net.Uri;

import io.reactivex.Observer;

public class UriCallbackSubscriber implements Observer {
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
    public void onSubscribe(Disposable d) {/* Do nothing */}

    @Override
    public void onComplete() {/* Do nothing */}

    @Override
    public void onNext(Object obj) {
        // Values that are not Uris are dropped, as is every value when the listener is null.
        if(listener != null && obj instanceof Uri)
            listener.onUriReady((Uri)obj);
    }

    @Override
    public void onError(Throwable throwable) { /* Do nothing */ }
}
