/*
 * Observer that forwards each Boolean it receives, together with its Disposable, to a
 * ResultListener; completion and errors are ignored. DatabaseCopier.load reads its progress value
 * when given this observer.
 */
package app.media;

import io.reactivex.disposables.Disposable;

import android.content.Context;

import io.reactivex.Observer;

public class ProgressSubscriber implements Observer{
    private Context context;
    private String tag = getClass().getName();
    private int progress;
    private ResultListener listener;
    private Disposable disposable = null;

    public interface ResultListener{
        public void onResult(Disposable d, boolean result);
    }

    public ProgressSubscriber(Context context, ResultListener listener){
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onSubscribe(Disposable d) {
        this.disposable = d;
    }

    public Disposable getDisposable(){
        return disposable;
    }

    @Override
    public void onComplete() {/* Do nothing */}

    @Override
    public void onNext(Object t) {
        // Non-Boolean values are dropped, as is every value when no listener was given.
        if(listener != null && t instanceof Boolean)
            listener.onResult(disposable,(boolean)t);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void onError(Throwable throwable) {/* Do nothing */}
}
