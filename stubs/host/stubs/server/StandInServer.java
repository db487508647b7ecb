// Stand-in for the app's web API server, which can't be had (see the class comment).
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import static java.nio.charset.StandardCharsets.*;

/**
 * Stand-in for the app's web API on 127.0.0.1. start() builds irke.sqlite from data/irke.sql, the key
 * files and images its rows name, the update zips (encrypted with the password) and the storage
 * objects (remote_files_catalogo/, remote_files_beta/, images/).
 */
public class StandInServer {
    /** A received upload. */
    public record Upload(String serialNumber, String type, String fileName, byte[] content) { }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    /** "path?query" of each request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final int port;
    private final String password;
    private final File data, work, storage, cat;
    private final String dbVersion = "2", imgVersion = "2";
    private volatile int uploadStatus = 200;
    private HttpServer http;
    private Connection db;

    private StandInServer(int port, String zipPassword, File dataDir, File storageDir) throws IOException {
        this.port = port;
        password = zipPassword;
        data = dataDir;
        work = Files.createTempDirectory("standin").toFile();
        storage = storageDir;
        cat = new File(work, "db/irke.sqlite");
    }

    /**
     * Port of MYSILCAREMOTE_BASE_URL, zip password MYSILCAREMOTE_ZIP_PASSWORD, storage folder
     * MYSILCAREMOTE_STORAGE_DIR (all three from the environment); data from stubs/host/data.
     */
    public static StandInServer fromSettings() throws IOException {
        return new StandInServer(URI.create(System.getenv("MYSILCAREMOTE_BASE_URL")).getPort(), System.getenv("MYSILCAREMOTE_ZIP_PASSWORD"),
                new File("stubs/host/data"), new File(System.getenv("MYSILCAREMOTE_STORAGE_DIR")));
    }

    public synchronized void start() throws Exception {
        prepareData();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        http.start();
    }

    public synchronized void stop() throws SQLException {
        http.stop(0);
        db.close();
    }

    private String getBaseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
    public File getStorageDir() { return storage; }
    public void registerSerial(String serial) { registrations.put(serial.toUpperCase(), Map.of("serial_number", serial)); }
    /** The stored registration form, or null. */
    public Map<String, String> getRegistration(String serial) { return registrations.get(serial.toUpperCase()); }
    public void addNews(int id, String date, String title, String text, String language) throws SQLException {
        sql("INSERT INTO News (id, date, title, text, language) VALUES (?, ?, ?, ?, ?)", id, date, title, text, language);
    }
    /** Next uploads answer this HTTP status; 200 resets. */
    public void setUploadFailure(int httpStatus) { uploadStatus = httpStatus; }

    private void prepareData() throws Exception {
        File bin = new File(work, "db/bin"), img = new File(work, "img/images");
        bin.mkdirs();
        db = DriverManager.getConnection("jdbc:sqlite:" + cat);
        for (String st : new String(Files.readAllBytes(new File(data, "irke.sql").toPath()), UTF_8)
                .replaceAll("(?m)^--.*$", "").split(";\\s*\n"))
            if (!st.isBlank()) sql(st);
        for (String n : names("KD_FILENAME FROM Irke")) keyFile(new File(bin, n + ".bin"));
        for (String n : names("KD_FILENAME FROM Irke UNION SELECT FLIP_KEY FROM Irke UNION SELECT FLIP_KEY_ILCO FROM Irke"
                + " UNION SELECT MODULAR_KEY FROM Irke UNION SELECT MINI_KD_FILENAME FROM Irke")) png(new File(img, n + ".png"), n);
        for (String n : names("MINI_KD_FILENAME FROM Irke")) keyFile(new File(storage, "remote_files_catalogo/" + n));
        for (String n : names("FILENAME FROM Beta")) keyFile(new File(storage, "remote_files_beta/" + n));
        for (String n : names("BRADAVEL_IMG FROM Beta")) png(new File(storage, "images/" + n), n);
        zip(new File(work, "db.zip"), cat, bin);
        zip(new File(work, "images.zip"), null, img);
    }

    /** Runs one statement with its values bound; the rows of a query. */
    private synchronized List<Object[]> sql(String sql, Object... args) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            if (s.execute()) try (ResultSet r = s.getResultSet()) {
                for (int n = r.getMetaData().getColumnCount(); r.next(); ) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) row[i] = r.getObject(i + 1);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private Set<String> names(String select) throws SQLException {
        Set<String> out = new TreeSet<>();
        for (Object[] r : sql("SELECT " + select)) if (r[0] != null && !r[0].toString().isEmpty()) out.add(r[0].toString());
        return out;
    }

    /** 4096 bytes, the same for the same name. */
    private static void keyFile(File f) throws IOException {
        byte[] b = new byte[4096];
        new Random(f.getName().hashCode()).nextBytes(b);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    /** A 16x16 image of one colour taken from the name. */
    private static void png(File f, String name) throws IOException {
        BufferedImage im = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) im.setRGB(i % 16, i / 16, name.hashCode());
        f.getParentFile().mkdirs();
        ImageIO.write(im, "png", f);
    }

    private void zip(File out, File file, File folder) throws Exception {
        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword(password);
        ZipFile z = new ZipFile(out);
        if (file != null) z.addFile(file, p);
        z.addFolder(folder, p);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requests.add(path + "?" + ex.getRequestURI().getQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            switch (path.replaceFirst(".*/api/v1/", "")) {
                case "registration/status" -> status(ex, q.get("serialNumber"));
                case "registration/set" -> register(ex, parse(new String(body, UTF_8)));
                case "update/news" -> news(ex, q);
                case "file/obp" -> obp(ex, q);
                case "update/status" -> updates(ex, q);
                case "file/upload" -> upload(ex, body);
                default -> file(ex, path.matches("/files/(db|images).zip") ? new File(work, path.substring(7))
                        : path.startsWith("/files/obp/") ? obpFile(path.substring(11))
                        : path.equals("/files/tutorial.pdf") ? new File(data, "tutorial.pdf") : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, fail("server_error"));
        }
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static boolean validSerial(String s) { return s != null && s.matches("[A-Za-z0-9_-]{1,40}"); }

    private static Map<String, Object> ok(Map<String, Object> response) { return Map.of("status", "ok", "response", response); }
    private static Map<String, Object> fail(String key) { return Map.of("status", "fail", "errors", Map.of("error", key)); }

    private void status(HttpExchange ex, String serial) throws IOException {
        json(ex, 200, !validSerial(serial) ? fail("device.not_valid")
                : ok(Map.of("registration", registrations.containsKey(serial.toUpperCase()))));
    }

    private void register(HttpExchange ex, Map<String, String> f) throws IOException {
        String error = Arrays.stream(new String[] {"name", "surname", "email", "companyname", "address", "country", "city", "serial_number"})
                .anyMatch(k -> f.getOrDefault(k, "").isBlank()) ? "registration.empty_fields"
                : !"true".equals(f.get("accept_privacy")) ? "registration.privacy_not_accepted"
                : !f.get("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}") ? "registration.email_not_valid"
                : !validSerial(f.get("serial_number")) ? "device.not_valid" : null;
        if (error == null) registrations.put(f.get("serial_number").toUpperCase(), f);
        json(ex, 200, error != null ? fail(error) : ok(Map.of("registration", true)));
    }

    private void news(HttpExchange ex, Map<String, String> q) throws Exception {
        if (!validSerial(q.get("serialNumber"))) { json(ex, 200, fail("device.not_valid")); return; }
        List<Map<String, Object>> news = new ArrayList<>();
        for (Object[] r : sql("SELECT id, date, title, text, language FROM News WHERE CAST(date AS INTEGER) > ? AND language = ?"
                + " ORDER BY date, id", version(q.get("LastNewsRecieved")), q.getOrDefault("Language", "EN").toUpperCase()))
            news.add(Map.of("id", r[0], "date", r[1], "newstitle", r[2], "newsText", r[3], "language", r[4]));
        json(ex, 200, ok(Map.of("news", news)));
    }

    private File obpFile(String name) {
        File f = new File(data, "obp/" + name + ".html");
        return name != null && name.matches("[A-Za-z0-9_-]+") && f.isFile() ? f : null;
    }

    private void obp(HttpExchange ex, Map<String, String> q) throws IOException {
        String name = q.get("obp");
        json(ex, 200, !validSerial(q.get("serialNumber")) ? fail("device.not_valid") : obpFile(name) == null ? fail("file.obp_not_valid")
                : ok(Map.of("obp_file", getBaseUrl() + "files/obp/" + name)));
    }

    private static long version(String v) {
        try { return Long.parseLong(v.trim()); } catch (RuntimeException e) { return 0; }
    }

    private void updates(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!validSerial(q.get("serialNumber"))) { json(ex, 200, fail("device.not_valid")); return; }
        Map<String, Object> r = new LinkedHashMap<>();
        offer(r, "database", q.get("db_version"), dbVersion, "db.zip");
        offer(r, "image", q.get("img_version"), imgVersion, "images.zip");
        json(ex, 200, ok(r));
    }

    /** Names the zip when the app's version is older than the one held. */
    private void offer(Map<String, Object> r, String key, String app, String held, String zip) {
        if (version(app) < version(held)) {
            r.put(key + "_version", held);
            r.put(key + "_file", getBaseUrl() + "files/" + zip);
        }
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type"), fileName = null;
        Map<String, String> parts = new HashMap<>();
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b >= 0) {
            String all = new String(body, ISO_8859_1), sep = "--" + ct.substring(b + 9).replace("\"", "");
            for (String part : all.split(Pattern.quote(sep))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), value = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
                parts.put(attr(head, "name"), value);
                if ("file".equals(attr(head, "name"))) fileName = attr(head, "filename");
            }
        }
        String serial = parts.get("serialNumber"), type = parts.get("type"), content = parts.get("file");
        boolean good = uploadStatus == 200 && validSerial(serial) && type != null && content != null;
        if (good) uploads.add(new Upload(serial, type, fileName, content.getBytes(ISO_8859_1)));
        json(ex, uploadStatus, good ? ok(Map.of("upload", fileName)) : fail("server_error"));
    }

    private static String attr(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private void json(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(o).getBytes(UTF_8));
    }

    /** Zips, OBP pages and the tutorial, with their Content-Length. */
    private static void file(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, f.getName().endsWith(".zip") ? "application/zip" : "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
