package callback;

/**
 * Receives the FCM token that PushUtils.requestToken obtained.
 */
public interface TokenListener {

    void onToken(String token);
}
