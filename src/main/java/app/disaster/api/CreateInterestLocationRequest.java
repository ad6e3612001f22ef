/*
 * Builds the request that adds an interest location for this device. The constructor sets platform
 * and device id, and the setters add locationId and interestType while keeping copies in public
 * fields that getLocationId reads back.
 */
package app.disaster.api;

import android.content.Context;
import app.network.request.ApiRequest;
import app.util.CommonUtils;

public class CreateInterestLocationRequest extends ApiRequest {
    /** 관심지역 ID */
    public String locationId;
    /** 관심지역 Type */
    public int interestType;

    public CreateInterestLocationRequest(Context context) {
        super("http://api.alerts.example/API/createInterestLocation2.do", 1);
        addParam("platformId", "1");
        addParam("uniqueId", CommonUtils.getDeviceId(context));
    }

    public String getLocationId() {
        return locationId;
    }

    public void setInterestType(int interestType) {
        this.interestType = interestType;
        // The type is sent as its decimal string, so 2 becomes "2".
        addParam("interestType", String.valueOf(interestType));
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
        addParam("locationId", locationId);
    }
}
