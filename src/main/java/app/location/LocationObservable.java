/*
 * Runs one LocationDatabase query off the main thread and delivers its result to an observer on
 * the main thread. The query is chosen by a type number, copied from a LocationObserver when
 * execute is called. sido and gugun must be set beforehand for the types that use them.
 */
package app.location;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

public class LocationObservable extends Observable {

    public Context context;
    public int type;
    public Observer observer;
    public String className = this.getClass().getName();

    public String sido = "";
    public String gugun = "";

    public LocationObservable(Context context) {
        setContext(context);

    }


    /**
     * A null observer does nothing, and an observer that is not a LocationObserver keeps the
     * previous type. The pipeline is built with Observable.create, not through this object's
     * subscribeActual.
     */
    public void execute(Observer _observer) {
        if (_observer == null) {
            return;
        }

        this.observer = _observer;

        if (this.observer instanceof  LocationObserver) {
            this.type = ((LocationObserver)(this.observer)).getType();
        }
        Observable.create(createSource()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(_observer);
    }

    public ObservableOnSubscribe createSource()  {
        return new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                // A thrown exception is only logged, and onComplete is still sent.
                try {
                    emitter.onNext(queryLocations());
                }catch (Exception e) {
                    Log.e(className, e.getMessage() );
                }
                emitter.onComplete();
            }

        };
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Type 1 returns SIDO names without the "0000000000" row, type 2 returns rows for sido, and
     * type 3 returns rows for sido and gugun; any other type returns null.
     */
    public final Object queryLocations() {

        LocationDatabase database = LocationDatabase.getInstance(LocationObservable.this.context);

        switch (this.type) {
            case 1:
                return database.getSidoNames(true);
            case 2:
                return database.getLocationsBySido(this.sido);

            case 3:
                return database.getLocationsBySidoGugun(this.sido, this.gugun);

            default:
                return null;
        }
    }

    @Override
    protected void subscribeActual(Observer observer) {

    }

    public void setSido(String sido) {
        this.sido = sido;
    }

    public void setGugun(String gugun) {
        this.gugun = gugun;
    }
}
