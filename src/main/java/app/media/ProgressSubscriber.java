package app.media;

import android.content.Context;

import m4.m_2;

/**
 * Passes a Boolean result to the listener, together with the disposable received through c.
 */
public class ProgressSubscriber implements m_2{
    private Context context;
    private String tag = getClass().getName();
    private int progress;
    private ResultListener listener;
    private p4.c_2 disposable = null;

    public interface ResultListener{
        public void onResult(p4.c_2 d, boolean result);
    }

    public ProgressSubscriber(Context context, ResultListener listener){
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void c(p4.c_2 d) {
        // The disposable stays null until c runs, so listeners called earlier receive null.
        this.disposable = d;
    }

    public p4.c_2 getDisposable(){
        return disposable;
    }

    @Override
    public void b() {/* Do nothing */}

    @Override
    public void d(Object t) {
        // Null and non-Boolean values are ignored. This keeps the unboxing cast from seeing null.
        if(listener != null && t instanceof Boolean)
            listener.onResult(disposable,(boolean)t);
    }

    /**
     * progress is never assigned in this class, so this always returns 0.
     */
    public int getProgress() {
        return progress;
    }

    @Override
    public void onError(Throwable throwable) {/* Do nothing */}
}
