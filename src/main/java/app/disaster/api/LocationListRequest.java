/*
 * Builds a GET-style URL request for the location list, either complete or limited to entries
 * since a given last-update value, which is appended to the URL as a query parameter.
 */
package app.disaster.api;

import android.util.Log;
import app.network.request.ApiRequest;

public class LocationListRequest extends ApiRequest {
    public LocationListRequest(String lastUpdateDate) {
        super(buildUrl(lastUpdateDate), 0);
        Log.d("LocationListRequest", "LocationListRequest: " + buildUrl(lastUpdateDate));
    }

    /** Asked without lastUpdated: the reply is the whole list, not the changes since then. */
    public boolean isFullList() {
        return !getUrl().contains("?lastUpdated=");
    }

    public static String buildUrl(String lastUpdateDate) {
        String baseUrl = "http://api.alerts.example/API/getMobileLocationListLatest.do";
        // A null or empty date yields the bare URL, which isFullList then reports as a full list.
        if (lastUpdateDate != null && !lastUpdateDate.isEmpty()) {
            return baseUrl + "?lastUpdated=" + lastUpdateDate;
        }
        return baseUrl;
    }
}
