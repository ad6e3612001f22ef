package xmldoc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of an {@link XmlDocument}: its name, its text and its child elements.
 */
public class XmlElement {

    private final Element element;

    XmlElement(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getTagName();
    }

    public String getValue() {
        return element.getTextContent();
    }

    /** The child elements, in document order; never null. */
    public List<XmlElement> getChildren() {
        return getChildren(null);
    }

    /** The child elements of that name (all of them for null); never null. */
    public List<XmlElement> getChildren(String name) {
        List<XmlElement> children = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                children.add(new XmlElement((Element) n));
            }
        }
        return children;
    }
}
