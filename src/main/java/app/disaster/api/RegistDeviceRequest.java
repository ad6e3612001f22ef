/*
 * Builds the request that registers the device, sending platform "1", unique id, push id, device
 * model and app version on construction and logging only the non-identifying values. The four
 * boolean settings are each kept in a public field and sent as "Y" or "N" through their setter.
 * This class adds no parameter for a flag whose setter is never called, even though that field
 * reads false.
 */
package app.disaster.api;

import android.content.Context;
import android.util.Log;
import app.network.request.ApiRequest;
import app.util.CommonUtils;
import prefs.AppPrefs;

public class RegistDeviceRequest extends ApiRequest {
    /** 날씨,사고 Push 여부 */
    public boolean weatherAccidentPush;
    /** 긴급재난 Push 여부 */
    public boolean disasterBreakingNewsPush;
    /** 위치정보 이용 여부 */
    public boolean receiveLocation;
    /** 일반, 맞춤 변경 */
    public boolean change;

    public RegistDeviceRequest(Context context) {
        super("http://api.alerts.example/API/createMobile3.do", 1);
        addParam("platformId", "1");
        addParam("uniqueId", CommonUtils.getDeviceId(context));
        addParam("pushId", AppPrefs.getPushId(context));
        addParam("deviceModel", CommonUtils.getDeviceModel());
        addParam("appVersion", CommonUtils.getAppVersion(context));

        Log.i("devlog", "##### RegistDeviceRequest(Context context) ... ");
        // The unique id and push id are logged as a fixed placeholder so their values never appear
        // in the log.
        Log.i("devlog", "##### PARAM_UNIQUE_ID=(hidden)");
        Log.i("devlog", "##### platformId=1");
        Log.i("devlog", "##### PARAM_PUSH_ID=(hidden)");
        Log.i("devlog", "##### PARAM_DEVICE_MODEL="	+ CommonUtils.getDeviceModel());
        Log.i("devlog", "##### PARAM_APP_VERSION="	+ CommonUtils.getAppVersion(context));
    }

    public boolean getChange() {
        return change;
    }

    public boolean getDisasterBreakingNewsPush() {
        return disasterBreakingNewsPush;
    }

    public boolean getReceiveLocation() {
        return receiveLocation;
    }

    public boolean getWeatherAccidentPush() {
        return weatherAccidentPush;
    }

    public void setChange(boolean change) {
        this.change = change;
        addParam("change", (change ? "Y" : "N"));
    }

    public void setDisasterBreakingNewsPush(boolean disasterBreakingNewsPush) {
        this.disasterBreakingNewsPush = disasterBreakingNewsPush;
        // The parameter name differs from the field here, disasterBreakingNewsPushYN, and likewise
        // weatherAccidentPushYN below, while change and receiveLocation are sent under their field
        // names.
        addParam("disasterBreakingNewsPushYN", (disasterBreakingNewsPush ? "Y" : "N"));
    }

    public void setReceiveLocation(boolean receiveLocation) {
        this.receiveLocation = receiveLocation;
        addParam("receiveLocation", (receiveLocation ? "Y" : "N"));
    }

    public void setWeatherAccidentPush(boolean weatherAccidentPush) {
        this.weatherAccidentPush = weatherAccidentPush;
        addParam("weatherAccidentPushYN", (weatherAccidentPush ? "Y" : "N"));
    }
}
