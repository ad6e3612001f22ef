/*
 * Builds the HTTPS request that sends an SMS authentication number back for confirmation,
 * identified by platform "1" and the device's unique id; each setter keeps its value in a public
 * field and also adds it as a request parameter.
 */
package app.disaster.api;

import android.content.Context;
import app.network.request.ApiRequest;
import app.util.CommonUtils;

public class ConfirmSmsRequest extends ApiRequest {
    /** 응답 SEQ */
    public String responseSeq;
    /** 인증번호 */
    public String authNumber;

    public ConfirmSmsRequest(Context context) {
        super("https://api.alerts.example/API/confirmSms2.do", 1);
        addParam("platformId", "1");
        addParam("uniqueId", CommonUtils.getDeviceId(context));
    }

    public void setAuthNumber(String authNumber) {
        this.authNumber = authNumber;
        addParam("authNumber", authNumber);
    }

    public void setResponseSeq(String responseSeq) {
        this.responseSeq = responseSeq;
        addParam("responseSeq", responseSeq);
    }
}
