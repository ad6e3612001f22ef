package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the push receiver server, which cannot be had here: a JDK HTTP server on this
 * machine answering the *.ctl form POSTs the push library sends (JSON replies as PushRegistrar
 * parses them), keeping auth keys, services (one PSID per app, device and push type, PNSID), users
 * (CUID/CNAME), groups and receive/read confirms from the posted values, and handing out the address of the
 * MQTT broker it runs in-process (Moquette, a served package, loopback only). send(...) does what
 * a push server does for a sender: it publishes a SENDMSG payload to the PSIDs of a user or group.
 * The app is pointed at it through the RECEIVER_SERVER_URL setting of the push library.
 */
public class PushStandIn {
    private final HttpServer http;
    private final Server broker = new Server();
    private final int brokerPort;
    private int seqNo = 0;
    public final Set<String> authKeys = new LinkedHashSet<>();
    /** PSID → the service's last posted values (APP_ID, DEVICE_ID, PNSID, CUID, CNAME ...). */
    public final Map<String, Map<String, String>> services = new LinkedHashMap<>();
    /** group → PSIDs. */
    public final Map<String, Set<String>> groups = new LinkedHashMap<>();
    /** Every call received: path, then the decoded parameters. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    /** Receive confirms sent over MQTT: "PSID:payload". */
    public final List<String> mqttAcks = new CopyOnWriteArrayList<>();
    /** Receive and read confirms sent over HTTP (taken by the PSID they carry, without an auth key): "PSID:SEQNO". */
    public final List<String> receiveConfirms = new CopyOnWriteArrayList<>();
    public final List<String> readConfirms = new CopyOnWriteArrayList<>();
    /** Topics subscribed to at the broker. */
    public final Set<String> subscribed = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public PushStandIn(int httpPort) throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            brokerPort = free.getLocalPort();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
    }

    public PushStandIn start() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(brokerPort));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("websocket_port", "disabled");
        broker.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "ack-recorder";
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                if (message.getTopicName().endsWith("/ack")) {
                    String psid = message.getTopicName().substring(0, message.getTopicName().length() - 4);
                    mqttAcks.add(psid + ":" + message.getPayload().toString(StandardCharsets.UTF_8));
                }
                message.getPayload().release();
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                subscribed.add(message.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    public String receiverUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String brokerUrl() {
        return "tcp://127.0.0.1:" + brokerPort;
    }

    public Map<String, String> lastCall(String path) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (path.equals(received.get(i).get("path"))) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * Publishes the app's message (its EXT) to every UPNS PSID registered under the user id (CUID) or in the
     * group named; returns how many PSIDs it went to. (FCM delivers to a GCM service's PSID, not the broker.)
     */
    public synchronized int send(String cuidOrGroup, String ext) {
        Set<String> targets = new LinkedHashSet<>(groups.getOrDefault(cuidOrGroup, Collections.emptySet()));
        for (Map.Entry<String, Map<String, String>> service : services.entrySet()) {
            if (cuidOrGroup.equals(service.getValue().get("CUID")) && "UPNS".equals(service.getValue().get("PNSID"))) {
                targets.add(service.getKey());
            }
        }
        String seq = String.valueOf(++seqNo);
        for (String psid : targets) {
            JsonObject message = JsonParser.parseString(ext).getAsJsonObject();
            JsonObject body = json("APPID", services.get(psid).get("APP_ID"), "PSID", psid, "SEQNO", seq,
                    "MESSAGE", message.has("msg") ? message.get("msg").getAsString() : "", "EXT", ext);
            JsonObject payload = json("ACTION", "SENDMSG");
            payload = json("HEADER", payload, "BODY", body);
            publishRaw(psid, URLEncoder.encode(payload.toString(), StandardCharsets.UTF_8));
        }
        return targets.size();
    }

    /** Publishes a payload as it is (a system message such as #SYSMSG_01) to one PSID. */
    public void publishRaw(String psid, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(psid).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "push-stand-in");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String path = exchange.getRequestURI().getPath().replaceFirst("^.*/", "");
        p.put("path", path);
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        received.add(p);
        String reply;
        synchronized (this) {
            reply = answer(path, p).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object of the given names and values (strings, numbers or JSON). */
    private static JsonObject json(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            if (value instanceof JsonElement) {
                object.add((String) namesAndValues[i], (JsonElement) value);
            } else if (value instanceof Number) {
                object.addProperty((String) namesAndValues[i], (Number) value);
            } else {
                object.addProperty((String) namesAndValues[i], (String) value);
            }
        }
        return object;
    }

    private static JsonArray list(JsonObject... rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) {
            array.add(row);
        }
        return array;
    }

    private static JsonObject reply(JsonElement body) {
        return json("HEADER", json("RESULT_CODE", "0000"), "BODY", body);
    }

    private static JsonObject refuse(String code, String why) {
        return json("HEADER", json("RESULT_CODE", code, "RESULT_BODY", why));
    }

    private JsonObject answer(String path, Map<String, String> p) {
        if (path.equals("asking_authorization.ctl")) {
            String key = UUID.randomUUID().toString().replace("-", "");
            authKeys.add(key);
            return reply(list(json("AUTHKEY", key)));
        }
        String psid = p.getOrDefault("PSID", "");
        Map<String, String> service = services.get(psid);
        if (path.equals("rcv_register_sent_ack.ctl") || path.equals("rcv_register_send_result.ctl")) {
            if (service == null) {
                return refuse("2001", "unknown PSID");
            }
            (path.contains("sent_ack") ? receiveConfirms : readConfirms).add(psid + ":" + p.get("SEQNO"));
            return reply(list());
        }
        if (!authKeys.contains(p.getOrDefault("AUTHKEY", ""))) {
            return refuse("1001", "invalid AUTHKEY");
        }
        switch (path) {
            case "rcv_register_service.ctl":
            case "new_rcv_register_service_and_user.ctl": {
                psid = findService(p.get("APP_ID"), p.get("DEVICE_ID"), p.get("PNSID"), psid);
                Map<String, String> values = new LinkedHashMap<>(p);
                values.remove("path");
                if (!path.startsWith("new") && services.containsKey(psid)) {
                    values.put("CUID", services.get(psid).get("CUID"));
                    values.put("CNAME", services.get(psid).get("CNAME"));
                }
                services.put(psid, values);
                return reply(list(brokerAddress(json("AUTHKEY", p.get("AUTHKEY"), "PSID", psid))));
            }
            case "rcv_register_user.ctl":
                if (service == null) {
                    return refuse("2001", "unknown PSID");
                }
                service.put("CUID", p.get("CUID"));
                service.put("CNAME", p.get("CNAME"));
                return reply(list(brokerAddress(json("PSID", psid))));
            case "rcv_get_service.ctl": {
                String state = service == null ? "N"
                        : p.getOrDefault("CUID", "").isEmpty() || p.get("CUID").equals(service.get("CUID")) ? "Y" : "C";
                return reply(list(json("ISREGISTERED", state)));
            }
            case "rcv_delete_service.ctl":
                services.remove(psid);
                for (Set<String> members : groups.values()) {
                    members.remove(psid);
                }
                return reply(list());
            case "rcv_register_usergroup_user.ctl":
            case "rcv_delete_usergroup_user.ctl": {
                if (service == null) {
                    return refuse("2001", "unknown PSID");
                }
                Set<String> members = groups.computeIfAbsent(p.getOrDefault("GROUPSEQ", ""), k -> new LinkedHashSet<>());
                if (path.startsWith("rcv_register")) {
                    members.add(psid);
                } else {
                    members.remove(psid);
                }
                return reply(list());
            }
            case "rcv_comm_configuration.ctl":
                return reply(brokerAddress(json("RECONNECT_PERIOD", 10, "KEEPALIVE_PERIOD", 3, "SERVICE_STOP", "N")));
            case "reAllocateUpns.ctl":
                return reply(brokerAddress(new JsonObject()));
            case "rcv_appAlive.ctl":
            case "rcv_init_badgeNo.ctl":
                return service == null ? refuse("2001", "unknown PSID") : reply(list());
            default:
                return refuse("9999", "unknown call " + path);
        }
    }

    private JsonObject brokerAddress(JsonObject into) {
        boolean config = into.has("RECONNECT_PERIOD");
        into.addProperty(config ? "CONNECT_IP" : "UPNSIP", "127.0.0.1");
        into.addProperty(config ? "CONNECT_PORT" : "PORT", String.valueOf(brokerPort));
        return into;
    }

    /** The PSID of the app on the device for that push type: the one it already has, or a new one. */
    private String findService(String appId, String deviceId, String pnsId, String given) {
        for (Map.Entry<String, Map<String, String>> service : services.entrySet()) {
            if (service.getValue().get("APP_ID").equals(appId) && service.getValue().get("DEVICE_ID").equals(deviceId)
                    && java.util.Objects.equals(service.getValue().get("PNSID"), pnsId)) {
                return service.getKey();
            }
        }
        return given != null && !given.isEmpty() && !given.equals("null") && !services.containsKey(given) ? given : "P" + UUID.randomUUID().toString().replace("-", "").substring(0, 15);
    }
}
