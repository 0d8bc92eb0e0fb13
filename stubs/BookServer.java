/*
 * Stand-in for the company's book server (string app_host), which cannot be had here.
 * It answers exactly the calls that Main, GridViewAdapter and OnlineActivity make, from a data
 * folder: <data>/<fup>/company.properties (com_name_tw, com_name_cn, com_name_en) and one folder a
 * book, <data>/<fup>/<bkid>/, holding book.properties (title, bkType, openPwd, previge, version)
 * and its page images <bkid>-<n>_A.jpg.
 *
 * Run: java stubs/BookServer.java <data folder> <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookServer {
    private final File data;
    private final File zips;

    BookServer(File data) throws IOException {
        this.data = data;
        zips = Files.createTempDirectory("bookserver").toFile();
    }

    public static void main(String[] args) throws IOException {
        BookServer books = new BookServer(new File(args[0]));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        http.createContext("/", books::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("book server on port " + args[1] + " serving " + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        // the contact form's path starts with "//", which URI would read as a host
        String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceFirst("^/+", "");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            q.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
        }
        try {
            switch (path) {
                case "getInfoApp.php":
                    reply(ex, 200, "application/json", "bklist".equals(q.get("act"))
                            ? bookList(q.get("fup")) : json(company(q.get("fup"))));
                    break;
                case "api/fbApi.php":
                    reply(ex, 200, "text/plain", api(q, type, body));
                    break;
                case "mobiler/index.php":
                    reply(ex, 200, "text/html; charset=utf-8", reader(q.get("fup"), q.get("bkid")));
                    break;
                case "xform3_client/contact3.php":
                    reply(ex, 200, "text/html; charset=utf-8", contactForm(q.get("fup"), q.get("erpid"), q.get("lang")));
                    break;
                default:
                    File f = path.startsWith("data/") ? new File(data, path.substring(5))
                            : path.startsWith("dl/") ? new File(zips, path.substring(3)) : null;
                    if (f == null || !f.isFile()) throw new IOException("no file " + path);
                    reply(ex, 200, path.endsWith(".zip") ? "application/zip" : "image/jpeg", Files.readAllBytes(f.toPath()));
            }
        } catch (IOException e) {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The line answers of api/fbApi.php: "error=0" and its lines, or another first line and the error. */
    private String api(Map<String, String> q, String type, byte[] body) throws IOException {
        String act = q.get("act");
        if ("del".equals(act)) {
            return new File(zips, q.get("time")).delete() ? "error=0\ndeleted\n" : "error=1\nno such zip\n";
        }
        String fup = q.get("fup"), bid = q.get("bid"), xml = "";
        if ("upc".equals(act) || "upd".equals(act)) {
            xml = part(type, body, "file1");
            fup = attr(xml, "fup");
            bid = attr(xml, "bkid");
        }
        if (fup == null || bid == null || !new File(data, fup + "/" + bid + "/book.properties").isFile()) {
            return "error=1\nno such book\n";
        }
        int version = Integer.parseInt(book(fup, bid).getProperty("version"));
        switch (String.valueOf(act)) {
            case "dw":
                return "error=0\ndl/" + zip(fup, bid) + "\n";
            case "upc":
                return "error=0\nkey=" + (version > Integer.parseInt(attr(xml, "version"))) + "\n";
            case "upd":
                List<String> dropped = new ArrayList<>();
                Matcher m = Pattern.compile("<file>([^<]+)</file>").matcher(xml);
                List<String> now = files(fup, bid);
                while (m.find()) if (!now.contains(m.group(1))) dropped.add(m.group(1));
                return "error=0\ndl/" + zip(fup, bid) + "\nkey=" + String.join(",", dropped) + "\nversion=" + version + "\n";
            default:
                return "error=1\nunknown act\n";
        }
    }

    /** The JSON object of a company's books, keyed by bkid; prvg is the book's slot in bkid order. */
    private String bookList(String fup) throws IOException {
        StringBuilder sb = new StringBuilder("{");
        List<String> ids = bookIds(fup);
        for (int i = 0; i < ids.size(); i++) {
            String bid = ids.get(i);
            Properties p = book(fup, bid);
            Map<String, Object> b = new java.util.LinkedHashMap<>();
            b.put("prvg", i);
            b.put("title", p.getProperty("title"));
            b.put("bkType", p.getProperty("bkType"));
            b.put("previge", p.getProperty("previge"));
            b.put("pages", files(fup, bid).size() - 1);
            b.put("openPwd", p.getProperty("openPwd"));
            b.put("fup", fup);
            b.put("bkid", bid);
            sb.append(i == 0 ? "" : ",").append(quote(bid)).append(':').append(json(b));
        }
        return sb.append('}').toString();
    }

    private List<String> bookIds(String fup) throws IOException {
        String[] ids = new File(data, fup).list((dir, name) -> new File(dir, name + "/book.properties").isFile());
        if (ids == null) throw new IOException("no company " + fup);
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }

    /** A book's files relative to Flipbook/, as the app unpacks them: its pages, then its xml. */
    private List<String> files(String fup, String bid) {
        List<String> names = new ArrayList<>();
        for (int n = 1; new File(data, fup + "/" + bid + "/" + bid + "-" + n + "_A.jpg").isFile(); n++) {
            names.add("data/" + fup + "/" + bid + "/" + bid + "-" + n + "_A.jpg");
        }
        names.add("offlineplayer/" + fup + "/" + bid + ".xml");
        return names;
    }

    /** Zips the book's current version into the download folder and returns the zip's name. */
    private String zip(String fup, String bid) throws IOException {
        String name = bid + "-" + System.nanoTime() + ".zip";
        List<String> names = files(fup, bid);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<book fup=\"" + fup
                + "\" bkid=\"" + bid + "\" version=\"" + book(fup, bid).getProperty("version") + "\">\n");
        for (String f : names) xml.append("<file>").append(f).append("</file>\n");
        xml.append("</book>\n");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(zips, name).toPath()))) {
            // folders first: the app makes a folder only for a folder entry
            for (String dir : new String[] {"data/", "data/" + fup + "/", "data/" + fup + "/" + bid + "/",
                    "offlineplayer/", "offlineplayer/" + fup + "/"}) {
                zip.putNextEntry(new ZipEntry(dir));
            }
            for (String f : names) {
                zip.putNextEntry(new ZipEntry(f));
                zip.write(f.endsWith(".xml") ? xml.toString().getBytes(StandardCharsets.UTF_8)
                        : Files.readAllBytes(new File(data, f.substring(5)).toPath()));
            }
        }
        return name;
    }

    private String reader(String fup, String bid) throws IOException {
        String title = book(fup, bid).getProperty("title");
        StringBuilder pages = new StringBuilder();
        for (String f : files(fup, bid)) {
            if (f.endsWith(".jpg")) pages.append("<img src=\"/").append(f).append("\" style=\"width:100%\">\n");
        }
        return page(title, "<h3>" + title + "</h3>\n" + pages
                + "<button data-act=\"share\">LINE</button> <button data-act=\"close\">Close</button>\n");
    }

    private String contactForm(String fup, String erpid, String lang) throws IOException {
        String[] words = "tw".equals(lang) ? new String[] {"\u806f\u7d61\u6211\u5011", "\u59d3\u540d", "\u8a0a\u606f", "\u9001\u51fa"}
                : "cn".equals(lang) ? new String[] {"\u8054\u7cfb\u6211\u4eec", "\u59d3\u540d", "\u7559\u8a00", "\u63d0\u4ea4"}
                : new String[] {"Contact us", "Name", "Message", "Send"};
        String name = company(fup).get("com_name_" + ("tw".equals(lang) || "cn".equals(lang) ? lang : "en"));
        return page(words[0], "<h3>" + name + ": " + words[0] + "</h3>\n<form method=\"post\">\n"
                + "<input type=\"hidden\" name=\"erpid\" value=\"" + erpid + "\">\n"
                + "<p>" + words[1] + " <input name=\"name\"></p>\n<p>" + words[2] + " <textarea name=\"msg\"></textarea></p>\n"
                + "<button type=\"submit\">" + words[3] + "</button> <button type=\"button\" data-act=\"close\">X</button>\n</form>\n");
    }

    /** A page with the app's hook: assignWebView() ties the buttons to the "android" bridge. */
    private static String page(String title, String content) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head>\n<body>\n" + content
                + "<script>\nfunction assignWebView() {\n"
                + "  document.querySelectorAll('[data-act]').forEach(function (b) {\n"
                + "    b.onclick = function () {\n"
                + "      if (b.dataset.act == 'close') android.closeWeb(); else android.goLine(document.title + ' ' + location.href);\n"
                + "    };\n  });\n}\n</script>\n</body></html>\n";
    }

    private Properties book(String fup, String bid) throws IOException {
        return load(new File(data, fup + "/" + bid + "/book.properties"));
    }

    private Map<String, String> company(String fup) throws IOException {
        Map<String, String> names = new java.util.TreeMap<>();
        load(new File(data, fup + "/company.properties")).forEach((k, v) -> names.put((String) k, (String) v));
        return names;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
            p.load(r);
        }
        return p;
    }

    /** The body of the multipart part of that name. */
    private static String part(String type, byte[] body, String name) throws IOException {
        if (type == null || !type.contains("boundary=")) throw new IOException("not multipart");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String p : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int start = p.indexOf("\r\n\r\n");
            if (start > 0 && p.substring(0, start).contains("name=\"" + name + "\"")) {
                return p.substring(start + 4, p.length() - 2);
            }
        }
        throw new IOException("no part " + name);
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("<book[^>]* " + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> form(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** JSON with every non-ASCII character escaped, as PHP's json_encode writes it. */
    private static String json(Map<String, ?> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            sb.append(quote(e.getKey())).append(':').append(v instanceof Integer ? v.toString() : quote((String) v));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        // Unlike PHP's json_encode with its default flags, which writes a slash as \/, this leaves
        // slashes unescaped; any JSON parser reads both forms as the same string.
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
