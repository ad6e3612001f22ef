/*
 * Forwards each result it receives to an Android Handler as a Message, with the type as what and
 * the result as obj; errors and completion are ignored.
 */
package app.location;

import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import io.reactivex.Observer;

public class LocationObserver implements Observer {
    public String className = this.getClass().getName();
    public Context context;
    public int type;
    public Handler handler;

    public LocationObserver(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }


    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object result) {

        if (this.handler == null) {
            return;
        }

        Message msg = new Message();
        msg.what = this.type;
        msg.obj = result;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {
    }

    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }
}
