// Stand-in for the app's cloud: the handlers of every MyService path, each answering from the
// state that the requests before it left in the Store.
package stub.cloud;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

/**
 * Replies are {"code", "message", "data"}; code is the app's ServerCode ordinal. Paths other than
 * sign-in, sign-up, verification codes, password reset, licence and versions need the header
 * "authorization: Token &lt;token&gt;" of a signed-in user.
 */
class CloudApi {
    /** The category of the camera's alarm clips, as the app's lists tell them apart. */
    static final long ALARM_CATE = 340574292L;

    static final int FAILED = 1, MOBILE_REGISTERED = 2, ARGUMENTS_ERROR = 7, UNAUTHENTICATED = 8,
            VIDEO_NOT_FOUND = 9, AUTH_CODE_TOO_FREQUENT = 10, AUTH_CODE_WRONG = 12, AUTH_CODE_EXPIRED = 13,
            MOBILE_UNREGISTERED = 14, ACCOUNT_OR_PASSWORD_INCORRECT = 16, EMAIL_REGISTERED = 17,
            EMAIL_UNREGISTERED = 18, USER_NOT_EXISTS = 21, CONTACT_EXISTS = 24, NO_SUCH_GOODS = 25,
            PHOTO_NOT_FOUND = 27, CAN_NOT_DELETE_VIDEO_IN_LIMIT_TIME = 28, CAN_NOT_DELETE_PHOTO_IN_LIMIT_TIME = 29;
    static final String RELEASE_BUCKET = "hero-release", VIDEO_BUCKET = "hero-video";
    private static final long TOKEN_LIFE = 2 * 3600 * 1000L, DAY = 24 * 3600 * 1000L;
    private static final long CLOUD_QUOTA = 5L * 1024 * 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CloudServer server;
    private final Store db;
    private final Map<String, Route> routes = new HashMap<>();

    /** A request: its body and the signed-in user (null on open paths). */
    static class Req {
        final Map<String, Object> body;
        final String uid;

        Req(Map<String, Object> body, String uid) {
            this.body = body;
            this.uid = uid;
        }

        String s(String key) {
            return Json.str(body.get(key));
        }
    }

    /** A reply with a non-zero code. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Route {
        final boolean open;
        final Function<Req, Object> handler;

        Route(boolean open, Function<Req, Object> handler) {
            this.open = open;
            this.handler = handler;
        }
    }

    CloudApi(CloudServer server) {
        this.server = server;
        this.db = server.db;
        accounts();
        common();
        media();
        society();
    }

    private void open(String path, Function<Req, Object> handler) {
        routes.put(path, new Route(true, handler));
    }

    private void on(String path, Function<Req, Object> handler) {
        routes.put(path, new Route(false, handler));
    }

    boolean handles(String path) {
        return routes.containsKey(path);
    }

    Map<String, Object> call(String path, String authorization, String json) {
        Route route = routes.get(path);
        try {
            String uid = tokenUser(authorization);
            if (!route.open && uid == null) throw new Fail(UNAUTHENTICATED, "UNAUTHENTICATED");
            Object data = route.handler.apply(new Req(Json.parse(json), uid));
            return Json.map("code", 0, "message", "OK", "data", data);
        } catch (Fail f) {
            return Json.map("code", f.code, "message", f.getMessage());
        } catch (RuntimeException e) {
            return Json.map("code", ARGUMENTS_ERROR, "message", "ARGUMENTS_ERROR " + e);
        }
    }

    private String tokenUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Token ")) return null;
        Map<String, Object> token = db.get("tokens", authorization.substring(6));
        return token == null || Json.num(token.get("expiration")) < System.currentTimeMillis() ? null : (String) token.get("uid");
    }

    private static Fail fail(int code, String name) {
        return new Fail(code, name);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean is(Map<String, Object> rec, String key, Object value) {
        return value != null && Json.str(value).equals(Json.str(rec.get(key)));
    }

    /*---------------------------------------- accounts ------------------------------------------*/

    private void accounts() {
        open("/accounts/signup", r -> {
            String target = codeTarget(r);
            checkCode(target, r.s("code"));
            if (r.body.get("email") != null && db.has("users", u -> is(u, "email", r.s("email")))) throw fail(EMAIL_REGISTERED, "EMAIL_REGISTERED");
            if (r.body.get("mobile") != null && findByMobile(r) != null) throw fail(MOBILE_REGISTERED, "MOBILE_REGISTERED");
            Map<String, Object> user = db.insert("users", Json.map("name", r.body.getOrDefault("name", target),
                    "email", r.s("email"), "mobile", Json.num(r.body.get("mobile")), "country-code", Json.num(r.body.get("country-code")),
                    "password", r.s("password"), "reg-type", r.body.get("email") != null ? 4 : 0));
            return signedIn(user);
        });
        open("/accounts/signin", r -> {
            Map<String, Object> user;
            if (r.body.get("openid") != null) {
                long regType = Json.num(r.body.get("reg-type"));
                user = db.first("users", u -> is(u, "openid", r.s("openid")) && Json.num(u.get("reg-type")) == regType);
                if (user == null) {
                    user = db.insert("users", Json.map("name", "user" + r.s("openid").hashCode(), "openid", r.s("openid"),
                            "unionid", r.s("unionid"), "reg-type", regType));
                }
            } else {
                user = r.body.get("email") != null ? db.first("users", u -> is(u, "email", r.s("email"))) : findByMobile(r);
                if (user == null) {
                    throw r.body.get("email") != null ? fail(EMAIL_UNREGISTERED, "EMAIL_UNREGISTERED") : fail(MOBILE_UNREGISTERED, "MOBILE_UNREGISTERED");
                }
                if (!is(user, "password", r.s("password"))) throw fail(ACCOUNT_OR_PASSWORD_INCORRECT, "ACCOUNT_OR_PASSWORD_INCORRECT");
            }
            return signedIn(user);
        });
        on("/accounts/update", r -> {
            Map<String, Object> user = db.get("users", r.uid);
            for (String key : new String[]{"name", "sex", "age", "email", "country", "province", "city", "description"}) {
                if (r.body.containsKey(key)) user.put(key, r.body.get(key) instanceof Number ? Json.num(r.body.get(key)) : r.body.get(key));
            }
            return userView(user, r.uid);
        });
        on("/accounts/uinfo", r -> userView(user(r.body.getOrDefault("uid", r.uid)), r.uid));
        open("/accounts/changepwd", r -> {
            Map<String, Object> user;
            if (r.body.get("code") != null) {
                checkCode(codeTarget(r), r.s("code"));
                user = r.body.get("email") != null ? db.first("users", u -> is(u, "email", r.s("email"))) : findByMobile(r);
                if (user == null) throw fail(MOBILE_UNREGISTERED, "MOBILE_UNREGISTERED");
            } else {
                if (r.uid == null) throw fail(UNAUTHENTICATED, "UNAUTHENTICATED");
                user = db.get("users", r.uid);
                if (!is(user, "password", r.body.get("old-password"))) throw fail(ACCOUNT_OR_PASSWORD_INCORRECT, "ACCOUNT_OR_PASSWORD_INCORRECT");
            }
            user.put("password", r.s("password"));
            db.delete("tokens", t -> is(t, "uid", user.get("id")));
            return null;
        });
        on("/accounts/addcontacts", r -> {
            List<Object> ids = new ArrayList<>();
            for (Object item : Json.list(r.body.get("contacts"))) {
                Map<String, Object> contact = new HashMap<>(Json.parse(Json.GSON.toJson(item)));
                contact.remove("id");
                if (db.has("contacts", c -> is(c, "uid", r.uid) && is(c, "mobile", contact.get("mobile")) && is(c, "type", contact.get("type")))) {
                    throw fail(CONTACT_EXISTS, "CONTACT_EXISTS");
                }
                contact.put("uid", r.uid);
                ids.add(Json.num(db.insert("contacts", contact).get("id")));
            }
            return ids;
        });
        on("/accounts/deletecontacts", r -> {
            List<Object> ids = new ArrayList<>();
            for (Object id : Json.list(r.body.get("ids"))) {
                if (db.delete("contacts", c -> is(c, "uid", r.uid) && is(c, "id", id)) > 0) ids.add(Json.num(id));
            }
            return ids;
        });
        on("/accounts/contacts", r -> Json.page(db.find("contacts", c -> is(c, "uid", r.uid)), r.body));
    }

    private Map<String, Object> findByMobile(Req r) {
        return db.first("users", u -> is(u, "mobile", r.body.get("mobile"))
                && (r.body.get("country-code") == null || is(u, "country-code", r.body.get("country-code"))));
    }

    private Map<String, Object> user(Object uid) {
        Map<String, Object> user = db.get("users", uid);
        if (user == null) throw fail(USER_NOT_EXISTS, "USER_NOT_EXISTS");
        return user;
    }

    private Map<String, Object> signedIn(Map<String, Object> user) {
        long expiration = System.currentTimeMillis() + TOKEN_LIFE;
        String token = random(16);
        db.insert("tokens", Json.map("id", token, "uid", user.get("id"), "expiration", expiration));
        Map<String, Object> view = userView(user, (String) user.get("id"));
        view.put("token", token);
        view.put("expiration", expiration);
        return view;
    }

    /** A user as viewer sees it: the profile with viewer's remark and relations. */
    private Map<String, Object> userView(Map<String, Object> user, String viewer) {
        Map<String, Object> view = Json.map("id", user.get("id"), "name", user.get("name"), "sex", Json.num(user.get("sex")),
                "age", Json.num(user.get("age")), "icon-url", user.get("icon-url"), "description", user.get("description"),
                "country", user.get("country"), "province", user.get("province"), "city", user.get("city"),
                "reg-type", Json.num(user.get("reg-type")));
        if (user.get("id").equals(viewer)) {
            view.put("email", user.get("email"));
            view.put("mobile", Json.num(user.get("mobile")));
            view.put("country-code", Json.num(user.get("country-code")));
        }
        Map<String, Object> friend = db.first("friends", f -> is(f, "uid", viewer) && is(f, "fuid", user.get("id")));
        view.put("friend", friend != null);
        view.put("remark", friend == null ? null : friend.get("remark"));
        view.put("blocked", blocked(viewer, (String) user.get("id")));
        return view;
    }

    private boolean blocked(String uid, String other) {
        return db.has("blocks", b -> is(b, "uid", uid) && is(b, "buid", other));
    }

    /*----------------------------------------- common -------------------------------------------*/

    /** Phone numbers are keyed "+code mobile", e-mails as they are. */
    private static String codeTarget(Req r) {
        return r.body.get("email") != null ? r.s("email") : "+" + r.s("country-code") + " " + r.s("mobile");
    }

    private void checkCode(String target, String code) {
        Map<String, Object> issued = db.get("codes", target);
        if (issued == null || code == null || !code.equals(issued.get("code"))) throw fail(AUTH_CODE_WRONG, "AUTH_CODE_WRONG");
        if (System.currentTimeMillis() - Json.num(issued.get("created")) > 10 * 60 * 1000) throw fail(AUTH_CODE_EXPIRED, "AUTH_CODE_EXPIRED");
    }

    private void common() {
        open("/common/verify/getcode", r -> {
            String target = codeTarget(r);
            Map<String, Object> last = db.get("codes", target);
            if (last != null && System.currentTimeMillis() - Json.num(last.get("created")) < 60 * 1000) {
                throw fail(AUTH_CODE_TOO_FREQUENT, "AUTH_CODE_TOO_FREQUENT");
            }
            boolean registered = r.body.get("email") != null ? db.has("users", u -> is(u, "email", r.s("email"))) : findByMobile(r) != null;
            // type 1 resets a password (the account must exist); other types sign up (it must not)
            if (Json.num(r.body.get("type")) == 1 && !registered) throw fail(MOBILE_UNREGISTERED, "MOBILE_UNREGISTERED");
            if (Json.num(r.body.get("type")) != 1 && registered) throw fail(MOBILE_REGISTERED, "MOBILE_REGISTERED");
            String code = String.format("%04d", RANDOM.nextInt(10000));
            db.delete("codes", c -> c.get("id").equals(target));
            db.insert("codes", Json.map("id", target, "code", code));
            System.out.println("[cloud stand-in] verification code for " + target + ": " + code);
            return null;
        });
        open("/common/verify/checkcode", r -> {
            checkCode(codeTarget(r), r.s("code"));
            return null;
        });
        open("/common/appversion", r -> release("app", r));
        open("/common/firmwareversion", r -> release("firmware", r));
        open("/common/license", r -> {
            List<Map<String, Object>> licenses = db.find("licenses", l -> r.body.get("language") == null || is(l, "language", r.body.get("language")));
            if (licenses.isEmpty()) licenses = db.find("licenses", l -> true);
            if (licenses.isEmpty()) throw fail(FAILED, "FAILED");
            Map<String, Object> l = licenses.get(0);
            return Json.map("id", Json.num(l.get("id")), "content", l.get("content"), "language", l.get("language"), "version", Json.num(l.get("version")));
        });
        open("/common/agreelic", r -> {
            if (db.get("licenses", r.body.get("id")) == null) throw fail(ARGUMENTS_ERROR, "ARGUMENTS_ERROR");
            db.insert("agreements", Json.map("uid", r.s("uid"), "license", r.s("id"), "version", Json.num(r.body.get("version")),
                    "terminal", Json.num(r.body.get("terminal"))));
            return null;
        });
        on("/feedbacks/add", r -> db.insert("feedbacks", Json.map("uid", r.uid, "feedback", r.s("feedback"))).get("id"));
        on("/mid/cloudstorage", r -> {
            long photo = 0, video = 0;
            for (Map<String, Object> p : db.find("photos", p -> is(p, "uid", r.uid))) photo += Json.num(p.get("size"));
            for (Map<String, Object> v : db.find("videos", v -> is(v, "uid", r.uid))) video += Json.num(v.get("size"));
            return Json.map("photo", photo, "video", video, "total", CLOUD_QUOTA);
        });
        on("/mid/sts", r -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String token = random(24);
            db.insert("sts", Json.map("id", token, "uid", r.uid, "expiration", System.currentTimeMillis() + 3600 * 1000L));
            return Json.map("access-key", "STS." + random(8), "access-key-secret", random(16), "security-token", token,
                    "expiration", format.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
        });
        on("/message/msglist", r -> {
            List<Object> types = Json.list(r.body.get("type"));
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> m : Json.page(db.find("messages", m -> is(m, "to", r.uid)
                    && (types.isEmpty() || types.stream().anyMatch(t -> is(m, "type", t)))), r.body)) {
                Map<String, Object> view = new HashMap<>(m);
                view.put("id", Json.num(m.get("id")));
                Map<String, Object> publisher = db.get("users", m.get("publisher"));
                view.put("publisher-info", Json.map("id", publisher.get("id"), "name", publisher.get("name"),
                        "sex", Json.num(publisher.get("sex")), "icon-url", publisher.get("icon-url")));
                result.add(view);
            }
            return result;
        });
        on("/trade/goods", r -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> g : Json.page(db.find("goods", g -> r.body.get("type") == null
                    || Json.num(r.body.get("type")) == 0 || is(g, "goods-type", r.body.get("type"))), r.body)) {
                result.add(Json.map("id", Json.num(g.get("id")), "name", g.get("name"), "price", g.get("price"),
                        "goods-type", Json.num(g.get("goods-type")), "created-at", g.get("created")));
            }
            return result;
        });
        on("/trade/neworder", r -> {
            Object goodsId = r.body.containsKey("goods-id") ? r.body.get("goods-id") : r.body.get("id");
            if (db.get("goods", goodsId) == null) throw fail(NO_SUCH_GOODS, "NO_SUCH_GOODS");
            Map<String, Object> order = new HashMap<>(r.body);
            order.remove("id");
            order.put("uid", r.uid);
            order.put("goods", Json.str(goodsId));
            return db.insert("orders", order).get("id");
        });
    }

    private Object release(String kind, Req r) {
        Map<String, Object> latest = null;
        for (Map<String, Object> x : db.find("releases", x -> kind.equals(x.get("kind")))) {
            if (latest == null || compareVersions((String) x.get("version"), (String) latest.get("version")) > 0) latest = x;
        }
        if (latest == null) throw fail(FAILED, "FAILED");
        return new HashMap<>(latest);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    /*--------------------------------------- photos, videos -------------------------------------*/

    /** The user whose STS security token this is, null when unknown or expired. */
    String stsUser(String securityToken) {
        Map<String, Object> sts = db.get("sts", securityToken);
        return sts == null || Json.num(sts.get("expiration")) < System.currentTimeMillis() ? null : (String) sts.get("uid");
    }

    /** A storage upload by uid: icon/... becomes the head icon, photo/... a cloud photo. */
    void objectStored(String uid, String bucket, String key, Map<String, String> headers, byte[] data) {
        String url = server.objectUrl(bucket, key);
        if (key.startsWith("icon/")) {
            db.get("users", uid).put("icon-url", url);
            return;
        }
        int width = 0, height = 0;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (IOException ignored) {
        }
        String address = headers.get("x-oss-meta-address");
        db.insert("photos", Json.map("uid", uid, "bucket", bucket, "object", key, "url", url,
                "small", url + "?x-oss-process=image/resize,w_200", "type", Json.num(headers.get("x-oss-meta-type")),
                "private", Json.bool(headers.get("x-oss-meta-private")),
                "address", address == null ? null : URLDecoder.decode(address, StandardCharsets.UTF_8),
                "width", width, "height", height, "size", data.length, "time", System.currentTimeMillis()));
    }

    /** Whether viewer may see item (a photo or video): own, or public, not hidden, owner not blocked. */
    private boolean visible(Map<String, Object> item, String kind, String viewer) {
        String owner = (String) item.get("uid");
        return owner.equals(viewer) || !Json.bool(item.get("private"))
                && !db.has("hides", h -> is(h, "uid", viewer) && is(h, "kind", kind) && is(h, "target", item.get("id")))
                && !blocked(viewer, owner) && !blocked(owner, viewer);
    }

    private Map<String, Object> photoView(Map<String, Object> p, String viewer) {
        Map<String, Object> view = new HashMap<>(p);
        view.put("pid", p.get("id"));
        view.put("id", Json.num(p.get("id")));
        view.put("likes", db.find("likes", l -> is(l, "target", p.get("id"))).size());
        view.put("comments", db.find("comments", c -> is(c, "target", p.get("id"))).size());
        view.put("ilike", db.has("likes", l -> is(l, "target", p.get("id")) && is(l, "uid", viewer)));
        view.put("user", userView(db.get("users", p.get("uid")), viewer));
        view.put("extra", Json.map("address", p.get("address")));
        return view;
    }

    private Map<String, Object> videoView(Map<String, Object> v, String viewer) {
        Map<String, Object> view = photoView(v, viewer);
        view.remove("auth");
        view.put("vid", v.get("id"));
        view.put("created-at", v.get("created"));
        view.put("share-url", shareUrl(v));
        view.put("cover", server.objectUrl(VIDEO_BUCKET, v.get("id") + ".jpg"));
        view.put("files", List.of(Json.map("Format", "mp4", "Definition", "OD", "Width", v.get("width"),
                "Height", v.get("height"), "FileUrl", server.objectUrl(VIDEO_BUCKET, v.get("id") + ".mp4"))));
        return view;
    }

    private String shareUrl(Map<String, Object> v) {
        return server.getBaseUrl() + "/share/vid/" + v.get("id");
    }

    private Map<String, Object> found(String table, Object id) {
        Map<String, Object> item = db.get(table, id);
        if (item == null) throw table.equals("photos") ? fail(PHOTO_NOT_FOUND, "PHOTO_NOT_FOUND") : fail(VIDEO_NOT_FOUND, "VIDEO_NOT_FOUND");
        return item;
    }

    private Map<String, Object> owned(String table, Req r, Object id) {
        Map<String, Object> item = found(table, id);
        if (!is(item, "uid", r.uid)) throw fail(UNAUTHENTICATED, "UNAUTHENTICATED");
        return item;
    }

    /** Adds a message to "to" from "from" (none to oneself, then null). */
    private Map<String, Object> message(String to, String from, int type, Map<String, Object> extra) {
        if (to.equals(from)) return null;
        extra.put("suid", from);
        return db.insert("messages", Json.map("to", to, "publisher", from, "type", type, "subject", "message " + type,
                "created_at", System.currentTimeMillis(), "completed", false, "status", 0, "extra", extra));
    }

    private void media() {
        on("/photos/list", r -> {
            String owner = Json.str(r.body.getOrDefault("ownerid", r.uid));
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> p : Json.page(db.find("photos", p -> is(p, "uid", owner) && visible(p, "photo", r.uid)), r.body)) {
                result.add(photoView(p, r.uid));
            }
            return result;
        });
        on("/photos/info", r -> photoView(found("photos", r.body.get("pid")), r.uid));
        on("/photos/editphoto", r -> edit(owned("photos", r, r.body.get("pid")), r));
        on("/photos/delete", r -> {
            for (Object item : Json.list(r.body.get("photos"))) {
                Map<String, Object> p = owned("photos", r, ((Map<?, ?>) item).get("pid"));
                if (Json.num(p.get("type")) == 1 && System.currentTimeMillis() - Json.num(p.get("created")) < DAY) {
                    throw fail(CAN_NOT_DELETE_PHOTO_IN_LIMIT_TIME, "CAN_NOT_DELETE_PHOTO_IN_LIMIT_TIME");
                }
                forget(p, "photos");
                db.delete("objects", o -> is(o, "bucket", p.get("bucket")) && is(o, "key", p.get("object")));
            }
            return null;
        });
        on("/photos/comment", r -> comment(r, found("photos", r.body.get("pid")), 4, "pid"));
        on("/photos/comments/list", r -> comments(r, r.body.get("pid")));
        on("/photos/deltecomment", r -> deleteComment(r));
        on("/photos/like", r -> like(r, found("photos", r.body.get("pid")), 10, "pid"));
        on("/vod/uploadauth", r -> {
            Map<String, Object> video = new HashMap<>(r.body);
            video.put("uid", r.uid);
            video.put("private", Json.bool(r.body.get("private")));
            video.put("cate-id", Json.num(r.body.get("cate-id")));
            video.put("auth", random(16));
            video.put("ready", false);
            db.insert("videos", video);
            BufferedImage cover = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = cover.getGraphics();
            g.setColor(new Color(Math.abs(video.get("id").hashCode()) % 0xFFFFFF));
            g.fillRect(0, 0, 64, 36);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(cover, "jpg", jpeg);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.putObject(VIDEO_BUCKET, video.get("id") + ".jpg", jpeg.toByteArray(), "image/jpeg", r.uid);
            return Json.map("vid", video.get("id"), "cate-id", video.get("cate-id"), "auth", video.get("auth"),
                    "address", server.getBaseUrl() + "/vod/upload/" + video.get("id"));
        });
        on("/vod/getvids", r -> videos(r, v -> is(v, "uid", r.body.getOrDefault("uid", r.uid))));
        on("/vod/friendvids", r -> videos(r, v -> db.has("friends", f -> is(f, "uid", r.uid) && is(f, "fuid", v.get("uid")))));
        on("/vod/playervids", r -> videos(r, v -> true));
        on("/vod/vidinfo", r -> videoView(found("videos", r.body.get("vid")), r.uid));
        on("/vod/updatevid", r -> edit(owned("videos", r, r.body.get("vid")), r));
        on("/vod/delvids", r -> {
            for (Object vid : Json.list(r.body.get("vids"))) {
                Map<String, Object> v = owned("videos", r, vid);
                long cate = Json.num(v.get("cate-id"));
                if ((cate == 1 || cate == ALARM_CATE) && System.currentTimeMillis() - Json.num(v.get("created")) < DAY) {
                    throw fail(CAN_NOT_DELETE_VIDEO_IN_LIMIT_TIME, "CAN_NOT_DELETE_VIDEO_IN_LIMIT_TIME");
                }
                forget(v, "videos");
                db.delete("objects", o -> is(o, "bucket", VIDEO_BUCKET) && Json.str(o.get("key")).startsWith(v.get("id") + "."));
            }
            return null;
        });
        on("/vod/sharevidurl", r -> shareUrl(found("videos", r.body.get("vid"))));
        on("/vod/commvid", r -> comment(r, found("videos", r.body.get("vid")), 3, "vid"));
        on("/vod/vidcomms", r -> comments(r, r.body.get("vid")));
        on("/vod/delvidcomm", r -> deleteComment(r));
        on("/vod/likevid", r -> like(r, found("videos", r.body.get("vid")), 9, "vid"));
    }

    private List<Object> videos(Req r, java.util.function.Predicate<Map<String, Object>> filter) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> v : Json.page(db.find("videos", v -> Json.bool(v.get("ready")) && filter.test(v)
                && visible(v, "video", r.uid)), r.body)) {
            result.add(videoView(v, r.uid));
        }
        return result;
    }

    /** The new fields come at the top level or, as the video page sends them, inside "info". */
    @SuppressWarnings("unchecked")
    private Object edit(Map<String, Object> item, Req r) {
        Map<String, Object> fields = r.body.get("info") instanceof Map ? (Map<String, Object>) r.body.get("info") : r.body;
        for (String key : new String[]{"title", "description", "private"}) {
            if (fields.containsKey(key)) item.put(key, key.equals("private") ? Json.bool(fields.get(key)) : fields.get(key));
        }
        return null;
    }

    private void forget(Map<String, Object> item, String table) {
        db.delete(table, x -> x == item);
        db.delete("comments", c -> is(c, "target", item.get("id")));
        db.delete("likes", l -> is(l, "target", item.get("id")));
    }

    private Map<String, Object> commentView(Map<String, Object> c) {
        Map<String, Object> view = new HashMap<>(c);
        Map<String, Object> user = db.get("users", c.get("uid"));
        view.put("id", Json.num(c.get("id")));
        view.put("name", user.get("name"));
        view.put("icon-url", user.get("icon-url"));
        return view;
    }

    private Object comment(Req r, Map<String, Object> item, int messageType, String idKey) {
        Map<String, Object> c = db.insert("comments", Json.map("target", item.get("id"), idKey, item.get("id"),
                "ownerid", item.get("uid"), "uid", r.uid, "comment", r.s("comment"), "time", System.currentTimeMillis()));
        message((String) item.get("uid"), r.uid, messageType, Json.map(idKey, item.get("id"), "comment", r.s("comment")));
        return commentView(c);
    }

    private Object comments(Req r, Object target) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> c : Json.page(db.find("comments", c -> is(c, "target", target)), r.body)) result.add(commentView(c));
        return result;
    }

    /** The comment's author or the commented item's owner may delete it. */
    private Object deleteComment(Req r) {
        Map<String, Object> c = db.get("comments", r.body.get("cid"));
        if (c == null) throw fail(ARGUMENTS_ERROR, "ARGUMENTS_ERROR");
        if (!is(c, "uid", r.uid) && !is(c, "ownerid", r.uid)) throw fail(UNAUTHENTICATED, "UNAUTHENTICATED");
        db.delete("comments", x -> x == c);
        return null;
    }

    /** Toggles viewer's like; a new like messages the owner. */
    private Object like(Req r, Map<String, Object> item, int messageType, String idKey) {
        boolean liked = db.delete("likes", l -> is(l, "target", item.get("id")) && is(l, "uid", r.uid)) == 0;
        if (liked) {
            db.insert("likes", Json.map("target", item.get("id"), "uid", r.uid));
            message((String) item.get("uid"), r.uid, messageType, Json.map(idKey, item.get("id")));
        }
        return Json.map("likes", db.find("likes", l -> is(l, "target", item.get("id"))).size(), "ilike", liked);
    }

    /*----------------------------------------- society ------------------------------------------*/

    private List<Object> users(Req r, List<String> ids) {
        List<Object> result = new ArrayList<>();
        for (String id : Json.page(ids, r.body)) result.add(userView(user(id), r.uid));
        return result;
    }

    private static String otherUser(Req r) {
        return Json.str(r.body.containsKey("fuid") ? r.body.get("fuid") : r.body.get("uid"));
    }

    private void society() {
        on("/society/frdlst", r -> users(r, ids(db.find("friends", f -> is(f, "uid", r.uid)), "fuid")));
        on("/society/blocklst", r -> users(r, ids(db.find("blocks", b -> is(b, "uid", r.uid)), "buid")));
        on("/society/reqfrd", r -> {
            String to = user(r.body.get("fuid")).get("id").toString();
            if (blocked(to, r.uid)) throw fail(FAILED, "FAILED");
            message(to, r.uid, 1, Json.map());
            return null;
        });
        on("/society/resfrd", r -> {
            Map<String, Object> request = db.get("messages", r.body.get("mid"));
            if (request == null || !is(request, "to", r.uid) || Json.num(request.get("type")) != 1) throw fail(ARGUMENTS_ERROR, "ARGUMENTS_ERROR");
            String from = (String) request.get("publisher");
            long action = Json.num(r.body.get("action"));
            request.put("completed", true);
            request.put("status", action);
            if (action == 1 && !db.has("friends", f -> is(f, "uid", r.uid) && is(f, "fuid", from))) {
                db.insert("friends", Json.map("uid", r.uid, "fuid", from));
                db.insert("friends", Json.map("uid", from, "fuid", r.uid));
            }
            message(from, r.uid, 2, Json.map("mid", Json.num(request.get("id")))).put("status", action);
            return null;
        });
        on("/society/rmfrd", r -> {
            String other = otherUser(r);
            db.delete("friends", f -> is(f, "uid", r.uid) && is(f, "fuid", other) || is(f, "uid", other) && is(f, "fuid", r.uid));
            return null;
        });
        on("/society/remarkfrd", r -> {
            Map<String, Object> friend = db.first("friends", f -> is(f, "uid", r.uid) && is(f, "fuid", r.body.get("fuid")));
            if (friend == null) throw fail(USER_NOT_EXISTS, "USER_NOT_EXISTS");
            friend.put("remark", r.s("remark"));
            return null;
        });
        on("/society/blockfrd", r -> {
            String other = user(otherUser(r)).get("id").toString();
            if (!blocked(r.uid, other)) db.insert("blocks", Json.map("uid", r.uid, "buid", other));
            return null;
        });
        on("/society/unblockfrd", r -> db.delete("blocks", b -> is(b, "uid", r.uid) && is(b, "buid", otherUser(r))));
        on("/society/playerpaths", r -> {
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> p : Json.page(db.find("photos", p -> Json.num(p.get("type")) == 2 && visible(p, "photo", r.uid)), r.body)) {
                result.add(photoView(p, r.uid));
            }
            return result;
        });
        on("/society/reportphoto", r -> report(r, found("photos", r.body.get("mid")), "photo"));
        on("/society/reportvideo", r -> report(r, found("videos", r.body.get("mid")), "video"));
        on("/society/blockphoto", r -> hide(r, found("photos", r.body.get("pid")), "photo"));
        on("/society/blockvideo", r -> hide(r, found("videos", r.body.get("vid")), "video"));
        on("/society/letters/send", r -> {
            String to = user(r.body.get("ruid")).get("id").toString();
            if (blocked(to, r.uid)) throw fail(FAILED, "FAILED");
            return db.insert("letters", Json.map("publisher", r.uid, "to", to, "subject", "letter",
                    "content", r.s("message"), "created_at", System.currentTimeMillis(), "extra", Json.map("suid", r.uid))).get("id");
        });
        on("/society/letters/list", r -> {
            Map<String, Object> other = user(r.body.get("tuid"));
            List<Map<String, Object>> letters = Json.page(db.find("letters", l -> is(l, "publisher", r.uid) && is(l, "to", other.get("id"))
                    || is(l, "publisher", other.get("id")) && is(l, "to", r.uid)), r.body);
            return Json.map("target-user", userView(other, r.uid), "list", letters);
        });
        on("/society/letters/users", r -> {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> l : db.find("letters", l -> is(l, "publisher", r.uid) || is(l, "to", r.uid))) {
                String other = (String) (is(l, "publisher", r.uid) ? l.get("to") : l.get("publisher"));
                if (!ids.contains(other)) ids.add(other);
            }
            return users(r, ids);
        });
    }

    private static List<String> ids(List<Map<String, Object>> records, String key) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> rec : records) ids.add((String) rec.get(key));
        return ids;
    }

    private Object report(Req r, Map<String, Object> item, String kind) {
        return db.insert("reports", Json.map("uid", r.uid, "kind", kind, "target", item.get("id"),
                "reason", Json.num(r.body.get("reason")))).get("id");
    }

    private Object hide(Req r, Map<String, Object> item, String kind) {
        if (!db.has("hides", h -> is(h, "uid", r.uid) && is(h, "target", item.get("id")))) {
            db.insert("hides", Json.map("uid", r.uid, "kind", kind, "target", item.get("id")));
        }
        return null;
    }

    /*------------------------------------- pages, third party -----------------------------------*/

    /** The share page of a video: its title and a player of its file. */
    NanoHTTPD.Response sharePage(String vid) {
        Map<String, Object> v = db.get("videos", vid);
        if (v == null || Json.bool(v.get("private"))) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "VIDEO_NOT_FOUND");
        }
        String title = String.valueOf(v.get("title")).replace("<", "&lt;");
        return NanoHTTPD.newFixedLengthResponse("<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><video controls poster=\"" + server.objectUrl(VIDEO_BUCKET, vid + ".jpg") + "\" src=\""
                + server.objectUrl(VIDEO_BUCKET, vid + ".mp4") + "\"></video></body></html>");
    }

    /** WeChat's token refresh and user info, as the sign-in stand-in answers them. */
    Map<String, Object> weChat(String path, Map<String, String> query) {
        if (path.equals("/sns/oauth2/refresh_token")) return refresh(query.get("refresh_token"), "openid");
        Map<String, Object> grant = db.get("thirdparty", query.get("access_token"));
        if (grant == null || !is(grant, "openid", query.get("openid"))) return Json.map("errcode", 40001, "errmsg", "invalid credential");
        // The user info carries only these three fields. WeChat's user info also gives sex, place,
        // head image and privileges.
        return Json.map("openid", grant.get("openid"), "nickname", "wx" + grant.get("openid"), "unionid", md5(String.valueOf(grant.get("openid")).getBytes(StandardCharsets.UTF_8)));
    }

    /** Sina's refresh of an access token. */
    Map<String, Object> sina(Map<String, String> query) {
        return refresh(query.get("refresh_token"), "uid");
    }

    /** A refresh token names its open id from its first use on; each refresh issues a new access token. */
    private Map<String, Object> refresh(String refreshToken, String idKey) {
        if (refreshToken == null) return Json.map("errcode", 40030, "errmsg", "invalid refresh_token");
        Map<String, Object> grant = db.get("thirdparty", refreshToken);
        // An unknown refresh token is accepted here and gets a new random open id. WeChat answers
        // an unknown refresh token with an error.
        if (grant == null) grant = db.insert("thirdparty", Json.map("id", refreshToken, "openid", random(8)));
        String access = random(16);
        db.insert("thirdparty", Json.map("id", access, "openid", grant.get("openid")));
        return Json.map("access_token", access, "expires_in", 7200, "refresh_token", refreshToken, idKey, grant.get("openid"));
    }
}
