/*
 * Stand-in for the app's server (host app-server.example, port 6666: the TCP protocol of
 * net/DUTransfer and net/NetEngine) and for its image cloud (http://img-cdn.example/<key>: the
 * uploads that the Qiniu SDK stand-in sends and the downloads of images/XMImageDownloader).
 * Everything is kept in memory; official accounts and their stories are seeded from official.json
 * beside this file. The verification code that an SMS would carry is printed to System.out.
 */
package com.melbevia.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevia.util.Aes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StubServer {
    public static final int PORT = 6666;
    public static final int HTTP_PORT = 80;
    /** The running server's control, kept in the system properties so that every class loader
     * (Robolectric sandboxes) reaches the one server that holds the ports. */
    private static final String CONTROL = "com.melbevia.stub.control";
    private static final Set<String> NO_SESSION = new HashSet<>(Arrays.asList("user.login", "user.register", "user.resetpass"));
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("user.getcode", "user.login", "user.register",
            "user.resetpass", "user.query", "story.querypop", "story.querysame", "story.queryofficial",
            "story.queryprogress", "story.querybysid"));

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, byte[]> sessions = new HashMap<>();
    private final Map<Long, float[]> locations = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();      // account/purpose -> code
    private final Map<String, String> lastCodes = new HashMap<>();  // account -> last code
    private final Map<String, JsonObject> stories = new LinkedHashMap<>();    // cuid:uuid -> story
    private final Map<String, JsonObject> progresses = new LinkedHashMap<>(); // cuid:uuid -> progress
    private final Map<Long, Set<Long>> follows = new HashMap<>();  // uid -> sids
    private final Map<Long, Set<Long>> likes = new HashMap<>();    // sid -> uids
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();    // upload token -> key
    private final Map<String, byte[]> images = new HashMap<>();    // lower-case key -> bytes
    private long nextUserId = 100000, nextId = 1, lastTs;

    // ---- API for tests and the launcher ----

    /** Starts the server once per process (daemon threads); later calls do nothing. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(CONTROL) != null) return;
            StubServer s = new StubServer();
            s.seed();
            s.listen();
            System.getProperties().put(CONTROL, (Function<String, String>) s::control);
        }
    }

    /** Clears every user, session, story, progress, follow, like, comment and image; seeds again. */
    public static void reset() {
        call("reset");
    }

    /** The last verification code made for this account, or null. */
    public static String lastCode(String account) {
        return call("code " + account);
    }

    /** The server's data as JSON (users, stories, progresses, follows, likes, comments, images). */
    public static String state() {
        return call("state");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on 127.0.0.1:" + PORT + ", image cloud on port " + HTTP_PORT);
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    private static String call(String op) {
        start();
        return ((Function<String, String>) System.getProperties().get(CONTROL)).apply(op);
    }

    private synchronized String control(String op) {
        if (op.equals("reset")) {
            for (Map<?, ?> m : Arrays.asList(users, sessions, locations, codes, lastCodes, stories, progresses,
                    follows, likes, tokens, images)) m.clear();
            comments.clear();
            seed();
            return null;
        }
        if (op.startsWith("code ")) return lastCodes.get(op.substring(5));
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("users", users.values());
        all.put("stories", stories.values());
        all.put("progresses", progresses.values());
        all.put("follows", follows);
        all.put("likes", likes);
        all.put("comments", comments);
        all.put("images", images.keySet());
        return gson.toJson(all);
    }

    // ---- TCP: the frames of DUTransfer ----

    private void listen() {
        try {
            final ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            daemon(() -> {
                while (true) {
                    try {
                        Socket c = ss.accept();
                        daemon(() -> serve(c));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("stub server can't listen on " + PORT, e);
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), HTTP_PORT), 0);
            http.createContext("/", this::image);
            // started from a daemon thread, so that its dispatcher thread is a daemon too
            Thread t = daemon(http::start);
            t.join();
        } catch (Exception e) {
            System.err.println("stub image cloud can't listen on port " + HTTP_PORT + ": " + e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void serve(Socket sock) {
        try (Socket s = sock) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (in.read() == 0) { // version byte
                int len = in.readInt();
                if (len < 4 || len > (64 << 20)) return;
                byte[] du = new byte[len];
                in.readFully(du);
                out.write(onFrame(du));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private byte[] onFrame(byte[] du) throws IOException {
        int hl = ByteBuffer.wrap(du).getInt();
        JsonObject head = JsonParser.parseString(new String(du, 4, hl, StandardCharsets.UTF_8)).getAsJsonObject();
        String cmd = str(head, "CmdId");
        long uid = num(head, "UserId");
        boolean secure = uid > 1 && !NO_SESSION.contains(cmd);
        byte[] sk;
        synchronized (this) {
            sk = sessions.get(uid);
        }
        Reply r;
        JsonElement body = JsonNull.INSTANCE;
        try {
            if (secure && sk == null) throw new IOException("no session");
            if (du.length > 4 + hl) {
                byte[] data = Arrays.copyOfRange(du, 4 + hl, du.length);
                body = JsonParser.parseString(new String(ungzip(secure ? Aes.decrypt(data, 0, sk) : data), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            r = secure ? new Reply(-1000, "会话已过期，请重新登录", null) : new Reply(1, "bad frame", null);
        } else {
            try {
                synchronized (this) {
                    r = handle(cmd, uid, body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                r = new Reply(1, "bad request: " + e, null);
            }
        }
        JsonObject rh = new JsonObject();
        rh.addProperty("CmdId", cmd);
        rh.addProperty("Seq", num(head, "Seq"));
        rh.addProperty("UserId", uid);
        rh.addProperty("Result", r.result);
        if (r.err != null) rh.addProperty("Err", r.err);
        byte[] h = rh.toString().getBytes(StandardCharsets.UTF_8);
        byte[] data = r.data == null ? new byte[0] : gzip(r.data.getBytes(StandardCharsets.UTF_8));
        if (data.length > 0 && secure && r.result != -1000) {
            try {
                data = Aes.encrypt(data, sk);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        ByteBuffer b = ByteBuffer.allocate(1 + 4 + 4 + h.length + data.length);
        b.put((byte) 0).putInt(4 + h.length + data.length).putInt(h.length).put(h).put(data);
        return b.array();
    }

    private static class Reply {
        final int result;
        final String err, data;

        Reply(int result, String err, String data) {
            this.result = result;
            this.err = err;
            this.data = data;
        }
    }

    private Reply ok(Object o) {
        return new Reply(0, null, o == null ? null : gson.toJson(o));
    }

    private static Reply fail(int result, String err) {
        return new Reply(result, err, null);
    }

    // ---- the commands ----

    private Reply handle(String cmd, long uid, JsonElement b) throws Exception {
        if (uid <= 1 && !PUBLIC.contains(cmd)) return fail(1001, "请先登录");
        switch (cmd) {
            case "user.getcode": {
                JsonObject gc = decodeDU(b);
                String account = str(gc, "account"), purpose = str(gc, "purpose");
                boolean known = userByPhone(account) != null;
                if ("reg".equals(purpose) && known) return fail(1, "该手机号已注册");
                if (!"reg".equals(purpose) && !known) return fail(1, "该账号不存在");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(account + "/" + purpose, code);
                lastCodes.put(account, code);
                System.out.println("[stub server] verification code for " + account + " (" + purpose + "): " + code);
                return ok(null);
            }
            case "user.register":
            case "user.resetpass": {
                JsonObject rb = decodeDU(b);
                JsonObject u = rb.getAsJsonObject("user");
                String phone = str(u, "phone"), purpose = cmd.equals("user.register") ? "reg" : "reset";
                String code = codes.get(phone + "/" + purpose);
                if (code == null || !code.equals(str(rb, "code"))) return fail(2, "验证码错误");
                if (str(u, "passmd5") == null || str(u, "passmd5").isEmpty()) return fail(2, "密码不能为空");
                JsonObject user = userByPhone(phone);
                if (purpose.equals("reg")) {
                    if (user != null) return fail(1, "该手机号已注册");
                    user = u.deepCopy();
                    user.addProperty("id", nextUserId++);
                    if (str(user, "head") == null) user.addProperty("head", "[]");
                    users.put(num(user, "id"), user);
                } else {
                    if (user == null) return fail(1, "该账号不存在");
                    user.addProperty("passmd5", str(u, "passmd5"));
                }
                user.addProperty("ts", stamp());
                codes.remove(phone + "/" + purpose);
                return session(user);
            }
            case "user.login": {
                JsonObject user = userByPhone(str(b.getAsJsonObject(), "phone"));
                if (user == null) return fail(3, "该账号不存在");
                try {
                    byte[] plain = Aes.decrypt(hex(str(b.getAsJsonObject(), "enc")), 0, hex(str(user, "passmd5")));
                    JsonObject iden = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (!str(user, "phone").equals(str(iden, "phone"))) throw new Exception();
                } catch (Exception e) {
                    return fail(4, "密码错误");
                }
                return session(user);
            }
            case "user.updateinfo": {
                JsonObject u = b.getAsJsonObject(), user = users.get(uid);
                if (num(u, "id") != uid || user == null) return fail(6, "无权限");
                for (String f : new String[]{"nick", "head"}) if (u.has(f)) user.add(f, u.get(f));
                user.addProperty("ts", stamp());
                return ok(user);
            }
            case "user.query": {
                JsonArray out = new JsonArray();
                for (JsonElement id : b.getAsJsonArray()) {
                    JsonObject u = users.get(id.getAsLong());
                    if (u != null) out.add(publicUser(u));
                }
                return ok(out);
            }
            case "user.client":
                locate(uid, b.getAsJsonObject());
                return ok(null);
            case "story.cu":
            case "progress.cu": {
                JsonObject o = b.getAsJsonObject();
                boolean isStory = cmd.equals("story.cu");
                Map<String, JsonObject> store = isStory ? stories : progresses;
                if (num(o, "cuid") != uid) return fail(6, "无权限");
                if (num(o, "cv") > System.currentTimeMillis() / 1000 + 24 * 3600) return fail(-2, "时间设置错误");
                JsonObject old = store.get(key(o)), parent = isStory ? null : stories.get(num(o, "scuid") + ":" + num(o, "suuid"));
                if ((old != null && num(old, "rm") == 1) || (parent != null && num(parent, "rm") == 1)) return fail(-4, "已被删除");
                if (old != null && num(o, "ts") < num(old, "ts"))
                    return new Reply(-3, "同步冲突", gson.toJson(isStory ? view(old, uid) : old));
                o.addProperty("sid", old != null ? num(old, "sid") : nextId++);
                o.addProperty("ts", stamp());
                o.addProperty("rm", 0);
                store.put(key(o), o);
                return ok(isStory ? view(o, uid) : o);
            }
            case "story.del":
            case "progress.del": {
                JsonObject o = (cmd.equals("story.del") ? stories : progresses).get(key(b.getAsJsonObject()));
                if (o == null) return ok(stamp());
                if (num(o, "cuid") != uid) return fail(6, "无权限");
                if (num(o, "rm") != 1) {
                    o.addProperty("rm", 1);
                    o.addProperty("ts", stamp());
                }
                return ok(num(o, "ts"));
            }
            case "story.querymy": {
                Map<Long, Long> have = stamps(b);
                List<JsonObject> updated = new ArrayList<>();
                Set<Long> deleted = new LinkedHashSet<>(have.keySet());
                for (JsonObject s : stories.values()) {
                    if (num(s, "cuid") != uid) continue;
                    long sid = num(s, "sid");
                    if (num(s, "rm") == 1) continue;
                    deleted.remove(sid);
                    if (!have.containsKey(sid) || have.get(sid) != num(s, "ts")) updated.add(view(s, uid));
                }
                Map<String, Object> delta = new LinkedHashMap<>();
                delta.put("updatedStories", updated);
                delta.put("deletedStories", deleted);
                return ok(delta);
            }
            case "story.queryprogress": {
                JsonObject q = b.getAsJsonObject();
                long scuid = num(q, "scuid"), suuid = num(q, "suuid");
                JsonObject s = stories.get(scuid + ":" + suuid);
                List<JsonObject> updated = new ArrayList<>();
                List<Long> deleted = new ArrayList<>();
                if (s != null ? visible(s, uid) : scuid == uid) {
                    Map<Long, Long> have = stamps(q.get("stamps"));
                    for (JsonObject p : progresses.values()) {
                        if (num(p, "scuid") != scuid || num(p, "suuid") != suuid) continue;
                        long sid = num(p, "sid");
                        if (num(p, "rm") == 1) {
                            if (have.containsKey(sid)) deleted.add(sid);
                        } else if (!have.containsKey(sid) || have.get(sid) != num(p, "ts")) {
                            updated.add(p);
                        }
                    }
                }
                Map<String, Object> delta = new LinkedHashMap<>();
                delta.put("updatedPros", updated);
                delta.put("deletedPros", deleted);
                return ok(delta);
            }
            case "story.querybysid": {
                List<JsonObject> out = new ArrayList<>();
                for (JsonElement e : b.getAsJsonArray()) {
                    JsonObject st = e.getAsJsonObject(), s = stories.get(key(st));
                    if (s != null && num(s, "rm") == 0 && visible(s, uid) && num(s, "ts") > num(st, "ts")) out.add(view(s, uid));
                }
                return ok(out);
            }
            case "story.queryfollow": {
                List<JsonObject> out = new ArrayList<>();
                for (long sid : follows.getOrDefault(uid, Collections.emptySet())) {
                    JsonObject s = bySid(sid);
                    if (s != null && num(s, "rm") == 0 && visible(s, uid)) out.add(view(s, uid));
                }
                return ok(out);
            }
            case "story.querypop": {
                List<JsonObject> out = shown(uid, s -> true);
                out.sort(Comparator.comparingLong((JsonObject s) -> -(num(s, "lnum") + num(s, "cnum")))
                        .thenComparingLong(s -> -num(s, "ts")));
                return ok(out.subList(0, Math.min(50, out.size())));
            }
            case "story.queryofficial": {
                List<JsonObject> out = shown(uid, s -> num(s, "cuid") < 100000);
                out.sort(Comparator.comparingLong(s -> -num(s, "ts")));
                return ok(out);
            }
            case "story.querysame": {
                String tag = b.getAsString();
                return ok(shown(uid, s -> tags(s).contains(tag)));
            }
            case "story.querynear": {
                JsonObject ci = b.getAsJsonObject();
                locate(uid, ci);
                float lat = ci.get("lat").getAsFloat(), lon = ci.get("lon").getAsFloat();
                Set<Long> near = new HashSet<>();
                for (Map.Entry<Long, float[]> e : locations.entrySet())
                    if (km(lat, lon, e.getValue()[0], e.getValue()[1]) <= 50) near.add(e.getKey());
                return ok(shown(uid, s -> near.contains(num(s, "cuid"))));
            }
            case "story.follow":
            case "story.archive": {
                JsonObject a = b.getAsJsonObject();
                JsonObject s = bySid(num(a, "sid"));
                if (s == null || num(s, "rm") == 1 || !visible(s, uid)) return fail(-4, "故事不存在");
                boolean on = num(a, "action") != 0;
                if (cmd.equals("story.follow")) {
                    Set<Long> f = follows.computeIfAbsent(uid, k -> new LinkedHashSet<>());
                    if (on) f.add(num(s, "sid"));
                    else f.remove(num(s, "sid"));
                } else {
                    if (num(s, "cuid") != uid) return fail(6, "无权限");
                    s.addProperty("flag", on ? num(s, "flag") | 1 : num(s, "flag") & ~1);
                }
                return ok(null);
            }
            case "like.like":
            case "like.unlike": {
                JsonObject s = bySid(b.getAsLong());
                if (s == null || num(s, "rm") == 1 || !visible(s, uid)) return fail(-4, "故事不存在");
                Set<Long> l = likes.computeIfAbsent(num(s, "sid"), k -> new LinkedHashSet<>());
                if (cmd.equals("like.like")) l.add(uid);
                else l.remove(uid);
                return ok(view(s, uid));
            }
            case "comment.create": {
                JsonObject c = b.getAsJsonObject();
                JsonObject s = bySid(num(c, "sid"));
                if (s == null || num(s, "rm") == 1 || !visible(s, uid)) return fail(-4, "故事不存在");
                String content = str(c, "content");
                if (content == null || content.trim().isEmpty()) return fail(7, "评论不能为空");
                c.addProperty("id", nextId++);
                c.addProperty("cuid", uid);
                c.addProperty("ts", System.currentTimeMillis() / 1000);
                comments.add(c);
                return ok(c);
            }
            case "comment.query": {
                JsonObject q = b.getAsJsonObject();
                long sid = num(q, "id"), cid = num(q, "cid"), count = num(q, "count") > 0 ? num(q, "count") : 20;
                List<JsonObject> out = new ArrayList<>();
                Map<Long, JsonObject> authors = new LinkedHashMap<>();
                for (int i = comments.size() - 1; i >= 0 && out.size() < count; i--) {
                    JsonObject c = comments.get(i);
                    if (num(c, "sid") != sid || (cid > 0 && num(c, "id") >= cid)) continue;
                    out.add(c);
                    JsonObject u = users.get(num(c, "cuid"));
                    if (u != null) authors.put(num(u, "id"), publicUser(u));
                }
                Map<String, Object> cu = new LinkedHashMap<>();
                cu.put("comments", out);
                cu.put("users", authors.values());
                return ok(cu);
            }
            case "images.requpload": {
                List<Map<String, String>> out = new ArrayList<>();
                for (JsonElement e : b.getAsJsonArray()) {
                    Map<String, String> info = new LinkedHashMap<>();
                    info.put("key", str(e.getAsJsonObject(), "md5"));
                    info.put("token", hex(randomBytes(16)));
                    tokens.put(info.get("token"), info.get("key"));
                    out.add(info);
                }
                return ok(out);
            }
            default:
                return fail(1, "unknown command " + cmd);
        }
    }

    private JsonObject decodeDU(JsonElement b) throws Exception {
        JsonObject ed = b.getAsJsonObject();
        byte[] plain = Aes.decrypt(hex(str(ed, "enc")), 0, hex(str(ed, "key")));
        return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A new session key for the user, answered as SessionInfo encrypted with the user's passmd5. */
    private Reply session(JsonObject user) throws Exception {
        byte[] sk = randomBytes(16);
        sessions.put(num(user, "id"), sk);
        JsonObject si = new JsonObject();
        si.addProperty("sk", hex(sk));
        si.add("user", user.deepCopy());
        byte[] enc = Aes.encrypt(si.toString().getBytes(StandardCharsets.UTF_8), hex(str(user, "passmd5")));
        return new Reply(0, null, hex(enc));
    }

    private JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) if (phone != null && phone.equals(str(u, "phone"))) return u;
        return null;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject p = u.deepCopy();
        p.remove("passmd5");
        return p;
    }

    private void locate(long uid, JsonObject ci) {
        if (uid > 1) locations.put(uid, new float[]{ci.get("lat").getAsFloat(), ci.get("lon").getAsFloat()});
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** A story as the asking user sees it: its like and comment counts and whether it liked it. */
    private JsonObject view(JsonObject s, long uid) {
        JsonObject v = s.deepCopy();
        long sid = num(s, "sid");
        Set<Long> l = likes.getOrDefault(sid, Collections.emptySet());
        v.addProperty("lnum", l.size());
        v.addProperty("liked", l.contains(uid) ? 1 : 0);
        v.addProperty("cnum", comments.stream().filter(c -> num(c, "sid") == sid).count());
        return v;
    }

    /** Public, not removed stories that pass the filter, as the user sees them. */
    private List<JsonObject> shown(long uid, java.util.function.Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : stories.values())
            if (num(s, "rm") == 0 && !"pri".equals(str(s, "perm")) && filter.test(s)) out.add(view(s, uid));
        return out;
    }

    private static boolean visible(JsonObject s, long uid) {
        return !"pri".equals(str(s, "perm")) || num(s, "cuid") == uid;
    }

    private JsonObject bySid(long sid) {
        for (JsonObject s : stories.values()) if (num(s, "sid") == sid) return s;
        return null;
    }

    private static List<String> tags(JsonObject s) {
        List<String> out = new ArrayList<>();
        try {
            for (JsonElement t : JsonParser.parseString(str(s, "tags")).getAsJsonArray()) out.add(t.getAsString());
        } catch (Exception e) {
            // no tags
        }
        return out;
    }

    /** SyncObjStamp[] as sid -> ts. */
    private static Map<Long, Long> stamps(JsonElement b) {
        Map<Long, Long> m = new HashMap<>();
        if (b != null && b.isJsonArray())
            for (JsonElement e : b.getAsJsonArray()) m.put(num(e.getAsJsonObject(), "id"), num(e.getAsJsonObject(), "ts"));
        return m;
    }

    /** Server time stamps, in seconds like the client's cv, and never the same twice. */
    private long stamp() {
        lastTs = Math.max(lastTs + 1, System.currentTimeMillis() / 1000);
        return lastTs;
    }

    private static String key(JsonObject o) {
        return num(o, "cuid") + ":" + num(o, "uuid");
    }

    private static long num(JsonObject o, String f) {
        JsonElement e = o.get(f);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static String str(JsonObject o, String f) {
        JsonElement e = o.get(f);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- official accounts and their stories ----

    private void seed() {
        File f = new File(System.getProperty("stub.seed", "stubs/host/com/melbevia/stub/official.json"));
        try (InputStream in = StubServer.class.getResourceAsStream("official.json") != null
                ? StubServer.class.getResourceAsStream("official.json") : new FileInputStream(f)) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : data.getAsJsonArray("users")) users.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            for (JsonElement e : data.getAsJsonArray("stories")) {
                JsonObject s = e.getAsJsonObject();
                JsonArray ps = s.getAsJsonArray("progresses");
                s.remove("progresses");
                official(s);
                stories.put(key(s), s);
                for (JsonElement pe : ps != null ? ps : new JsonArray()) {
                    JsonObject p = pe.getAsJsonObject();
                    p.addProperty("cuid", num(s, "cuid"));
                    p.addProperty("scuid", num(s, "cuid"));
                    p.addProperty("suuid", num(s, "uuid"));
                    official(p);
                    progresses.put(key(p), p);
                }
            }
        } catch (IOException e) {
            System.err.println("stub server: no official data (" + f + "): " + e);
        }
    }

    private void official(JsonObject o) {
        o.addProperty("sid", nextId++);
        o.addProperty("ts", stamp());
        if (num(o, "createTime") == 0) o.addProperty("createTime", System.currentTimeMillis() / 1000);
        o.addProperty("cv", num(o, "createTime"));
        o.addProperty("ot", 16);
        o.addProperty("rm", 0);
    }

    // ---- the image cloud ----

    private void image(HttpExchange x) throws IOException {
        String key = x.getRequestURI().getPath().substring(1).toLowerCase();
        int code;
        byte[] out;
        String method = x.getRequestMethod();
        if (method.equals("PUT") || method.equals("POST")) {
            String q = x.getRequestURI().getRawQuery(), token = null;
            for (String kv : q == null ? new String[0] : q.split("&"))
                if (kv.startsWith("token=")) token = URLDecoder.decode(kv.substring(6), "UTF-8");
            byte[] body = readAll(x.getRequestBody());
            synchronized (this) {
                String k = token == null ? null : tokens.get(token);
                if (k == null || !k.equalsIgnoreCase(key)) {
                    code = 401;
                    out = "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8);
                } else if (body.length == 0) {
                    code = 400;
                    out = "{\"error\":\"empty file\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    images.put(key, body);
                    code = 200;
                    out = ("{\"key\":\"" + k + "\"}").getBytes(StandardCharsets.UTF_8);
                }
            }
            x.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            synchronized (this) {
                out = images.get(key);
            }
            code = out == null ? 404 : 200;
            if (out == null) out = new byte[0];
            x.getResponseHeaders().set("Content-Type", out.length > 1 && out[1] == 'P' ? "image/png" : "image/jpeg");
        }
        boolean head = method.equals("HEAD");
        x.sendResponseHeaders(code, head || out.length == 0 ? -1 : out.length);
        if (!head) x.getResponseBody().write(out);
        x.close();
    }

    // ---- bytes ----

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] ungzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
}
