/*
 * Builds the request that removes this device's hazard manager registration, sending only platform
 * "1" and the device's unique id.
 */
package app.disaster.api;

import android.content.Context;
import app.network.request.ApiRequest;
import app.util.CommonUtils;

public class RemoveHazardManagerRequest extends ApiRequest {
    public RemoveHazardManagerRequest(Context context) {
        super("http://api.alerts.example/API/removeHazardManager2.do", 1);
        addParam("platformId", "1");
        addParam("uniqueId", CommonUtils.getDeviceId(context));
    }
}
