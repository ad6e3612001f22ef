/*
 * Reads toolbar data from the XML response body: retcode, image URL, seq, title, contents and url,
 * all taken from the parsed items, with one map per item.
 */
package response;

import app.network.request.ResponseHandler;
import app.xml.XmlMapParser;
import app.xml.XmlParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.xml.sax.SAXException;

public class ToolbarResponse extends ResponseHandler {

    public final String retcodeKey = "retcode";
    public final String toolbarImageUrlKey = "toolbarimageurl";
    public final String seqKey = "seq";
    public final String titleKey = "title";
    public final String contentsKey = "contents";
    public final String urlKey = "url";

    public String retcode;
    public String toolbarImageUrl;
    public String seq;
    public String title;
    public String contents;
    public String url;

    @Override
    public void parse() throws SAXException, XmlParseException {
        // A null response skips parsing, so every field keeps its earlier value, null before the
        // first parse.
        if (response != null) {
            XmlMapParser xmlMapParser = new XmlMapParser();
            List<Map<String, String>> mapList = new ArrayList<>(xmlMapParser.parse(response));
            int itemSize = mapList.size();
            // Each pass overwrites all six fields, so they always describe the last item together;
            // with two items, a key missing from the second sets that field to null even if the
            // first item had it, and with no items nothing changes.
            for (int i = 0; i < itemSize; i++) {
                Map<String, String> item = mapList.get(i);
                retcode = item.get(retcodeKey);
                toolbarImageUrl = item.get(toolbarImageUrlKey);
                seq = item.get(seqKey);
                title = item.get(titleKey);
                contents = item.get(contentsKey);
                url = item.get(urlKey);
            }
        }
    }

    public String getContents() {
        return contents;
    }

    public String getSeq() {
        return seq;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getRetcode() {
        return retcode;
    }

    public String getToolbarImageUrl() {
        return toolbarImageUrl;
    }
}
