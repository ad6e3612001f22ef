package messages;

/**
 * One common message: a key such as NML_PUSH_TITLE and its text.
 */
public class NotificationMessage {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
