package app.disaster.api;

import android.content.Context;
import app.network.request.ApiRequest;
import app.util.CommonUtils;

public class RequestSmsAuthRequest extends ApiRequest {
    public String phoneNumber;
    public String career;

    public RequestSmsAuthRequest(Context context) {
        super("https://api.alerts.example/API/requestSmsAuth2.do", 1);
        addParam("platformId", "1");
        addParam("uniqueId", CommonUtils.getDeviceId(context));
    }

    public String getCareer() {
        return career;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setCareer(String career) {
        this.career = career;
        addParam("career", career);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        addParam("phoneNumber", phoneNumber);
    }
}
