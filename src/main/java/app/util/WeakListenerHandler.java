/*
 * A Handler that holds its listener only through a weak reference, so it does not keep the
 * listener alive. Messages go straight to the base handling.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakListenerHandler extends Handler {
    public final WeakReference<Listener> listenerRef;

    public WeakListenerHandler(final Listener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    public interface Listener {}
}
