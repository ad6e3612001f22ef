/*
 * Turns the XML search response into a list of LocationInfo, one per parsed item in the same
 * order, copying id, name, sido, gugun and dong and leaving the interest flag untouched.
 */
package response;

import app.location.LocationInfo;
import app.network.request.ResponseHandler;
import app.xml.XmlMapParser;
import app.xml.XmlParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.xml.sax.SAXException;

public class LocationSearchResponse extends ResponseHandler {

    public final String locationIdKey = "location_id";
    public final String locationNmKey = "location_nm";
    public final String sidoKey = "sido";
    public final String gugunKey = "gugun";
    public final String dongKey = "dong";

    public List locations;

    @Override
    public void parse() throws SAXException, XmlParseException {
        XmlMapParser xmlMapParser = new XmlMapParser();
        List<Map<String, String>> mapList = new ArrayList<>(xmlMapParser.parse(response));
        // A fresh list on each parse replaces earlier results, so two items give exactly two
        // entries, and no items give an empty list.
        locations = new ArrayList<>();
        int itemSize = mapList.size();
        for (int i = 0; i < itemSize; i++) {
            Map<String, String> item = mapList.get(i);
            LocationInfo locationInfo = new LocationInfo();
            // A key missing from an item makes item.get return null, and that null goes to the
            // setter.
            locationInfo.setId(item.get(locationIdKey));
            locationInfo.setName(item.get(locationNmKey));
            locationInfo.setSido(item.get(sidoKey));
            locationInfo.setGugun(item.get(gugunKey));
            locationInfo.setDong(item.get(dongKey));
            locations.add(locationInfo);
        }
    }

    public List getLocations() {
        return locations;
    }
}
