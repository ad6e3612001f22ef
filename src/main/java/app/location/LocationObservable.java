package app.location;

import android.content.Context;
import android.util.Log;

import m4.i;
import m4.j_2;
import m4.k_2;
import m4.m_2;

public class LocationObservable extends i {

    public Context context;
    public int type;
    public m_2 observer;
    public String className = this.getClass().getName();

    public String sido = "";
    public String gugun = "";

    public LocationObservable(Context context) {
        setContext(context);

    }


    /**
     * A null observer is ignored. The query type is copied only from a LocationObserver; other
     * observers keep the previous type. Sido and gugun must be set before this call.
     */
    public void execute(m_2 _observer) {
        if (_observer == null) {
            return;
        }

        this.observer = _observer;

        if (this.observer instanceof  LocationObserver) {
            this.type = ((LocationObserver)(this.observer)).getType();
        }
        i.f(createSource()).l(e5.a_2.b()).i(o4.a_2.a()).a(_observer);
    }

    /**
     * Emits one result, then completes. If the query throws, the error is only logged and
     * completion is still signalled.
     */
    public k_2 createSource()  {
        return new k_2() {
            @Override
            public void subscribe(j_2 emitter) {
                try {
                    Object obj = queryLocations();
                    emitter.d(obj);
                }catch (Exception e) {
                    Log.e(className, e.getMessage() );
                }
                emitter.b();
            }

        };
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Type 1 returns sido names without the 0000000000 row, 2 returns rows by sido, and 3 returns
     * rows by sido and gugun. Any other type yields null.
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
    public void k(m_2 observer) {

    }

    public void setSido(String sido) {
        this.sido = sido;
    }

    public void setGugun(String gugun) {
        this.gugun = gugun;
    }
}
