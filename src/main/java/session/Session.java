package session;

import java.io.IOException;

import connection.ConnectionInfo;

/**
 * Network session contract: a result callback, a token, connection info, and sendData to a path,
 * which may throw IOException.
 */
public interface Session {
    void setCallback(SessionCallback callback);

    String getToken();

    ConnectionInfo getConnection();

    void sendData(final String path, final String message) throws IOException;

    interface SessionCallback {
        void onResult(final String result);
    }
}
