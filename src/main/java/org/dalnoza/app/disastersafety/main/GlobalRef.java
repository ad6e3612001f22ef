package org.dalnoza.app.disastersafety.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

/**
 * The application: a static context, the audio manager, the network flag
 * (seeded from ConnectivityManager, then kept by AppNetwork), the init flag, and the simple name
 * of the activity that was last in front. Firebase is initialised here from the app's resources.
 */
public class GlobalRef extends Application implements Application.ActivityLifecycleCallbacks {

    private static Context appContext;
    private static String previousActivity = "";

    private boolean networkConnected;
    private boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        networkConnected = active != null && active.isConnected();
        registerActivityLifecycleCallbacks(this);
        FirebaseApp.initializeApp(this);
        initialized = true;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The simple name of the last activity in front other than the alert popup; "" before any. */
    public static String getPreviousActivity() {
        return previousActivity;
    }

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    public void setNetworkConnected(boolean connected) {
        networkConnected = connected;
    }

    public boolean isSignedIn() {
        return networkConnected;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!activity.getClass().getSimpleName().equals("PushPopActivity")) {
            previousActivity = activity.getClass().getSimpleName();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (previousActivity.equals(activity.getClass().getSimpleName())) {
            previousActivity = "";
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
