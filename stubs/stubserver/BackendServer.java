// Stand-in for the app's HTTP backend (HttpUrls.IP): a JDK HTTP server on 127.0.0.1 that serves the app's API paths
// (see Api) and the files it keeps. Start: java -cp <classes>:<gson.jar> stubserver.BackendServer [port]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Path dir;
    private final String base;
    private final Api api;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        dir = Files.createTempDirectory("stubserver");
        String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("stubserver.seed", "stubs/stubserver/seed.json"))), UTF_8);
        // Every picture the seed names gets a plain placeholder, so its URL answers.
        Matcher m = Pattern.compile("\\{base\\}/files/([\\w-]+\\.png)").matcher(seed);
        while (m.find()) save(m.group(1), png(m.group(1).hashCode()));
        api = new Api(this, JsonParser.parseString(seed.replace("{base}", base)).getAsJsonObject());
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // temp files only
        }
    }

    /** The last SMS code stored for this phone and event (mobilelogin, bind, changemobile, resetpwd), or null. */
    public String smsCode(String mobile, String event) { return api.lastCode(mobile, event); }

    /** The payment provider's notice that the order the pay endpoint was called with is paid; it takes effect as paid orders do. */
    public void paid(String orderSn) { api.paid(orderSn); }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stubserver listening on " + s.base + "/ (set -Drichcatcloud.api=" + s.base + "/ for the app)");
    }

    void save(String name, byte[] data) {
        try {
            Files.write(dir.resolve(name), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String url(String name) { return base + "/files/" + name; }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The app joins IP (ending in '/') and paths starting with '/', so URLs arrive as //api/..., which java.net.URI
            // would read as a host name: the raw request target is split by hand.
            String raw = ex.getRequestURI().toString();
            int qi = raw.indexOf('?');
            String path = (qi < 0 ? raw : raw.substring(0, qi)).replaceAll("/{2,}", "/");
            if (path.startsWith("/files/")) {
                Path f = dir.resolve(path.substring(7).replaceAll("[^\\w.-]", "_"));
                if (!Files.isRegularFile(f)) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                else send(ex, 200, String.valueOf(URLConnection.guessContentTypeFromName(f.toString())), Files.readAllBytes(f));
                return;
            }
            Api.Req q = new Api.Req();
            String token = ex.getRequestHeaders().getFirst("token"), type = ex.getRequestHeaders().getFirst("Content-Type");
            q.token = token == null ? "" : token.trim();
            form(qi < 0 ? null : raw.substring(qi + 1), q);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type != null && type.toLowerCase().startsWith("multipart/")) multipart(body, type, q);
            else if (type != null && type.toLowerCase().contains("json")) json(new String(body, UTF_8), q);
            else form(new String(body, UTF_8), q);
            JsonElement env = api.call(path, q);
            int status = env == null ? 404 : 200;
            if (env == null) env = Api.o("code", 0, "msg", "接口不存在: " + path, "data", null);
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(env).getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(Api.o("code", 0, "msg", "服务器错误", "data", null)).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(String s, Api.Req q) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static void json(String s, Api.Req q) {
        JsonElement e = JsonParser.parseString(s);
        if (e.isJsonObject()) e.getAsJsonObject().entrySet().forEach(x -> q.p.put(x.getKey(),
                x.getValue().isJsonPrimitive() ? x.getValue().getAsString() : x.getValue().toString()));
    }

    /** multipart/form-data: text fields go to the parameters, the part named "file" is the upload. */
    private static void multipart(byte[] body, String type, Api.Req q) {
        String b = "--" + type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), s = new String(body, ISO_8859_1);
        for (int i = s.indexOf(b); i >= 0 && !s.startsWith("--", i + b.length()); ) {
            int head = s.indexOf("\r\n\r\n", i), next = head < 0 ? -1 : s.indexOf("\r\n" + b, head + 4);
            if (next < 0) return;
            String h = s.substring(i + b.length(), head), name = attr(h, "name"), fn = attr(h, "filename");
            byte[] value = s.substring(head + 4, next).getBytes(ISO_8859_1);
            if (fn != null && "file".equals(name)) {
                q.file = value;
                q.fileName = fn;
            } else if (name != null && fn == null) q.p.put(name, new String(value, UTF_8));
            i = next + 2;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** A 96x96 single-colour PNG; the colour comes from the file name. */
    static byte[] png(int hash) {
        int w = 96, rgb = (hash & 0x7F7F7F) + 0x606060, row = w * 3 + 1;
        byte[] raw = new byte[w * row];
        for (int i = 0; i < raw.length; i++) {
            int x = i % row;
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] td = ByteBuffer.allocate(4 + data.length).put(type.getBytes(ISO_8859_1)).put(data).array();
        CRC32 crc = new CRC32();
        crc.update(td);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(td);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
