/*
 * Reads retcode, response_seq and response_message from the XML response body, parsed into one map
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

public class SeqResponse extends ResponseHandler {
    public final String retcodeKey = "retcode";
    public final String responseSeqKey = "response_seq";
    public final String responseMessageKey = "response_message";

    public String retcode;
    public String responseSeq;
    public String responseMessage;

    @Override
    public void parse() throws SAXException, XmlParseException {
        // A null response skips parsing, so all three fields keep their earlier values, null
        // before the first parse.
        if (response != null) {
            XmlMapParser xmlMapParser = new XmlMapParser();
            List<Map<String, String>> mapList = new ArrayList<>(xmlMapParser.parse(response));
            int itemSize = mapList.size();
            // All three fields come from the last item: with two items, the first one's values are
            // overwritten, and a key missing from the last item sets that field to null even if
            // the first item had it.
            for (int i = 0; i < itemSize; i++) {
                Map<String, String> item = mapList.get(i);
                retcode = item.get(retcodeKey);
                responseSeq = item.get(responseSeqKey);
                responseMessage = item.get(responseMessageKey);
            }
        }
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getResponseSeq() {
        return responseSeq;
    }

    public String getRetcode() {
        return retcode;
    }
}
