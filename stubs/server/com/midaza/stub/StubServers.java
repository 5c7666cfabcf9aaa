/*
 * Stand-in for the app's server (http://dot-server.example:8066/: the calls of api/UserServiceConfig.kt,
 * api/DotServiceConfig.kt and DotTask/SaveVersion) and the map vendor's services (a map's floors at
 * https://map.indoormap.example/floors/<mapId>, a building's road net at https://path.indoormap.example/path/<bdId>),
 * neither of which can be had here. State is kept in memory, read from stubs/data.json; a code "sent" by SMS is
 * printed on the console. stubs/hosts (-Djdk.net.hosts.file=) points the host names at this machine and
 * stubs/tls/truststore.p12 makes the https name trusted.
 */
package com.midaza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final JsonObject state;
    /** 手机号 -> 最后发送的验证码 */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer dotServer;
    private HttpsServer mapServer;

    private StubServers(JsonObject state) {
        this.state = state;
    }

    /**
     * Starts the dot server (port 8066) and the map service (port 443, TLS with tls/stub-server.p12 beside the data
     * file) on the loopback address, with fresh state read from the data file.
     */
    public static StubServers start(File dataFile) throws Exception {
        String json = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        StubServers s = new StubServers(JsonParser.parseString(json).getAsJsonObject());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        s.dotServer = HttpServer.create(new InetSocketAddress(loopback, 8066), 0);
        s.dotServer.createContext("/", s::dotCall);
        s.mapServer = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        s.mapServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dataFile.getParentFile(), "tls/stub-server.p12"))));
        s.mapServer.createContext("/", s::mapCall);
        s.dotServer.start();
        s.mapServer.start();
        return s;
    }

    public void stop() {
        dotServer.stop(0);
        mapServer.stop(0);
    }

    /** The last code printed for that phone, or null. */
    public String sentCode(String tel) {
        return codes.get(tel);
    }

    public static void main(String[] args) throws Exception {
        start(new File("stubs/data.json"));
        System.out.println("[stub] dot server on port 8066, map service on port 443");
    }

    // Under Robolectric the first provider is Conscrypt, where the JDK's own SunJSSE fails.
    private static SSLContext sslContext(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", Security.getProviders("SSLContext.TLS")[0]);
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- map service

    /** /floors/<mapId> answers the map's floors, /path/<bdId> the building's road net, both as in the data file. */
    private void mapCall(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        String section = p.length == 3 ? Map.of("floors", "maps", "path", "roads").get(p[1]) : null;
        JsonElement body = section == null ? null : state.getAsJsonObject(section).get(p[2]);
        // A string in the data file is the body itself.
        send(ex, body == null ? 404 : 200, body == null ? "" : body.isJsonPrimitive() ? body.getAsString() : body.toString());
    }

    // ---------------------------------------------------------------- dot server

    private void dotCall(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getQuery();
        JsonObject answer;
        try {
            answer = p.length < 2 ? null : answer(p[0] + "/" + p[1], p, query, body);
        } catch (RuntimeException e) {
            answer = result(400, false, "请求格式错误: " + e, null);
        }
        send(ex, answer == null ? 404 : 200, answer == null ? "" : answer.toString());
    }

    /** The answer to one call (path segments p, p[2] on the path parameters), or null for an unknown call. */
    private synchronized JsonObject answer(String call, String[] p, String query, String body) {
        switch (call) {
            case "User/PostSendCode":
            case "DotUser/PostSendCode": {
                String tel = JsonParser.parseString(body).getAsString();
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(tel, code);
                System.out.println("[sms] " + tel + " code " + code);
                return result(200, true, "验证码已发送", null);
            }
            case "DotUser/GetvalidateCode": {
                if (!p[3].equals(codes.get(p[2]))) {
                    return result(200, false, "验证码错误", null);
                }
                JsonArray users = new JsonArray();
                for (JsonElement u : array(state, "users")) {
                    if (p[2].equals(str(u, "tel"))) {
                        users.add(u);
                    }
                }
                return result(200, true, "验证成功", users);
            }
            case "User/ValidLogin": {
                JsonObject dto = JsonParser.parseString(body).getAsJsonObject();
                JsonObject user = find(array(state, "users"), "tel", str(dto, "tel"));
                if (user == null) {
                    return result(404, false, "用户不存在", null);
                }
                if (!Objects.equals(str(dto, "password"), codes.get(str(dto, "tel")))) {
                    return result(200, false, "验证码错误", null);
                }
                user.addProperty("datetime", System.currentTimeMillis());
                return result(200, true, "登录成功", user);
            }
            case "DotUser/PostUpdateUserName": {
                JsonObject dto = JsonParser.parseString(body).getAsJsonObject();
                JsonObject user = find(array(state, "users"), "id", str(dto, "id"));
                if (user == null) {
                    return result(404, false, "用户不存在", null);
                }
                user.addProperty("userName", str(dto, "userName"));
                return result(200, true, "修改成功", null);
            }
            case "DotTask/GetTasksByUserId": {
                if (find(array(state, "users"), "id", p[2]) == null) {
                    return result(404, false, "用户不存在", null);
                }
                JsonArray tasks = new JsonArray();
                for (JsonElement t : array(state, "tasks")) {
                    JsonObject task = t.getAsJsonObject();
                    JsonObject part = find(array(task, "participants"), "userId", p[2]);
                    if (part != null) {
                        JsonObject m = new JsonObject();
                        m.add("id", task.get("id"));
                        m.addProperty("userId", p[2]);
                        m.addProperty("mapId", str(building(str(task, "bdId")), "mapId"));
                        m.add("bdId", task.get("bdId"));
                        m.add("name", task.get("name"));
                        m.add("tState", task.get("tState"));
                        m.add("createTime", task.get("createTime"));
                        m.add("uRole", part.get("uRole"));
                        m.add("uState", part.get("uState"));
                        tasks.add(m);
                    }
                }
                return result(200, true, "", tasks);
            }
            case "DotTask/GetDotTaskInfoByDotid": {
                JsonObject task = find(array(state, "tasks"), "id", p[2]);
                if (task == null) {
                    return result(404, false, "任务不存在", null);
                }
                JsonObject building = building(str(task, "bdId"));
                JsonArray users = new JsonArray();
                JsonObject admin = null;
                for (JsonElement part : array(task, "participants")) {
                    JsonObject user = find(array(state, "users"), "id", str(part, "userId"));
                    users.add(user);
                    if (part.getAsJsonObject().get("uRole").getAsInt() == 1) {
                        admin = user;
                    }
                }
                JsonObject info = new JsonObject();
                info.addProperty("id", str(task, "id"));
                info.add("mapId", building.get("mapId"));
                info.add("bdId", task.get("bdId"));
                info.add("name", task.get("name"));
                info.add("date_Time", task.get("createTime"));
                info.add("tempdotName", lastVersion(building).get("versionName"));
                info.add("username", admin.get("userName"));
                info.add("participantId", admin.get("id"));
                info.add("state", task.get("tState"));
                info.addProperty("count", String.valueOf(array(building, "beacons").size()));
                JsonObject details = new JsonObject();
                JsonArray tableInfo = new JsonArray();
                tableInfo.add(info);
                details.add("tableinfo", tableInfo);
                details.add("userinfo", users);
                return result(200, true, "", details);
            }
            case "DotTask/GetDotInfosByBdid":
            case "DotTask/GetDotInfosByMapid": {
                JsonObject building = call.endsWith("Bdid") ? building(p[2]) : buildingOfMap(p[2]);
                if (building == null) {
                    return result(404, false, "楼宇不存在", null);
                }
                return result(200, true, "", array(building, "beacons"));
            }
            case "Dot/PostBeaconInfo":
            case "Dot/PostDelBeaconInfo": {
                JsonObject beacon = JsonParser.parseString(body).getAsJsonObject();
                JsonObject building = building(str(beacon, "BdId"));
                if (building == null) {
                    return result(404, false, "楼宇不存在", null);
                }
                JsonArray beacons = array(building, "beacons");
                if (call.endsWith("PostBeaconInfo")) {
                    put(beacons, beacon);
                    return result(200, true, "保存成功", null);
                }
                int i = indexOf(beacons, beacon);
                if (i < 0) {
                    return result(404, false, "点位不存在", null);
                }
                beacons.remove(i);
                return result(200, true, "删除成功", null);
            }
            case "Dot/postUploadDots": {
                JsonArray entries = JsonParser.parseString(body).getAsJsonArray();
                for (JsonElement entry : entries) {
                    if (buildingOfMap(str(entry, "mapid")) == null) {
                        return result(404, false, "地图不存在: " + str(entry, "mapid"), null);
                    }
                }
                JsonArray saved = new JsonArray();
                for (JsonElement entry : entries) {
                    String mapId = str(entry, "mapid");
                    JsonArray beacons = array(buildingOfMap(mapId), "beacons");
                    for (JsonElement b : array(entry, "beaconList")) {
                        JsonObject beacon = b.getAsJsonObject();
                        beacon.addProperty("mapId", mapId);
                        beacon.addProperty("BdId", bdIdOfMap(mapId));
                        put(beacons, beacon);
                    }
                    saved.add(array(entry, "beaconList").size());
                }
                return result(200, true, "上传成功", saved);
            }
            case "DotUser/GetDotsByUserid": {
                if (find(array(state, "users"), "id", p[2]) == null) {
                    return result(404, false, "用户不存在", null);
                }
                JsonArray finished = new JsonArray();
                for (JsonElement t : array(state, "tasks")) {
                    JsonObject task = t.getAsJsonObject();
                    if (task.get("tState").getAsInt() != 2 || find(array(task, "participants"), "userId", p[2]) == null) {
                        continue;
                    }
                    JsonObject building = building(str(task, "bdId"));
                    JsonArray beacons = array(building, "beacons");
                    int count = 0;
                    for (JsonElement b : beacons) {
                        if (p[2].equals(str(b, "userId"))) {
                            count++;
                        }
                    }
                    JsonObject m = new JsonObject();
                    m.add("mapid", building.get("mapId"));
                    m.add("mapName", task.get("name"));
                    m.add("creatTime", task.get("createTime"));
                    m.add("versionName", lastVersion(building).get("versionName"));
                    m.add("versionId", lastVersion(building).get("versionId"));
                    m.addProperty("count", count);
                    m.addProperty("allCount", beacons.size());
                    finished.add(m);
                }
                return result(200, true, "", finished);
            }
            case "DotTask/SaveVersion": {
                String bdId = query != null && query.startsWith("bdid=") ? query.substring(5) : "";
                JsonObject building = building(bdId);
                if (building == null) {
                    return result(404, false, "楼宇不存在", null);
                }
                JsonArray versions = array(building, "versions");
                JsonObject version = new JsonObject();
                version.addProperty("versionId", String.valueOf(versions.size() + 1));
                version.addProperty("versionName", "V" + (versions.size() + 1) + ".0");
                versions.add(version);
                return result(200, true, "保存成功", version);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- state helpers

    private JsonObject building(String bdId) {
        JsonElement b = bdId == null ? null : state.getAsJsonObject("buildings").get(bdId);
        return b == null ? null : b.getAsJsonObject();
    }

    private String bdIdOfMap(String mapId) {
        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("buildings").entrySet()) {
            if (Objects.equals(mapId, str(e.getValue(), "mapId"))) {
                return e.getKey();
            }
        }
        return null;
    }

    private JsonObject buildingOfMap(String mapId) {
        return building(bdIdOfMap(mapId));
    }

    private static JsonObject lastVersion(JsonObject building) {
        JsonArray versions = array(building, "versions");
        return versions.get(versions.size() - 1).getAsJsonObject();
    }

    /** Adds the dot, or replaces the one with the same uuid, major and minor. */
    private static void put(JsonArray beacons, JsonObject beacon) {
        int i = indexOf(beacons, beacon);
        if (i < 0) {
            beacons.add(beacon);
        } else {
            beacons.set(i, beacon);
        }
    }

    /** A dot is the same dot when uuid, major and minor match, as BeaconInfo.equals has it. */
    private static int indexOf(JsonArray beacons, JsonObject beacon) {
        for (int i = 0; i < beacons.size(); i++) {
            JsonObject b = beacons.get(i).getAsJsonObject();
            if (Objects.equals(str(b, "uuid"), str(beacon, "uuid"))
                    && b.get("major").getAsInt() == beacon.get("major").getAsInt()
                    && b.get("minor").getAsInt() == beacon.get("minor").getAsInt()) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (Objects.equals(value, str(e, key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonElement o, String key) {
        return o.getAsJsonObject().getAsJsonArray(key);
    }

    private static String str(JsonElement o, String key) {
        JsonElement e = o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The ApiResult shape the app reads; data is left out when there is none. */
    private static JsonObject result(int code, boolean status, String message, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        r.addProperty("status", status);
        if (data != null) {
            r.add("data", data);
        }
        return r;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
