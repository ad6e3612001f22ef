package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the app's API server and web host, which cannot be had here: a small HTTP server
 * on this machine (the JDK's) that answers the app's /API/*.do calls in the XML its response
 * classes parse (root datas, retcode 1 = success), keeps devices, interest areas, SMS
 * verifications and hazard managers from the posted values, serves the location list from
 * stubs/server/locations.tsv and the notice list for the ticker (JSON), keeps the files of a
 * page's multipart upload (answering JSON) and serves them back under /upload/<name>, and answers
 * every other path with a plain page. The app is pointed at it by the system property "server.url"
 * (app.network.ServerHosts).
 */
public class ApiStandIn {
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<String[]> locations = new ArrayList<>();
    /** Every request received: path, then the decoded parameters. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    public final Map<String, Set<String>> interests = new LinkedHashMap<>();
    public final Map<String, String> hazardManagers = new LinkedHashMap<>();
    private final Map<String, String[]> smsRequests = new LinkedHashMap<>();
    private final List<String[]> notices = new ArrayList<>();
    /** Files received in multipart uploads, by file name. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** Names of uploads whose transfer breaks off halfway, as a dropped network leaves it. */
    public final Set<String> cutShort = new CopyOnWriteArraySet<>();
    /** Paths that get no answer but an error status, as from a server that is down. */
    public final Set<String> down = new CopyOnWriteArraySet<>();
    /** When set, the notice list's body in place of the list (a server answering something else). */
    public volatile String noticeReply;
    private int smsSeq = 0;
    private String lastSmsCode;
    private String[] toolbarNotice = {"", "", "", "", ""};
    private String appVersion;

    public ApiStandIn(int port, String appVersion) throws IOException {
        this.appVersion = appVersion;
        for (String line : Files.readAllLines(dataFile(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                locations.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    private static Path dataFile() {
        Path here = Paths.get("stubs", "server", "locations.tsv");
        return Files.exists(here) ? here : Paths.get(System.getProperty("user.dir"), "..", "stubs", "server", "locations.tsv");
    }

    public ApiStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The notice createMobile3.do hands out; a new seq is what makes the app show it. */
    public synchronized void setToolbarNotice(String seq, String title, String contents, String url) {
        toolbarNotice = new String[]{"", seq, title, contents, url};
    }

    public synchronized void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public synchronized void addNotice(String seq, String title, String organ) {
        notices.add(new String[]{seq, title, organ});
    }

    public synchronized String lastSmsCode() {
        return lastSmsCode;
    }

    public Map<String, String> lastRequest(String path) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (path.equals(received.get(i).get("path"))) {
                return received.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("path", path);
        decode(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(body, StandardCharsets.US_ASCII), params);
        }
        List<String> stored = null; // the file names of a multipart upload
        if (type != null && type.startsWith("multipart/form-data")) {
            stored = multipart(body, type.replaceAll(".*boundary=([^;]+).*", "$1"), params);
        }
        received.add(params);
        String reply;
        String contentType = "text/xml; charset=UTF-8";
        synchronized (this) {
            if (down.contains(path)) {
                reply = null;
            } else if (path.startsWith("/API/")) {
                reply = api(path.substring(5), params);
            } else if (stored != null) {
                reply = "{\"retcode\":\"1\",\"files\":" + stored.size() + "}";
                contentType = "application/json; charset=UTF-8";
            } else if (path.startsWith("/upload/") && uploads.containsKey(path.substring("/upload/".length()))) {
                String name = path.substring("/upload/".length());
                byte[] file = uploads.get(name);
                if (cutShort.contains(name)) {
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(file, 0, file.length / 2);
                    exchange.getResponseBody().flush();
                    throw new IOException("connection dropped"); // the server closes it mid-body
                }
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
                return;
            } else if (path.equals("/api/getNoticeLatest.do")) {
                reply = noticeReply != null ? noticeReply : noticesJson();
                contentType = "application/json; charset=UTF-8";
            } else {
                reply = "<html><head><title>" + path + "</title></head><body>" + path + "</body></html>";
                contentType = "text/html; charset=UTF-8";
            }
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Splits a multipart body: fields go into params, files into uploads; gives the stored names. */
    private List<String> multipart(byte[] body, String boundary, Map<String, String> params) {
        List<String> stored = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so offsets are byte offsets
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2)); // the part ends with CRLF
            String name = URLDecoder.decode(headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1"), StandardCharsets.UTF_8);
            if (headers.contains("filename=\"")) {
                String file = URLDecoder.decode(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), StandardCharsets.UTF_8);
                synchronized (this) {
                    uploads.put(file, content.getBytes(StandardCharsets.ISO_8859_1));
                }
                params.put(name, file);
                stored.add(file);
            } else {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return stored;
    }

    private static void decode(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, EUC_KR));
        }
    }

    private String api(String name, Map<String, String> p) {
        String device = p.getOrDefault("uniqueId", "");
        switch (name) {
            case "createMobile3.do": {
                if (device.isEmpty()) {
                    return retcode("0");
                }
                devices.put(device, new LinkedHashMap<>(p));
                String[] n = toolbarNotice;
                return datas(row("retcode", "1", "toolbarimageurl", n[0], "seq", n[1], "title", n[2], "contents", n[3], "url", n[4]));
            }
            case "createInterestLocation2.do":
            case "removeInterestLocation2.do": {
                String id = p.get("locationId");
                if (!devices.containsKey(device) || findLocation(id) == null) {
                    return retcode("0");
                }
                Set<String> set = interests.computeIfAbsent(device, k -> new LinkedHashSet<>());
                if (name.startsWith("create")) {
                    set.add(id);
                } else {
                    set.remove(id);
                }
                return retcode("1");
            }
            case "getInterestLocationList2.do": {
                StringBuilder rows = new StringBuilder();
                for (String id : interests.getOrDefault(device, new LinkedHashSet<>())) {
                    rows.append(locationRow(findLocation(id)));
                }
                return datas(rows.toString());
            }
            case "getMobileLocationListLatest.do": {
                String since = p.getOrDefault("lastUpdated", "");
                StringBuilder rows = new StringBuilder();
                for (String[] location : locations) {
                    if (since.isEmpty() || location[5].compareTo(since) > 0) {
                        rows.append(locationRow(location));
                    }
                }
                return datas(rows.toString());
            }
            case "requestSmsAuth2.do": {
                String phone = p.getOrDefault("phoneNumber", "");
                if (!phone.matches("01[0-9]{8,9}")) {
                    return datas(row("retcode", "0", "response_seq", "", "response_message", "휴대폰 번호를 확인해 주세요."));
                }
                String seq = String.valueOf(++smsSeq);
                lastSmsCode = String.format("%06d", random.nextInt(1000000));
                smsRequests.put(seq, new String[]{device, phone, lastSmsCode});
                System.out.println("[api stand-in] SMS to " + phone + ": auth code " + lastSmsCode + " (seq " + seq + ")");
                return datas(row("retcode", "1", "response_seq", seq, "response_message", "인증번호를 발송하였습니다."));
            }
            case "confirmSms2.do": {
                String[] sent = smsRequests.get(p.getOrDefault("responseSeq", ""));
                if (sent == null || !sent[0].equals(device) || !sent[2].equals(p.get("authNumber"))) {
                    return datas(row("retcode", "0", "response_message", "인증번호가 일치하지 않습니다."));
                }
                smsRequests.remove(p.get("responseSeq"));
                devices.computeIfAbsent(device, k -> new LinkedHashMap<>()).put("phoneNumber", sent[1]);
                return datas(row("retcode", "1", "response_message", "인증되었습니다."));
            }
            case "createHazardManager2.do": {
                String phone = p.getOrDefault("phoneNumber", "");
                if (!devices.containsKey(device) || phone.isEmpty()) {
                    return retcode("0");
                }
                hazardManagers.put(device, phone);
                return retcode("1");
            }
            case "removeHazardManager2.do":
                return retcode(hazardManagers.remove(device) != null ? "1" : "0");
            case "getCurrentAppVersion.do":
                return datas(row("retcode", "1", "appVersion", appVersion));
            default:
                return null;
        }
    }

    private String[] findLocation(String id) {
        for (String[] location : locations) {
            if (location[0].equals(id)) {
                return location;
            }
        }
        return null;
    }

    private static String locationRow(String[] l) {
        return row("location_id", l[0], "location_nm", l[1], "sido", l[2], "gugun", l[3], "dong", l[4]);
    }

    private static String retcode(String code) {
        return datas(row("retcode", code));
    }

    private static String datas(String rows) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><datas>" + rows + "</datas>";
    }

    private static String row(String... keyValues) {
        StringBuilder sb = new StringBuilder("<data>");
        for (int i = 0; i < keyValues.length; i += 2) {
            String v = keyValues[i + 1] == null ? "" : keyValues[i + 1];
            v = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            sb.append('<').append(keyValues[i]).append('>').append(v).append("</").append(keyValues[i]).append('>');
        }
        return sb.append("</data>").toString();
    }

    private String noticesJson() {
        StringBuilder sb = new StringBuilder("[");
        for (String[] n : notices) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"seq\":\"").append(n[0]).append("\",\"title\":\"").append(n[1].replace("\"", "\\\""))
                    .append("\",\"orgn\":\"").append(n[2].replace("\"", "\\\"")).append("\"}");
        }
        return sb.append(']').toString();
    }
}
