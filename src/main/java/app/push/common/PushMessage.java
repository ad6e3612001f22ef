package app.push.common;

import java.io.Serializable;

/**
 * A push message handed to PushRegistrar.onPushMessage.
 */
public class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;
}
