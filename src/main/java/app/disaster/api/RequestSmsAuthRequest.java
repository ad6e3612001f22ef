/*
 * Builds the HTTPS request asking for an SMS authentication number for a phone number and carrier,
 * along with platform "1" and the device id; the setters keep values in public fields and add them
 * as parameters.
 */
package app.disaster.api;

import android.content.Context;
import app.network.request.ApiRequest;
import app.util.CommonUtils;

public class RequestSmsAuthRequest extends ApiRequest {
    public String phoneNumber;
    public String carrier;

    public RequestSmsAuthRequest(Context context) {
        super("https://api.alerts.example/API/requestSmsAuth2.do", 1);
        addParam("platformId", "1");
        addParam("uniqueId", CommonUtils.getDeviceId(context));
    }

    public String getCarrier() {
        return carrier;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
        // The carrier is sent under the parameter name "career", so renaming that key changes what
        // the server receives.
        addParam("career", carrier);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        addParam("phoneNumber", phoneNumber);
    }
}
