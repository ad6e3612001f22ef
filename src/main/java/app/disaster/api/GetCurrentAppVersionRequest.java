/*
 * Builds the request for the current app version, with appType fixed to Android and no device
 * identity or platform parameter.
 */
package app.disaster.api;

import android.content.Context;
import app.network.request.ApiRequest;

public class GetCurrentAppVersionRequest extends ApiRequest {
    public GetCurrentAppVersionRequest(Context context) {
        super("http://api.alerts.example/API/getCurrentAppVersion.do", 0);
        addParam("appType", "Android");
    }
}
