package messages;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The common messages (dialog titles and bodies), filled by IntroActivity from the
 * commMsgKey/commMsgValue arrays and read by key.
 */
public class NotificationStrings {

    private static NotificationStrings instance;

    private final Map<String, NotificationMessage> messages = new LinkedHashMap<>();

    public static synchronized NotificationStrings getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationStrings();
        }
        return instance;
    }

    /** Replaces the stored messages. */
    public synchronized void setMessages(List<NotificationMessage> list) {
        messages.clear();
        for (NotificationMessage message : list) {
            messages.put(message.getKey(), message);
        }
    }

    /** The message of that key, or null when there is none. */
    public synchronized NotificationMessage find(String key) {
        return messages.get(key);
    }
}
