/*
 * Reads a key from the XML asset named AESenc and keeps it in a static field shared by every
 * instance. loadKey walks the pull parser's events and stores the text of each KEY element through
 * setKey, so with several KEY elements the last one wins. If the asset is missing or the XML is
 * malformed, the error is logged and whatever was stored before is returned.
 */
package app.network.request;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AesKeyReader {
    /**
     * Shared by all instances; getKey returns null until loadKey or setKey stores a value.
     */
    public static String key;

    public Context context;
    public AesKeyReader(Context context) {
        this.context = context;
    }

    public static String getKey() {
        return  key;
    }

    public static void setKey(String key) {
        AesKeyReader.key = key;
    }

    public String loadKey() {
        AssetManager assetManager = this.context.getResources().getAssets();
        try {
            InputStream inputStream = assetManager.open("AESenc");
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("KEY")) {
                    setKey(parser.nextText());
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            Log.e("XMLParser","IOException 예외 발생");
        } catch (XmlPullParserException e) {
            Log.e("XMLParser","XmlPullParserException 예외 발생");
        }
        return getKey();
    }
}
