package xmldoc;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A loaded XML document, searched by element name.
 */
public class XmlDocument {

    private Document document;

    /** Parses the stream; false when it is missing or is not well-formed XML. */
    public boolean load(InputStream in) {
        if (in == null) {
            return false;
        }
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return true;
        } catch (Exception e) {
            document = null;
            return false;
        }
    }

    /** The first element of that name anywhere in the document, or null. */
    public XmlElement findElement(String name) {
        if (document == null) {
            return null;
        }
        NodeList found = document.getElementsByTagName(name);
        return found.getLength() == 0 ? null : new XmlElement((Element) found.item(0));
    }
}
