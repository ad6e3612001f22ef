package app.push.network;

import android.content.Context;

import app.util.CommonUtils;

/**
 * Whether the device has a network connection.
 */
public class NetworkChecker {

    public NetworkChecker(Context context) {
    }

    public boolean isConnected(Context context) {
        return CommonUtils.isNetworkConnected(context);
    }
}
