/*
 * Converts an XML string into a list of ordered maps, one per record found under a datas element.
 * parse loads the text into the shared XmlDocument through toInputStream, then buildResults walks
 * the tree. The results list is a field reused by every call, so a later parse clears the list an
 * earlier call returned.
 */
package app.xml;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.xml.sax.SAXException;

import xmldoc.XmlDocument;
import xmldoc.XmlElement;

public class XmlMapParser {

    public ArrayList results;

    public HashMap resultMap;

    public XmlDocument parser;

    public XmlMapParser() {

        results = new ArrayList();
        resultMap = new HashMap();
        parser = new XmlDocument();
    }

    public List parse(String xml) throws SAXException, XmlParseException {

        // A document that fails to load raises SAXException. A loaded document without a datas
        // element raises XmlParseException in buildResults.
        if (!parser.load(toInputStream(xml))) {
            throw new SAXException();
        }

        return buildResults();
    }

    public final List buildResults() throws XmlParseException {

        results.clear();

        XmlElement datas = parser.findElement("datas");


        if (datas == null) {
            throw new XmlParseException();
        }

        // When datas has children but none named data, all fields merge into one map. For example,
        // <datas><a>1</a><b><c>2</c></b></datas> gives [{a=1, c=2}]: nested elements are flattened
        // one level, and a repeated name keeps its last value.
        if (datas.getChildren("data").isEmpty() && datas.getChildren().size() > 0) {
            AbstractMap attributes = new LinkedHashMap();

            for (XmlElement datasElement : datas.getChildren()) {

                if (datasElement.getChildren().size() > 0) {

                    for (XmlElement e : datasElement.getChildren()) {
                        attributes.put(e.getName(), e.getValue());
                    }


                } else {

                    attributes.put(datasElement.getName(), datasElement.getValue());

                }
            }

            results.add(attributes);


        } else {

            // Otherwise each data child becomes its own map of its direct children. A datas
            // element with no children at all yields an empty list.
            for (XmlElement datasElement : datas.getChildren("data")) {
                AbstractMap attributes = new LinkedHashMap();

                for (XmlElement e : datasElement.getChildren()) {
                    attributes.put(e.getName(), e.getValue());
                }

                results.add(attributes);
            }

        }


        return results;

    }

    public final InputStream toInputStream(String xml) {

        InputStream inputStream = null;

        try {
            inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("XMLParser", "예외 발생");
            return null;
        }

        try {
            // Closing a ByteArrayInputStream has no effect, so the returned stream can still be
            // read.
            inputStream.close();
        } catch (Exception e) {
            Log.e("XMLParser", "stringToInputStream: ", e);
        }

        return inputStream;
    }
}
