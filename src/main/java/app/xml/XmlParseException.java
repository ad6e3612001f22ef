package app.xml;

/**
 * Thrown when a reply has no {@code <datas>} root.
 */
public class XmlParseException extends Exception {

    public XmlParseException() {
        super("no <datas> element in the reply");
    }
}
