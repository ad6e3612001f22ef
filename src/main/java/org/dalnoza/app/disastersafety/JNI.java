/*
 * Bridges Java to a native library that supplies two boolean checks and reads the stored activity
 * back from native code.
 */
package org.dalnoza.app.disastersafety;

import android.app.Activity;

import androidx.annotation.Keep;

public class JNI {
    static {
        // Runs once when the class loads, so the native methods are bound before any instance
        // calls them.
        System.loadLibrary("ndk-build");
    }
    public native boolean checkDebugTool();
    public native boolean checkForRooting();
    public Activity activity;
    public JNI(Activity activity) {
        this.activity = activity;
    }

    // Kept for lookup from native code
    @Keep
    public IntroActivity getActivity() {
        // Throws ClassCastException if the constructor was given any other Activity type.
        return (IntroActivity)this.activity;
    }
}
