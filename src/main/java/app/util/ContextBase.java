package app.util;

import android.content.Context;

/**
 * Context 객체를 보유하고 있는 유틸성 클래스의 기반이 되는 추상 클래스
 */
public abstract class ContextBase {

    public Context context = null;

    public ContextBase (Context context) {
        this.context = context;
    }

    public Context getAppContext () {
        return context.getApplicationContext();
    }

    public Context getContext () {
        return context;
    }


}
