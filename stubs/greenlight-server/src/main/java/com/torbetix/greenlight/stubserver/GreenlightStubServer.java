/*
 * Stand-in for the Greenlight API server: a local HTTPS server under /greenlight/v3 that checks every request's
 * TORBETIX-HMAC-SHA-256 signature with the project's own ServerCryptoLib, takes scan uploads, answers result
 * polls, cancels, user metadata and the (always refused) free-trial licence conversion, plus a plain HTTP
 * listener serving CWE guidance pages in the layout the plug-in's issue details view rewrites.
 */
package com.torbetix.greenlight.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torbetix.security.apisigning.ClientCryptoLib;
import com.torbetix.security.apisigning.KeySigningException;
import com.torbetix.security.apisigning.ServerCryptoLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;

public final class GreenlightStubServer {

    /** The API base path; the client's base URL is https://host:port/greenlight/v3. */
    public static final String BASE_PATH = "/greenlight/v3";
    public static final String PORT_PROPERTY = "greenlight.server.port";
    public static final String GUIDANCE_PORT_PROPERTY = "greenlight.server.guidance.port";
    public static final int DEFAULT_PORT = 8443;
    public static final int DEFAULT_GUIDANCE_PORT = 8080;

    /** The largest upload the API accepts, like the client's own limit. */
    static final int MAX_UPLOAD_BYTES = 1024 * 1024;
    /** Request bodies are read up to this size; multipart overhead comes on top of the upload. */
    private static final int MAX_BODY_BYTES = MAX_UPLOAD_BYTES + 64 * 1024;

    private static final Pattern GUIDANCE_PATH = Pattern.compile("/securityscan/cwe/v4/[A-Za-z]+/(\\d{1,9})\\.html");
    private static final Pattern RESULTS_COMMAND = Pattern.compile("results/([A-Za-z0-9_-]+)");
    private static final Pattern CANCEL_COMMAND = Pattern.compile("scans/([A-Za-z0-9_-]+)/cancel");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    private static final String USER_METADATA = "{\"passive_scanning_enabled\": true, \"passive_queue_time\": {\"java\": 2},"
            + " \"plugin_metadata\": {\"supported_file_extensions\": {\"js\": [\".js\", \".jsx\", \".mjs\"]}}}";

    /** One submitted scan; its results are computed at upload time and handed out on the second poll. */
    private static final class Scan {
        final String results;
        int polls;
        boolean delivered;
        boolean cancelled;

        Scan(String results) {
            this.results = results;
        }
    }

    private final ServerState state;
    private final HttpsServer api;
    private final HttpServer guidance;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final Map<String, Scan> scans = new ConcurrentHashMap<>();

    private GreenlightStubServer(ServerState state, int apiPort, int guidancePort)
            throws IOException, GeneralSecurityException {
        this.state = state;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        api = HttpsServer.create(new InetSocketAddress(loopback, apiPort), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(state.sslContext()));
        api.createContext("/", this::handleApi);
        api.setExecutor(executor);
        guidance = HttpServer.create(new InetSocketAddress(loopback, guidancePort), 0);
        guidance.createContext("/", this::handleGuidance);
        guidance.setExecutor(executor);
    }

    /**
     * Opens (on first use creates) the state folder and starts both listeners. Port 0 picks a free port.
     */
    public static GreenlightStubServer start(Path stateDir, int apiPort, int guidancePort)
            throws IOException, GeneralSecurityException {
        GreenlightStubServer server = new GreenlightStubServer(ServerState.open(stateDir), apiPort, guidancePort);
        server.api.start();
        server.guidance.start();
        return server;
    }

    public void stop() {
        api.stop(0);
        guidance.stop(0);
        executor.shutdownNow();
    }

    public int getApiPort() {
        return api.getAddress().getPort();
    }

    public int getGuidancePort() {
        return guidance.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "https://localhost:" + getApiPort() + BASE_PATH;
    }

    public Path getStateDir() {
        return state.dir;
    }

    public Path getTruststore() {
        return state.truststore();
    }

    public Path getCertificate() {
        return state.certificate();
    }

    public String getApiId() {
        return state.apiId;
    }

    public String getApiSecret() {
        return state.apiSecret;
    }

    /**
     * Options: --port N (API, HTTPS), --guidance-port N (guidance pages, HTTP), --dir PATH (state folder). The
     * system properties greenlight.server.port, greenlight.server.guidance.port, greenlight.server.dir and
     * torbetix.credentials.file set the same values.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        int guidancePort = Integer.getInteger(GUIDANCE_PORT_PROPERTY, DEFAULT_GUIDANCE_PORT);
        Path dir = ServerState.defaultDir();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(required(args[i], value));
                case "--guidance-port" -> guidancePort = Integer.parseInt(required(args[i], value));
                case "--dir" -> dir = Paths.get(required(args[i], value));
                default -> {
                    System.err.println("Usage: GreenlightStubServer [--port N] [--guidance-port N] [--dir PATH]");
                    System.exit(2);
                }
            }
            i++;
        }
        GreenlightStubServer server = start(dir, port, guidancePort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Greenlight stand-in server (for local development and tests only)");
        System.out.println("  API base URL:       " + server.getBaseUrl());
        System.out.println("  API port:           " + server.getApiPort());
        System.out.println("  Guidance pages:     http://localhost:" + server.getGuidancePort()
                + "/securityscan/cwe/v4/java/<cweId>.html");
        System.out.println("  State folder:       " + server.getStateDir());
        System.out.println("  Truststore:         " + server.getTruststore()
                + "  (clients: -Djavax.net.ssl.trustStore=" + server.getTruststore() + ")");
        System.out.println("  Certificate (PEM):  " + server.getCertificate() + "  (curl --cacert)");
        System.out.println("  API id:             " + server.getApiId());
        System.out.println("  API secret:         " + server.getApiSecret());
        System.out.println("  Credentials file:   " + ServerState.credentialsFile());
        System.out.println("  Auth-code endpoint: -Dgreenlight.authcode.endpoint=" + server.getBaseUrl()
                + "/trial/activate  (always refused)");
        System.out.flush();
    }

    private static String required(String option, String value) {
        if (value == null) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return value;
    }

    // ---- API listener -------------------------------------------------------------------------------------

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readBody(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path == null || !path.startsWith(BASE_PATH + "/")) {
                sendJson(exchange, 404, error(404, "No such API path: " + path));
                return;
            }
            String command = path.substring(BASE_PATH.length()).replaceAll("/{2,}", "/").replaceAll("^/|/$", "");
            if (command.equals("trial/activate")) {
                // A licence server: the stand-in never converts a free-trial code.
                sendJson(exchange, 403, error(403, "Free-trial activation codes are not accepted by this server."));
                return;
            }
            String failure = authenticate(exchange, path, method);
            if (failure != null) {
                sendJson(exchange, 401, error(401, failure));
                return;
            }
            if (body == null) {
                sendJson(exchange, 413, error(413, "The file exceeds the maximum file size of 1 MB."));
                return;
            }
            route(exchange, method, command, body);
        } catch (RuntimeException e) {
            sendJson(exchange, 500, error(500, "Internal error: " + e));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String command, byte[] body) throws IOException {
        Matcher results = RESULTS_COMMAND.matcher(command);
        Matcher cancel = CANCEL_COMMAND.matcher(command);
        if (command.equals("scans/java") || command.equals("scans/javascript")) {
            if (requireMethod(exchange, method, "POST")) {
                upload(exchange, command.equals("scans/javascript"), body);
            }
        } else if (results.matches()) {
            if (requireMethod(exchange, method, "GET")) {
                poll(exchange, results.group(1));
            }
        } else if (cancel.matches()) {
            if (requireMethod(exchange, method, "PUT")) {
                cancel(exchange, cancel.group(1));
            }
        } else if (command.equals("user/metadata")) {
            if (requireMethod(exchange, method, "GET")) {
                sendJson(exchange, 200, USER_METADATA);
            }
        } else {
            sendJson(exchange, 404, error(404, "No such API path: " + command));
        }
    }

    private static boolean requireMethod(HttpExchange exchange, String method, String expected) throws IOException {
        if (expected.equals(method)) {
            return true;
        }
        exchange.getResponseHeaders().set("Allow", expected);
        sendJson(exchange, 405, error(405, "Use " + expected + " here."));
        return false;
    }

    /**
     * Checks the Authorization header the way the client signs it: ClientCryptoLib.createSigningData over the
     * id, the host without port, the decoded path without query and the method. Null when it verifies, else
     * the reason.
     */
    private String authenticate(HttpExchange exchange, String path, String method) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.isBlank()) {
            return "Missing Authorization header.";
        }
        int space = header.indexOf(' ');
        if (space < 0) {
            return "Malformed Authorization header.";
        }
        String scheme = header.substring(0, space);
        Map<String, String> params = new HashMap<>();
        for (String part : header.substring(space + 1).split(",")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                params.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            }
        }
        String id = params.get("id");
        String timestamp = params.get("ts");
        String nonce = params.get("nonce");
        String signature = params.get("sig");
        if (id == null || timestamp == null || nonce == null || signature == null) {
            return "Malformed Authorization header: id, ts, nonce and sig are required.";
        }
        if (!state.apiId.equalsIgnoreCase(id)) {
            return "Unknown API id.";
        }
        String host = hostWithoutPort(exchange.getRequestHeaders().getFirst("Host"));
        if (host == null) {
            return "Missing Host header.";
        }
        String data = ClientCryptoLib.createSigningData(id, host, path, method);
        try {
            if (!ServerCryptoLib.verifySignature(scheme, state.apiSecret, timestamp, data, nonce, signature)) {
                return "The request signature does not match.";
            }
        } catch (KeySigningException e) {
            return "The request could not be verified: " + e.getMessage() + ".";
        } catch (IllegalArgumentException | GeneralSecurityException | UnsupportedEncodingException e) {
            return "Invalid Authorization header: " + e.getMessage() + ".";
        }
        return null;
    }

    /** The host part of a Host header, as java.net.URI.getHost() gives it on the client (IPv6 in brackets). */
    static String hostWithoutPort(String hostHeader) {
        if (hostHeader == null || hostHeader.isBlank()) {
            return null;
        }
        String host = hostHeader.trim();
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end > 0 ? host.substring(0, end + 1) : host;
        }
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    private void upload(HttpExchange exchange, boolean javascript, byte[] body) throws IOException {
        byte[] file = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"), "file");
        if (file == null) {
            sendJson(exchange, 400, error(400, "Expected a multipart/form-data body with a part named 'file'."));
            return;
        }
        if (file.length > MAX_UPLOAD_BYTES) {
            sendJson(exchange, 413, error(413, "The file exceeds the maximum file size of 1 MB."));
            return;
        }
        String results = ScanAnalyzer.analyze(javascript, file, exchange.getRequestHeaders().getFirst("FILES-TO-SCAN"));
        String scanId = UUID.randomUUID().toString().replace("-", "");
        scans.put(scanId, new Scan(results));
        sendJson(exchange, 202, Json.createObjectBuilder()
                .add("_links", Json.createObjectBuilder().add("result",
                        Json.createObjectBuilder().add("href", "results/" + scanId)))
                .build().toString());
    }

    /** The scan of that id, or null once a 404 has been sent. */
    private Scan findScan(HttpExchange exchange, String scanId) throws IOException {
        Scan scan = scans.get(scanId);
        if (scan == null) {
            sendJson(exchange, 404, error(404, "No scan with id " + scanId + "."));
        }
        return scan;
    }

    private void poll(HttpExchange exchange, String scanId) throws IOException {
        Scan scan = findScan(exchange, scanId);
        if (scan == null) {
            return;
        }
        int code;
        String body;
        synchronized (scan) {
            if (scan.cancelled) {
                code = 410;
                body = error(410, "The scan was cancelled.");
            } else if (++scan.polls == 1) {
                code = 202;
                body = Json.createObjectBuilder().add("scan_id", scanId).add("scan_status", "IN_PROGRESS").build()
                        .toString();
            } else {
                scan.delivered = true;
                code = 200;
                body = scan.results;
            }
        }
        sendJson(exchange, code, body);
    }

    private void cancel(HttpExchange exchange, String scanId) throws IOException {
        Scan scan = findScan(exchange, scanId);
        if (scan == null) {
            return;
        }
        boolean cancelled;
        synchronized (scan) {
            cancelled = !scan.delivered;
            scan.cancelled |= cancelled;
        }
        if (cancelled) {
            sendJson(exchange, 200, Json.createObjectBuilder().add("scan_id", scanId).add("scan_status", "CANCELLED")
                    .build().toString());
        } else {
            sendJson(exchange, 410, error(410, "The results were already delivered; the scan can no longer be cancelled."));
        }
    }

    /** The content of the named part of a multipart/form-data body, or null. */
    static byte[] filePart(byte[] body, String contentType, String partName) {
        Matcher boundaryMatch = contentType == null ? null
                : Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(contentType);
        if (boundaryMatch == null || !boundaryMatch.find()) {
            return null;
        }
        String boundary = boundaryMatch.group(2) != null ? boundaryMatch.group(2) : boundaryMatch.group(1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?im)^content-disposition:.*?[;\\s]name=\"([^\"]*)\"");
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                break;
            }
            Matcher partNameMatch = name.matcher(headers);
            if (partNameMatch.find() && partNameMatch.group(1).equals(partName)) {
                return Arrays.copyOfRange(body, contentStart, contentEnd);
            }
            position = contentEnd + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The whole request body, or null when it is larger than MAX_BODY_BYTES (the rest is read and dropped). */
    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        boolean tooLarge = false;
        for (int read; (read = in.read(buffer)) != -1;) {
            if (out.size() + read > MAX_BODY_BYTES) {
                tooLarge = true;
            } else {
                out.write(buffer, 0, read);
            }
        }
        return tooLarge ? null : out.toByteArray();
    }

    private static String error(int code, String message) {
        return Json.createObjectBuilder().add("http_code", code).add("message", message).build().toString();
    }

    private static void sendJson(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, JSON, body);
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- Guidance listener ----------------------------------------------------------------------------------

    private void handleGuidance(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            Matcher matcher = GUIDANCE_PATH.matcher(exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                send(exchange, 405, HTML, "<!DOCTYPE html>\n<html><body><p>Use GET.</p></body></html>\n");
            } else if (!matcher.matches()) {
                send(exchange, 404, HTML, "<!DOCTYPE html>\n<html><body><p>No such page.</p></body></html>\n");
            } else {
                send(exchange, 200, HTML, guidancePage(Integer.parseInt(matcher.group(1))));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * A guidance page in the layout IssueDetailsViewPart rewrites: the title in a td of class
     * "protected-tag-title" inside a table row (the view inserts its "Protected" cell before it), then sections
     * that each start with an h3 on a line of its own (the view puts its summary before the first h3, dropping
     * the character before it).
     */
    static String guidancePage(int cweId) {
        ScanAnalyzer.Cwe cwe = ScanAnalyzer.CWES.get(cweId);
        String title = "CWE-" + cweId + (cwe != null ? ": " + cwe.name() : "");
        String description = cwe != null ? cwe.description()
                : "This weakness is described in the Common Weakness Enumeration under the id " + cweId
                        + ". Review the flagged code, validate the data that reaches it and prefer the safe APIs"
                        + " of the platform.";
        return "<!DOCTYPE html>\n"
                + "<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + ScanAnalyzer.html(title) + "</title>\n</head>\n"
                + "<body>\n"
                + "<table class=\"protected-tag-table\">\n<tr>\n"
                + "<td class=\"protected-tag-title\"><h1>" + ScanAnalyzer.html(title) + "</h1></td>\n"
                + "</tr>\n</table>\n"
                + "<h3>Description</h3>\n"
                + "<p>" + ScanAnalyzer.html(description) + "</p>\n"
                + "<h3>References</h3>\n"
                + "<p><a href=\"https://cwe.mitre.org/data/definitions/" + cweId + ".html\">CWE-" + cweId + "</a></p>\n"
                + "</body>\n</html>\n";
    }
}
