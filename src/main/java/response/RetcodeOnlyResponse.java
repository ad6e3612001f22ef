package response;

import app.network.request.ResponseHandler;
import app.xml.XmlMapParser;
import app.xml.XmlParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.xml.sax.SAXException;

/**
 * Parses a reply that carries only a return code.
 */
public class RetcodeOnlyResponse extends ResponseHandler {
    public final String retcodeKey = "retcode";

    public String retcode;

    @Override
    public void parse() throws SAXException, XmlParseException {
        // With no response retcode is left unchanged. With several items the last item's value is
        // kept.
        if (response != null) {
            XmlMapParser xmlMapParser = new XmlMapParser();
            List<Map<String, String>> mapList = new ArrayList<>(xmlMapParser.parse(response));
            int itemSize = mapList.size();
            for (int i = 0; i < itemSize; i++) {
                Map<String, String> item = mapList.get(i);
                retcode = item.get(retcodeKey);
            }
        }
    }

    public String getRetcode() {
        return retcode;
    }
}
