package app.network;

/**
 * Where the app's API host and web host are. The system property "server.url" (for example
 * http://localhost:18080), when set, takes the place of both; unset, the hosts stay as written.
 * MainActivity writes its pages under a second name of the web host, and IntroActivity its notice's
 * detail page under a third; both point at the same host as the pages WebFragment checks. The
 * calls and pages that go over https name the same hosts under that scheme.
 */
public final class ServerHosts {
    public static final String API_HOST = "http://api.alerts.example";
    public static final String WEB_HOST = "http://mepv2.safekorea.go.kr";
    public static final String WEB_HOST_ALIAS = "http://app.alerts.example";
    public static final String NOTICE_HOST_ALIAS = "http://portal.example";
    public static final String API_HOST_TLS = "https://api.alerts.example";
    public static final String WEB_HOST_TLS = "https://mepv2.safekorea.go.kr";
    public static final String WEB_HOST_ALIAS_TLS = "https://app.alerts.example";

    private ServerHosts() {
    }

    public static String resolve(String url) {
        if (url == null) {
            return null;
        }
        String base = System.getProperty("server.url");
        for (String[] alias : new String[][]{{WEB_HOST_ALIAS, WEB_HOST}, {NOTICE_HOST_ALIAS, WEB_HOST}, {WEB_HOST_ALIAS_TLS, WEB_HOST_TLS}}) {
            if (url.startsWith(alias[0])) {
                url = alias[1] + url.substring(alias[0].length());
            }
        }
        if (base == null || base.isEmpty()) {
            return url;
        }
        for (String host : new String[]{API_HOST, WEB_HOST, API_HOST_TLS, WEB_HOST_TLS}) {
            if (url.startsWith(host)) {
                return base + url.substring(host.length());
            }
        }
        return url;
    }
}
