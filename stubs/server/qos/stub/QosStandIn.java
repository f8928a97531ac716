/*
 * Stand-in for the QoS web service and its speed-test servers, which can't be had here. It
 * answers as the app parses the service ({"code":200,"result":...}) on port 80, the app's URLs
 * carrying no port, and echoes the latency packets on UDP port 5060. stubs/hosts leads the app's
 * host names here. Started by the tests and the start command, or alone (see README.md).
 */
package qos.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

public class QosStandIn {

    private static final int HTTP_PORT = 80;
    private static final int UDP_PORT = 5060;
    private static final long LINK_BYTES_PER_SECOND = 5_000_000;
    private static QosStandIn running;

    /**
     * Started for guests: no ip gets a subscriber.
     */
    public volatile boolean guests;

    private final Map<String, String> numbersByIp = new HashMap<>();
    private final Map<String, String> usersByToken = new HashMap<>();
    private final Map<String, List<JsonObject>> recordsByUser = new HashMap<>();
    private int nextRecordId = 1;

    /**
     * The stand-in of this JVM, started on first call; null when another process holds its ports.
     */
    public static synchronized QosStandIn start(boolean guests) throws IOException {
        if (running == null) {
            HttpServer http;
            DatagramSocket udp;
            try {
                udp = new DatagramSocket(UDP_PORT, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                return null;
            }
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
            } catch (BindException e) {
                udp.close();
                return null;
            }
            QosStandIn standIn = new QosStandIn();
            http.createContext("/", standIn::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            Thread echo = new Thread(() -> echo(udp), "udp-echo");
            echo.setDaemon(true);
            echo.start();
            running = standIn;
        }
        running.guests = guests;
        return running;
    }

    public static void main(String[] args) throws IOException {
        boolean guests = args.length > 0 && args[0].equals("--guests");
        if (start(guests) == null) {
            System.out.println("The stand-in already runs.");
            return;
        }
        System.out.println("QoS stand-in on port " + HTTP_PORT + " and UDP " + UDP_PORT + (guests ? ", for guests" : ""));
    }

    /**
     * Sends each packet back after 5 to 25 ms, the way to a speed-test server on a real network;
     * on the loopback the replies would come back in under a millisecond.
     */
    private static void echo(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        Random random = new Random();
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Thread.sleep(5 + random.nextInt(21));
                socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("/api/file/download")) {
                download(exchange);
            } else if (path.equals("/api/file/upload")) {
                reply(exchange, ok(upload(exchange.getRequestBody())));
            } else if (path.equals("/qos/api/user/getMSISDN") && method.equals("POST")) {
                reply(exchange, subscriber(JsonParser.parseString(body(exchange)).getAsJsonObject()));
            } else if (path.equals("/qos/api/server/getAllServerInfo")) {
                reply(exchange, ok(JsonParser.parseString(Files.readString(Paths.get("stubs/servers.json")))));
            } else if (path.equals("/qos/api/server/ipinfo")) {
                reply(exchange, ipInfo(exchange.getRemoteAddress().getAddress()));
            } else if (path.startsWith("/qos/api/history/")) {
                reply(exchange, history(exchange, method, path.substring("/qos/api/history/".length())));
            } else {
                reply(exchange, code(404));
            }
        } catch (RuntimeException e) {
            reply(exchange, code(400));
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends n KiB at the link's rate.
     */
    private static void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long kiloBytes = Long.parseLong(query.substring(query.indexOf("n=") + 2));
        exchange.sendResponseHeaders(200, kiloBytes * 1024);
        byte[] block = new byte[1024];
        long start = System.nanoTime();
        try (OutputStream out = exchange.getResponseBody()) {
            for (long i = 1; i <= kiloBytes; i++) {
                out.write(block);
                pace(start, i * block.length);
            }
        } catch (IOException e) {
            // The app stops reading after its time limit.
        }
    }

    /**
     * Reads the whole body at the link's rate and answers its size.
     */
    private static long upload(InputStream body) throws IOException {
        byte[] block = new byte[16 * 1024];
        long size = 0;
        long start = System.nanoTime();
        for (int read; (read = body.read(block)) != -1; ) {
            size += read;
            pace(start, size);
        }
        return size;
    }

    /**
     * Holds a transfer to the rate of a 40 Mbit/s link, as a speed-test server on a real network
     * would be; on the loopback it would take a fraction of a second.
     */
    private static void pace(long startNanos, long bytes) {
        long ahead = bytes * 1_000_000_000L / LINK_BYTES_PER_SECOND - (System.nanoTime() - startNanos);
        if (ahead > 1_000_000) {
            try {
                Thread.sleep(ahead / 1_000_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized JsonObject subscriber(JsonObject request) {
        if (guests) {
            return code(404);
        }
        String ip = request.get("ip").getAsString();
        String number = numbersByIp.get(ip);
        if (number == null) {
            number = "51" + (987000001 + numbersByIp.size());
            numbersByIp.put(ip, number);
        }
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, number);
        JsonObject user = new JsonObject();
        user.addProperty("username", number);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.add("user", user);
        return ok(result);
    }

    private static JsonObject ipInfo(InetAddress caller) {
        JsonObject info = new JsonObject();
        info.addProperty("ip", caller.getHostAddress());
        info.addProperty("org", caller.isLoopbackAddress() ? "Loopback (this machine)"
                : caller.isSiteLocalAddress() ? "Private network" : "Public network");
        JsonObject answer = ok(info.toString());
        answer.addProperty("extraResult", caller.getHostAddress());
        return answer;
    }

    private synchronized JsonObject history(HttpExchange exchange, String method, String action) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : usersByToken.get(authorization.replace("Bearer ", ""));
        if (user == null) {
            return code(401);
        }
        List<JsonObject> records = recordsByUser.computeIfAbsent(user, key -> new ArrayList<>());
        if (action.equals("create") && method.equals("POST")) {
            JsonObject record = JsonParser.parseString(body(exchange)).getAsJsonObject();
            record.addProperty("id", nextRecordId++);
            record.addProperty("startTime", String.valueOf(startMillis(record)));
            records.add(record);
            return ok(record);
        }
        if (action.startsWith("getByUsername/") && method.equals("GET")) {
            String name = action.substring("getByUsername/".length());
            if (!user.equals(name) && !user.equals("51" + name)) {
                return code(403);
            }
            return ok(new Gson().toJsonTree(records));
        }
        if (action.startsWith("delete/") && method.equals("DELETE")) {
            int id = Integer.parseInt(action.substring("delete/".length()));
            return code(records.removeIf(record -> record.get("id").getAsInt() == id) ? 200 : 404);
        }
        return code(404);
    }

    private static long startMillis(JsonObject record) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(record.get("startTime").getAsString()).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject code(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private static JsonObject ok(Object result) {
        JsonObject answer = code(200);
        answer.add("result", new Gson().toJsonTree(result));
        return answer;
    }

    private static void reply(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
