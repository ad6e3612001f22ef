/*
 * Builds the request listing this device's interest locations, identified by platform "1" and
 * device id; setInterestType stores the type and adds it as a decimal string parameter.
 */
package app.disaster.api;

import android.content.Context;
import app.network.request.ApiRequest;
import app.util.CommonUtils;

public class GetInterestLocationListRequest extends ApiRequest {
    /** 관심지역 Type */
    public int interestType;

    public GetInterestLocationListRequest(Context context) {
        super("http://api.alerts.example/API/getInterestLocationList2.do", 1);
        addParam("platformId", "1");
        addParam("uniqueId", CommonUtils.getDeviceId(context));
    }

    public void setInterestType(int interestType) {
        this.interestType = interestType;
        addParam("interestType", String.valueOf(interestType));
    }
}
