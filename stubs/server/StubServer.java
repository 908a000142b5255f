/*
 * Stub server: every server the app calls, on this machine (127.0.0.1, HTTPS on 443, HTTP on 80;
 * stubs/hosts maps the host names here, the certificate is made by the build into target/stub-tls).
 *   api.pelledex365.example     backend: user exists, add-in availability, status message,
 *                               push document(s) to email, telemetry
 *   portal.docvault.example     DocVault portal: login URL
 *   auth.docvault.example       DocVault sign-in page (redirects with authcode=...), logout page,
 *                               service endpoint
 *   services.docvault.example   DocVault service: token, user, workspace upload, direct multipart
 *                               upload, index collection (auth.capture.example, the app's default,
 *                               is answered the same way)
 *   apps.pelledex365.example    third-party apps: allowed, list, login URL / username-password
 *                               sign-in, sign-in page (redirects with authCode=...), access token, upload
 *   processing.capture.example  PDF processing (HTTP): TIFF blobs read from Azurite -> one PDF, base64
 * Users, libraries, apps and credentials come from the data file (stubs/stub-data.json); requests are
 * checked against it, and what the app sends is kept in memory.
 *
 * Run: java -cp <gson jar> stubs/server/StubServer.java stubs/stub-data.json <keystore.p12> <password>
 * (the tests and the start do it through src/test/java/com/pelledex/pelledex365/StubServices.java).
 *
 * For tests: GET /stub/state (any host, either port) answers what the server holds, as JSON:
 *   statuses           {email: [status message, ...]}
 *   telemetry          {email: [{"key": event, "value": {...}}, ...]}   (email = value.email)
 *   attachments        {email: [{"blobName", "fileName", "size"}, ...]}
 *   workspace          {DocVault userName: [{"documentName", "documentType", "size", "content" (base64)}]}
 *   libraryUploads     {DocVault userName: [{"uploadJson", "fileName", "size", "content"}]}
 *   indexRequests      {DocVault userName: [libraryId of each index collection answered, ...]}
 *   thirdPartyUploads  {appId: [{"user", "uploadJson", "metadata", "groupId", "lastGroup", "fileName",
 *                        "size", "content"}]}
 *   pdfs               [{"blobNames": [...], "pages": n}]
 * GET /stub/ping answers "ok". Refusals are answered with a 4xx status and a plain-text reason.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static JsonObject data;
    static final Map<String, Object> state = new LinkedHashMap<>();
    static final List<Object> pdfs = new ArrayList<>();
    /** DocVault: authorization code -> user, access token -> user. */
    static final Map<String, JsonObject> codes = new HashMap<>(), tokens = new HashMap<>();
    /** Third-party apps: code / access token -> {appId, username}. */
    static final Map<String, String[]> appCodes = new HashMap<>(), appTokens = new HashMap<>();

    /** A refusal: answered with its status and message. */
    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        for (String kind : List.of("statuses", "telemetry", "attachments", "workspace", "libraryUploads", "indexRequests", "thirdPartyUploads")) {
            state.put(kind, new TreeMap<String, List<Object>>());
        }
        state.put("pdfs", pdfs);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // one thread for both: requests are handled one at a time
        java.util.concurrent.ExecutorService one = Executors.newSingleThreadExecutor();
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(one);
            server.start();
        }
        System.out.println("stub server on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP)");
    }

    static void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            try {
                route(ex, ex.getRequestMethod(), path, form(ex.getRequestURI().getRawQuery()), body);
            } catch (Fail f) {
                reply(ex, f.status, "text/plain; charset=utf-8", f.getMessage().getBytes(UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + ex.getResponseCode());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) throws Exception {
        if (path.startsWith("/api/apps/loginurl/")) {
            appLogin(ex, method, path.substring("/api/apps/loginurl/".length()));
            return;
        }
        if (path.startsWith("/apps/signin/")) {
            appSignIn(ex, method, path.substring("/apps/signin/".length()), body);
            return;
        }
        switch (method + " " + path) {
            case "GET /stub/state" -> json(ex, 200, state);
            case "GET /stub/ping" -> reply(ex, 200, "text/plain", "ok".getBytes(UTF_8));

            // backend
            case "GET /api/research/mobilecapture.asmx/UserExists" ->
                    json(ex, 200, Map.of("exists", find(data.getAsJsonObject("backend"), "users", "email", param(query, "email")) != null));
            case "GET /api/research/mobilecapture.asmx/CheckUserAvailability" ->
                    json(ex, 200, Map.of("available", backendUser(param(query, "email")).get("addinOnline").getAsBoolean()));
            case "POST /api/research/mobilecapture.asmx/statusMessage" -> {
                Map<String, String> f = form(new String(body, UTF_8));
                backendUser(param(f, "email"));
                List<Object> statuses = kept("statuses", f.get("email"));
                statuses.add(param(f, "message"));
                json(ex, 200, Map.of("messages", statuses.size()));
            }
            case "POST /api/research/mobileCapture.asmx/pushDocumentToEmail" -> attach(ex, form(new String(body, UTF_8)), "blobName", "fileName");
            case "POST /api/research/mobileCapture.asmx/pushDocumentsToEmail" -> attach(ex, form(new String(body, UTF_8)), "blobNames", "fileNames");
            case "POST /api/telemetry" -> {
                JsonObject log = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
                check(log.has("key") && log.has("value"), 400, "A log needs key and value");
                List<Object> logs = kept("telemetry", log.getAsJsonObject("value").get("email").getAsString());
                logs.add(log);
                json(ex, 200, Map.of("logs", logs.size()));
            }

            // DocVault
            case "POST /api/auth/loginurl" -> {
                JsonObject b = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
                check(dv("clientId").equals(b.has("ClientId") ? b.get("ClientId").getAsString() : null), 400, "Unknown client");
                json(ex, 200, Map.of("url", dv("authUrl") + "/oauth2/authorize?client_id=" + dv("clientId")));
            }
            case "GET /oauth2/authorize" -> {
                check(dv("clientId").equals(query.get("client_id")), 400, "Unknown client");
                html(ex, 200, signInPage("DocVault sign-in", "/oauth2/authorize", dv("clientId"), ""));
            }
            case "POST /oauth2/authorize" -> {
                Map<String, String> f = form(new String(body, UTF_8));
                check(dv("clientId").equals(f.get("client_id")), 400, "Unknown client");
                JsonObject user = find(data.getAsJsonObject("docvault"), "users", "userName", f.get("username"));
                if (user == null || !user.get("password").getAsString().equals(f.get("password"))) {
                    html(ex, 401, signInPage("DocVault sign-in", "/oauth2/authorize", dv("clientId"), "Wrong user name or password."));
                    return;
                }
                String code = newId();
                codes.put(code, user);
                redirect(ex, dv("authUrl") + "/oauth2/signedin?authcode=" + code);
            }
            case "GET /oauth2/signedin" -> html(ex, 200, page("Signed in", "You are signed in to DocVault."));
            case "GET /oauth2/logout.aspx" -> redirect(ex, dv("authUrl") + "/oauth2/signedout?logout_success_state=true");
            case "GET /oauth2/signedout" -> html(ex, 200, page("Signed out", "You are signed out of DocVault."));
            case "POST /api/auth/serviceendpoint" -> {
                client(ex.getRequestHeaders().getFirst("client_id"), ex.getRequestHeaders().getFirst("client_secret"));
                check(codes.containsKey(ex.getRequestHeaders().getFirst("oauth_code")), 401, "Unknown authorization code");
                json(ex, 200, Map.of("serviceEndpointUri", dv("serviceEndpointUri")));
            }
            case "POST /oauth2/token" -> {
                Map<String, String> f = form(new String(body, UTF_8));
                check("authorization_code".equals(f.get("grant_type")), 400, "unsupported_grant_type");
                client(f.get("client_id"), f.get("client_secret"));
                JsonObject user = codes.remove(f.get("code"));
                check(user != null, 400, "invalid_grant");
                String accessToken = newId();
                tokens.put(accessToken, user);
                json(ex, 200, Map.of("access_token", accessToken, "refresh_token", newId(), "expires_in", 3600));
            }
            case "GET /api/users/me" -> {
                JsonObject user = docVaultUser(ex);
                json(ex, 200, Map.of("userName", user.get("userName").getAsString(), "id", user.get("id").getAsString()));
            }
            case "POST /api/workspace/documents" -> {
                JsonObject user = docVaultUser(ex);
                JsonObject b = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
                String content = b.get("content").getAsString();
                List<Object> documents = kept("workspace", user.get("userName").getAsString());
                documents.add(Map.of("documentName", b.get("documentName").getAsString(), "documentType", b.get("documentType").getAsString(),
                        "size", Base64.getDecoder().decode(content).length, "content", content));
                json(ex, 200, Map.of("documents", documents.size()));
            }
            case "POST /api/documents/upload" -> {
                JsonObject user = docVaultUser(ex);
                Multipart m = multipart(ex, body);
                List<Object> uploads = kept("libraryUploads", user.get("userName").getAsString());
                uploads.add(Map.of("uploadJson", JsonParser.parseString(param(m.fields, "uploadJson")), "fileName", m.fileName,
                        "size", m.file.length, "content", Base64.getEncoder().encodeToString(m.file)));
                json(ex, 200, Map.of("documents", uploads.size()));
            }
            case "GET /api/indexes/collection" -> {
                JsonObject user = docVaultUser(ex);
                check(dv("apiKey").equals(ex.getRequestHeaders().getFirst("api_key")), 401, "Unknown API key");
                JsonObject library = find(data.getAsJsonObject("docvault"), "libraries", "id", param(query, "libraryId"));
                check(library != null, 404, "No library " + query.get("libraryId"));
                kept("indexRequests", user.get("userName").getAsString()).add(library.get("id").getAsString());
                json(ex, 200, library.get("indexes"));
            }

            // third-party apps
            case "GET /api/apps/allowed" -> json(ex, 200, Map.of("allowed", apps().get("allowed").getAsBoolean()));
            case "GET /api/apps" -> {
                mobileKey(ex);
                JsonArray list = new JsonArray();
                for (JsonElement app : apps().getAsJsonArray("list")) {
                    JsonObject shown = app.getAsJsonObject().deepCopy();
                    shown.remove("users");
                    list.add(shown);
                }
                json(ex, 200, list);
            }
            case "GET /apps/loginsuccess" -> html(ex, 200, page("Signed in", "You are signed in."));
            case "POST /api/apps/accesstoken" -> {
                mobileKey(ex);
                JsonObject b = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
                String[] who = appCodes.remove(b.get("authCode").getAsString());
                check(who != null && who[0].equals(b.get("appId").getAsString()), 401, "Unknown authorization code");
                String accessToken = newId();
                appTokens.put(accessToken, who);
                json(ex, 200, Map.of("accessToken", accessToken));
            }
            case "POST /api/apps/upload" -> {
                mobileKey(ex);
                String[] who = appTokens.get(bearer(ex));
                check(who != null, 401, "Unknown access token");
                Multipart m = multipart(ex, body);
                check(who[0].equals(m.fields.get("appId")), 403, "The access token is for another app");
                List<Object> uploads = kept("thirdPartyUploads", who[0]);
                uploads.add(Map.of("user", who[1], "uploadJson", JsonParser.parseString(param(m.fields, "uploadJson")),
                        "metadata", param(m.fields, "metadata"), "groupId", param(m.fields, "groupId"), "lastGroup", param(m.fields, "lastGroup"),
                        "fileName", m.fileName, "size", m.file.length, "content", Base64.getEncoder().encodeToString(m.file)));
                json(ex, 200, Map.of("documents", uploads.size()));
            }

            // PDF processing
            case "POST /api/intel" -> {
                JsonObject b = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
                check("PDF-CREATION".equals(b.get("Task").getAsString()), 400, "Unknown task");
                List<String> names = List.of(b.getAsJsonObject("TaskBody").get("BlobNames").getAsString().split(","));
                List<BufferedImage> images = new ArrayList<>();
                for (String name : names) {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(blob(name)));
                    check(image != null, 400, name + " is not an image");
                    images.add(image);
                }
                byte[] pdf = pdf(images);
                pdfs.add(Map.of("blobNames", names, "pages", images.size()));
                reply(ex, 200, "text/plain", Base64.getEncoder().encodeToString(pdf).getBytes(UTF_8));
            }
            default -> throw new Fail(404, "No " + method + " " + path);
        }
    }

    static void attach(HttpExchange ex, Map<String, String> f, String blobsKey, String namesKey) throws Exception {
        backendUser(param(f, "email"));
        String[] blobs = param(f, blobsKey).split(","), names = param(f, namesKey).split(",");
        check(blobs.length == names.length, 400, blobsKey + " and " + namesKey + " differ in length");
        List<Object> attached = new ArrayList<>();
        for (int i = 0; i < blobs.length; i++) {
            attached.add(Map.of("blobName", blobs[i], "fileName", names[i], "size", blob(blobs[i]).length));
        }
        kept("attachments", f.get("email")).addAll(attached);
        json(ex, 200, Map.of("attached", attached.size()));
    }

    static void appLogin(HttpExchange ex, String method, String appId) throws Exception {
        mobileKey(ex);
        JsonObject app = find(apps(), "list", "id", appId);
        check(app != null, 404, "No app " + appId);
        int authType = app.get("authType").getAsInt();
        if (method.equals("GET")) {
            check(authType == 2, 400, "This app signs in with username and password");
            json(ex, 200, Map.of("url", apps().get("baseUrl").getAsString() + "/apps/signin/" + appId));
            return;
        }
        check(authType == 1, 400, "This app signs in on its own page");
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        check(authorization != null && authorization.startsWith("Basic "), 401, "Username and password needed");
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2);
        JsonObject user = find(app, "users", "username", credentials[0]);
        check(user != null && credentials.length == 2 && user.get("password").getAsString().equals(credentials[1]), 401, "Wrong username or password");
        String accessToken = newId();
        appTokens.put(accessToken, new String[] {appId, credentials[0]});
        json(ex, 200, Map.of("accessToken", accessToken));
    }

    static void appSignIn(HttpExchange ex, String method, String appId, byte[] body) throws Exception {
        JsonObject app = find(apps(), "list", "id", appId);
        check(app != null && app.get("authType").getAsInt() == 2, 404, "No sign-in page for app " + appId);
        String title = app.get("name").getAsString() + " sign-in";
        if (method.equals("GET")) {
            html(ex, 200, signInPage(title, "/apps/signin/" + appId, null, ""));
            return;
        }
        Map<String, String> f = form(new String(body, UTF_8));
        JsonObject user = find(app, "users", "username", f.get("username"));
        if (user == null || !user.get("password").getAsString().equals(f.get("password"))) {
            html(ex, 401, signInPage(title, "/apps/signin/" + appId, null, "Wrong username or password."));
            return;
        }
        String code = newId();
        appCodes.put(code, new String[] {appId, f.get("username")});
        redirect(ex, apps().get("baseUrl").getAsString() + "/apps/loginsuccess?authCode=" + code);
    }

    // ---- data file and state

    static String dv(String key) {
        return data.getAsJsonObject("docvault").get(key).getAsString();
    }

    static JsonObject apps() {
        return data.getAsJsonObject("apps");
    }

    /** The element of owner[array] whose key is value, or null. */
    static JsonObject find(JsonObject owner, String array, String key, String value) {
        for (JsonElement e : owner.getAsJsonArray(array)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject backendUser(String email) throws Fail {
        JsonObject user = find(data.getAsJsonObject("backend"), "users", "email", email);
        check(user != null, 404, "No user " + email);
        return user;
    }

    static void client(String id, String secret) throws Fail {
        check(dv("clientId").equals(id) && dv("clientSecret").equals(secret), 401, "Unknown client or wrong client secret");
    }

    static String bearer(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.toLowerCase().startsWith("bearer ") ? authorization.substring(7) : "";
    }

    static JsonObject docVaultUser(HttpExchange ex) throws Fail {
        JsonObject user = tokens.get(bearer(ex));
        check(user != null, 401, "Unknown access token");
        return user;
    }

    static void mobileKey(HttpExchange ex) throws Fail {
        check(apps().get("mobileKey").getAsString().equals(ex.getRequestHeaders().getFirst("mobile_key")), 401, "Unknown mobile key");
    }

    @SuppressWarnings("unchecked")
    static List<Object> kept(String kind, String key) {
        return ((Map<String, List<Object>>) state.get(kind)).computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** A blob of the app's container in Azurite (the container allows anonymous blob reads). */
    static byte[] blob(String name) throws Exception {
        JsonObject storage = data.getAsJsonObject("storage");
        URL url = new URL(storage.get("blobEndpoint").getAsString() + "/" + storage.get("container").getAsString() + "/" + name);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        check(connection.getResponseCode() == 200, 404, "No blob " + name + " in storage");
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static void check(boolean ok, int status, String message) throws Fail {
        if (!ok) {
            throw new Fail(status, message);
        }
    }

    static String param(Map<String, String> params, String name) throws Fail {
        check(params.get(name) != null, 400, "Missing " + name);
        return params.get(name);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- requests and answers

    static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return params;
    }

    static class Multipart {
        final Map<String, String> fields = new HashMap<>();
        String fileName;
        byte[] file;
    }

    static Multipart multipart(HttpExchange ex, byte[] body) throws Fail {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        check(type != null && type.startsWith("multipart/form-data") && type.contains("boundary="), 400, "Not multipart/form-data");
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        Multipart m = new Multipart();
        int at = indexOf(all, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= all.length && all[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(all, delimiter, start);
            check(next > 0, 400, "Unterminated multipart body");
            int split = indexOf(all, "\r\n\r\n".getBytes(ISO_8859_1), start);
            String headers = new String(all, start, split - start, ISO_8859_1);
            byte[] content = Arrays.copyOfRange(all, split + 4, next);
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                m.fileName = fileName;
                m.file = content;
            } else {
                m.fields.put(attribute(headers, "name"), new String(content, UTF_8));
            }
            at = next;
        }
        check(m.file != null, 400, "No file part");
        return m;
    }

    static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, int status, Object value) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(UTF_8));
    }

    static void html(HttpExchange ex, int status, String page) throws IOException {
        reply(ex, status, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + text + "</body></html>";
    }

    static String signInPage(String title, String action, String clientId, String error) {
        return page(title, (error.isEmpty() ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + action + "\">"
                + (clientId == null ? "" : "<input type=\"hidden\" name=\"client_id\" value=\"" + clientId + "\">")
                + "<p><label>User name <input name=\"username\"></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    // ---- PDF: one page per image, each image a JPEG (DCTDecode) scaled to an A4-wide page

    static byte[] pdf(List<BufferedImage> images) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        out.writeBytes("%PDF-1.4\n".getBytes(ISO_8859_1));
        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(out, offsets, "<< /Type /Pages /Kids [ " + kids + "] /Count " + images.size() + " >>", null);
        for (int i = 0; i < images.size(); i++) {
            BufferedImage image = images.get(i);
            int w = image.getWidth(), h = image.getHeight();
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(image, 0, 0, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpg", jpeg);
            String pageW = "595", pageH = String.format(java.util.Locale.ROOT, "%.2f", 595.0 * h / w);
            byte[] draw = ("q " + pageW + " 0 0 " + pageH + " 0 0 cm /Im Do Q").getBytes(ISO_8859_1);
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageW + " " + pageH + "] /Resources << /XObject << /Im "
                    + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>", null);
            object(out, offsets, "<< /Length " + draw.length + " >>", draw);
            object(out, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray());
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(tail.toString().getBytes(ISO_8859_1));
        return out.toByteArray();
    }

    static void object(ByteArrayOutputStream out, List<Integer> offsets, String dictionary, byte[] stream) {
        offsets.add(out.size());
        out.writeBytes((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes(ISO_8859_1));
        if (stream != null) {
            out.writeBytes("stream\n".getBytes(ISO_8859_1));
            out.writeBytes(stream);
            out.writeBytes("\nendstream\n".getBytes(ISO_8859_1));
        }
        out.writeBytes("endobj\n".getBytes(ISO_8859_1));
    }
}
