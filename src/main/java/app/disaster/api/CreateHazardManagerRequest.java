/*
 * Builds the request that registers a hazard manager, sending platform "1", the device's unique id
 * and the phone number read from AppPrefs at construction time.
 */
package app.disaster.api;

import android.content.Context;
import app.network.request.ApiRequest;
import app.util.CommonUtils;
import prefs.AppPrefs;

public class CreateHazardManagerRequest extends ApiRequest {
    public CreateHazardManagerRequest(Context context) {
        super("https://api.alerts.example/API/createHazardManager2.do", 1);
        addParam("platformId", "1");
        addParam("uniqueId", CommonUtils.getDeviceId(context));
        addParam("phoneNumber", AppPrefs.getPhoneNumber(context));
    }
}
