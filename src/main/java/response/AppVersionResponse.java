/*
 * Reads the appVersion value from the XML response body after XmlMapParser turns it into one map
 * per item.
 */
package response;

import app.network.request.ResponseHandler;
import app.xml.XmlMapParser;
import app.xml.XmlParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.xml.sax.SAXException;

public class AppVersionResponse extends ResponseHandler {

    public final String appVersionKey = "appVersion";

    public String appVersion;

    @Override
    public void parse() throws SAXException, XmlParseException {
        XmlMapParser xmlMapParser = new XmlMapParser();
        List<Map<String, String>> mapList = new ArrayList<>(xmlMapParser.parse(response));
        int itemSize = mapList.size();
        // Each item overwrites appVersion, so the last item wins: items holding 1.0 then 2.0 leave
        // 2.0, no items leave the previous value, and a last item without the key sets null.
        for (int i = 0; i < itemSize; i++) {
            Map<String, String> item = mapList.get(i);
            appVersion = item.get(appVersionKey);
        }
    }

    public String getAppVersion() {
        return appVersion;
    }
}
