// A stand-in for the book store's server, its billing and sign-in stand-ins included: it serves the books and sets of stubs/data.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data: store.json (books with their price and paid chapter indexes, sets), books/<bookId>.txt, a "# name" line opening
 * each chapter, and cover.jpg, a plain placeholder served at each book's thumbUrl.
 */
public class StoreServer {
    private static volatile boolean paid;

    private final HttpServer server;
    private final Map<Long, JSONObject> sets = new LinkedHashMap<>();
    private final Map<Long, JSONObject> books = new LinkedHashMap<>();
    private final Map<Long, List<String[]>> chapters = new HashMap<>();
    private final Set<String> covers = new HashSet<>();
    private final byte[] cover;
    private final Set<String> bought = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean loggedIn = true;

    /** port 0 takes any free port. Data comes from the folder of property store.data, else stubs/data. */
    public static StoreServer start(int port) {
        try {
            return new StoreServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("store stand-in did not start", e);
        }
    }

    /** The billing stand-in answers unpaid until a test sets it paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void main(String[] args) throws Exception {
        StoreServer store = start(args.length > 0 ? Integer.parseInt(args[0]) : 8977);
        System.out.println("Book store stand-in on http://127.0.0.1:" + store.port());
        Thread.currentThread().join();
    }

    private StoreServer(int port) throws Exception {
        File dir = new File(System.getProperty("store.data", "stubs/data"));
        JSONObject store = new JSONObject(read(new File(dir, "store.json")));
        JSONArray list = store.getJSONArray("sets");
        for (int i = 0; i < list.length(); i++) {
            sets.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
        }
        list = store.getJSONArray("books");
        for (int i = 0; i < list.length(); i++) {
            JSONObject book = list.getJSONObject(i);
            List<String[]> texts = new ArrayList<>();
            for (String part : read(new File(dir, "books/" + book.getLong("bookId") + ".txt")).split("(?m)^# ")) {
                int end = part.indexOf('\n');
                if (end > 0) {
                    texts.add(new String[]{part.substring(0, end).trim(), part.substring(end + 1).trim()});
                }
            }
            book.put("chapterCount", texts.size());
            covers.add("/" + book.getString("thumbUrl"));
            books.put(book.getLong("bookId"), book);
            chapters.put(book.getLong("bookId"), texts);
        }
        cover = Files.readAllBytes(new File(dir, "cover.jpg").toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject answer = null;
        int status = 400;
        try {
            answer = answer(exchange.getRequestURI().getPath(), query);
            status = answer == null ? 404 : 200;
        } catch (Exception e) {
            // a missing or malformed parameter: 400
        }
        boolean image = covers.contains(exchange.getRequestURI().getPath());
        byte[] body = image ? cover : (answer == null ? "{\"error\":" + status + "}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/jpeg" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(image ? 200 : status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/bookset": {
                JSONObject set = sets.get(Long.parseLong(q.get("id")));
                if (set == null) {
                    return null;
                }
                JSONArray ids = set.getJSONArray("books");
                int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
                JSONArray list = new JSONArray();
                for (int i = Math.max(0, (page - 1) * 3); i < Math.min(ids.length(), page * 3); i++) {
                    list.put(bookJson(ids.getLong(i)));
                }
                return setJson(set).put("favoriteCount", set.getInt("favoriteCount")).put("books", list);
            }
            case "/booksets": {
                JSONArray list = new JSONArray();
                for (JSONObject set : sets.values()) {
                    list.put(setJson(set));
                }
                return new JSONObject().put("sets", list);
            }
            case "/frontpage":
                for (JSONObject book : books.values()) {
                    if (book.getString("name").equals(q.get("name"))) {
                        return new JSONObject().put("thumbUrl", book.getString("thumbUrl"));
                    }
                }
                return null;
            case "/chapters": {
                List<String[]> texts = chapters.get(Long.parseLong(q.get("bid")));
                if (texts == null) {
                    return null;
                }
                JSONArray list = new JSONArray();
                for (String[] text : texts) {
                    list.put(new JSONObject().put("name", text[0]));
                }
                return new JSONObject().put("chapters", list);
            }
            case "/chapter": {
                String[] text = chapter(q);
                if (text == null) {
                    return null;
                }
                long bid = Long.parseLong(q.get("bid"));
                int index = Integer.parseInt(q.get("index"));
                if (readable(bid, index)) {
                    return new JSONObject().put("text", text[0] + "\n" + text[1]);
                }
                JSONObject book = books.get(bid);
                JSONObject order = new JSONObject().put("showName", "《" + book.getString("name") + "》" + text[0])
                        .put("orderMsg", "本章为付费章节，价格" + book.getInt("price") + "书币，购买后即可继续阅读。");
                return new JSONObject().put("needBuy", true).put("bookName", book.getString("name"))
                        .put("orderInfo", order).put("rechargeInfo", rechargeInfo(book));
            }
            case "/order": {
                if (chapter(q) == null) {
                    return null;
                }
                if (!loggedIn) {
                    return new JSONObject().put("login", false);
                }
                if (paid) {
                    bought.add(q.get("bid") + ":" + Integer.parseInt(q.get("index")));
                    return new JSONObject().put("paid", true);
                }
                return new JSONObject().put("paid", false)
                        .put("rechargeInfo", rechargeInfo(books.get(Long.parseLong(q.get("bid")))));
            }
            case "/recharge":
                return new JSONObject().put("paid", paid).put("msg", paid ? "充值成功" : "充值未完成，余额没有变化");
            case "/login":
                loggedIn = true;
                return new JSONObject().put("login", true);
            case "/logout":
                loggedIn = false;
                return new JSONObject().put("login", false);
            case "/batch": {
                long bid = Long.parseLong(q.get("bid"));
                List<String[]> texts = chapters.get(bid);
                int from = Integer.parseInt(q.get("from"));
                JSONArray list = new JSONArray();
                for (int i = Math.max(0, from); i < Math.min(texts.size(), from + Integer.parseInt(q.get("count"))); i++) {
                    if (paid) {
                        bought.add(bid + ":" + i);
                    }
                    if (readable(bid, i)) {
                        list.put(new JSONObject().put("index", i).put("text", texts.get(i)[0] + "\n" + texts.get(i)[1]));
                    }
                }
                return new JSONObject().put("chapters", list);
            }
            case "/recommend": {
                long bid = Long.parseLong(q.get("bid"));
                JSONObject self = books.get(bid);
                Set<Long> related = new LinkedHashSet<>();
                JSONArray setList = new JSONArray();
                for (JSONObject set : sets.values()) {
                    JSONArray ids = set.getJSONArray("books");
                    if (holds(ids, bid)) {
                        setList.put(setJson(set));
                        for (int j = 0; j < ids.length(); j++) {
                            related.add(ids.getLong(j));
                        }
                    }
                }
                for (JSONObject book : books.values()) {
                    if (book.getString("author").equals(self.getString("author"))) {
                        related.add(book.getLong("bookId"));
                    }
                }
                related.remove(bid);
                JSONArray bookList = new JSONArray();
                for (Long id : related) {
                    bookList.put(bookJson(id));
                }
                return new JSONObject().put("sets", setList).put("books", bookList);
            }
            default:
                return null;
        }
    }

    private static JSONObject setJson(JSONObject set) throws Exception {
        return new JSONObject().put("id", set.getInt("id")).put("name", set.getString("name"))
                .put("author", set.getString("author")).put("bookCount", set.getJSONArray("books").length());
    }

    private JSONObject bookJson(long id) throws Exception {
        return new JSONObject(books.get(id), new String[]{"bookId", "name", "author", "status", "thumbUrl", "chapterCount"});
    }

    private String[] chapter(Map<String, String> q) {
        List<String[]> texts = chapters.get(Long.parseLong(q.get("bid")));
        int index = Integer.parseInt(q.get("index"));
        return texts == null || index < 0 || index >= texts.size() ? null : texts.get(index);
    }

    private boolean readable(long bid, int index) throws Exception {
        return !holds(books.get(bid).getJSONArray("paid"), index)
                || bought.contains(bid + ":" + index);
    }

    private static boolean holds(JSONArray ids, long id) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject rechargeInfo(JSONObject book) throws Exception {
        return new JSONObject().put("showName", "余额不足")
                .put("buyMsg", "您的书币余额不足以购买本章（" + book.getInt("price") + "书币），请先充值。");
    }
}
