/*
 * Reads retcode and response_message from the XML response body, parsed into one map per item.
 */
package response;

import app.network.request.ResponseHandler;
import app.xml.XmlMapParser;
import app.xml.XmlParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.xml.sax.SAXException;

public class ResultMessageResponse extends ResponseHandler {
    public final String retcodeKey = "retcode";
    public final String responseMessageKey = "response_message";

    public String retcode;
    public String responseMessage;

    @Override
    public void parse() throws SAXException, XmlParseException {
        // A null response skips parsing, so retcode and responseMessage keep any earlier values,
        // null before the first parse.
        if (response != null) {
            XmlMapParser xmlMapParser = new XmlMapParser();
            List<Map<String, String>> mapList = new ArrayList<>(xmlMapParser.parse(response));
            int itemSize = mapList.size();
            // Both fields come from the same item and the last item wins: items with retcode 0
            // then 1 leave 1, and a last item lacking response_message sets it to null even if an
            // earlier item had one.
            for (int i = 0; i < itemSize; i++) {
                Map<String, String> item = mapList.get(i);
                retcode = item.get(retcodeKey);
                responseMessage = item.get(responseMessageKey);
            }
        }
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getRetcode() {
        return retcode;
    }
}
