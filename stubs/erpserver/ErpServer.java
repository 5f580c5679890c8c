// Stand-in for the ERP server that the app's forms and files talk to (the real one can't be had
// here): a small HTTP server on 127.0.0.1 that logs accounts in, stores uploaded files and serves
// them back, at the addresses the app calls under its baseUrl.
package erpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ErpServer {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> fileNames = new ConcurrentHashMap<>();
    private final Map<String, byte[]> fileContents = new ConcurrentHashMap<>();
    private final AtomicInteger lastFileId = new AtomicInteger();
    private HttpServer server;

    public void addAccount(String userName, String password) {
        passwords.put(userName, password);
    }

    /**
     * Stores a file as an upload does, and returns its id.
     */
    public String putFile(String fileName, byte[] content) {
        String fileId = String.valueOf(lastFileId.incrementAndGet());
        fileNames.put(fileId, fileName);
        fileContents.put(fileId, content);
        return fileId;
    }

    /**
     * Starts on a free port of 127.0.0.1 and returns the baseUrl the app is given.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/system/mobileapp/jsp/login.do", this::login);
        server.createContext("/common/updownfile/jsp/updownfile.do", this::files);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The credential is the JSON {"userName", "password"} of one of the accounts.
     */
    private void login(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        int status = 401;
        try {
            JSONObject credential = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
            String password = passwords.get(credential.optString("userName"));
            if (password != null && password.equals(credential.optString("password", null))) {
                reply.put("accessID", UUID.randomUUID().toString());
                status = 200;
            }
        } catch (JSONException e) {
            status = 400;
        }
        send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void files(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String action = query.get("action");
        if ("downByApp".equals(action)) {
            byte[] content = fileContents.get(String.valueOf(query.get("fileId")));
            send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
        } else if ("upload".equals(action) && "POST".equals(exchange.getRequestMethod()) && query.get("fileName") != null) {
            String fileName = query.get("fileName");
            String fileId = putFile(fileName, readBody(exchange));
            JSONObject reply = new JSONObject();
            try {
                reply.put("fileId", fileId);
                reply.put("fileName", fileName);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 400, new byte[0]);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            return body.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
