package ssl;

/**
 * Whether the push server connection uses the app's private SSL setup (KEY_IS_PRIVATE_SSL).
 */
public final class SslSettings {

    private static boolean privateSsl;

    private SslSettings() {
    }

    public static void setPrivateSsl(boolean enabled) {
        privateSsl = enabled;
    }
}
