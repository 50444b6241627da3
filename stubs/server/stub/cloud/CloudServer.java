// Stand-in for the app's cloud: the API of MyService, the photo storage (OSS), the video upload
// (VOD) and the WeChat/Sina token paths, on one HTTP port of this machine, with in-memory state.
package stub.cloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

/**
 * Start from a command: {@code mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stub.cloud.CloudServer -Dexec.args="8080 [releases-dir]"}; point the app at it
 * with {@code -Dipdvhero.cloud.url=http://127.0.0.1:8080}. Tests use {@link #startLocal()}.
 * A releases dir may hold app-&lt;version&gt;.apk, firmware-&lt;version&gt;.bin,
 * license-&lt;language&gt;.txt and goods.json ([{"name","price","goods-type"}]). Without one,
 * {@link #DEFAULT_RELEASES} serves the app's current release, as the real cloud always has one.
 */
public class CloudServer extends NanoHTTPD {

    /** The default releases dir: the app's current release. */
    static final File DEFAULT_RELEASES = new File("stubs/server/releases");
    final Store db = new Store();
    private final CloudApi api = new CloudApi(this);

    public CloudServer(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.loadReleases(args.length > 1 ? new File(args[1]) : DEFAULT_RELEASES);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("cloud stand-in listening on " + server.getBaseUrl());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    /** Starts a server on a free loopback port with the default releases, for tests; stop() ends it. */
    public static CloudServer startLocal() throws IOException {
        CloudServer server = new CloudServer(0);
        server.loadReleases(DEFAULT_RELEASES);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /**
     * Publishes an app ("app") or firmware ("firmware") release, served with its MD5; an app
     * older than minVersion (null: none) must update.
     */
    public void publish(String kind, String version, String minVersion, byte[] file, String detail, boolean force) {
        String key = kind + "-" + version + ("app".equals(kind) ? ".apk" : ".bin");
        putObject(CloudApi.RELEASE_BUCKET, key, file, "application/octet-stream", null);
        db.insert("releases", Json.map("kind", kind, "version", version, "bucket", CloudApi.RELEASE_BUCKET,
                "key", key, "detail", detail, "min-version", minVersion, "force-update", force, "checksum", CloudApi.md5(file)));
    }

    void loadReleases(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("no releases dir " + dir);
        for (File f : files) {
            String name = f.getName();
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            byte[] bytes = Files.readAllBytes(f.toPath());
            if (name.startsWith("app-") || name.startsWith("firmware-")) {
                publish(base.substring(0, base.indexOf('-')), base.substring(base.indexOf('-') + 1), null, bytes, name, false);
            } else if (name.startsWith("license-")) {
                db.insert("licenses", Json.map("language", base.substring(8), "version", 1,
                        "content", new String(bytes, StandardCharsets.UTF_8)));
            } else if (name.equals("goods.json")) {
                for (Object goods : Json.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), java.util.List.class)) {
                    db.insert("goods", Json.map("name", ((Map<?, ?>) goods).get("name"), "price", ((Map<?, ?>) goods).get("price"),
                            "goods-type", Json.num(((Map<?, ?>) goods).get("goods-type"))));
                }
            }
        }
    }

    /** Stores a file in the storage; owner is the uploading user's id, if any. */
    Map<String, Object> putObject(String bucket, String key, byte[] data, String type, String owner) {
        db.delete("objects", o -> o.get("path").equals(bucket + "/" + key));
        return db.insert("objects", Json.map("path", bucket + "/" + key, "bucket", bucket, "key", key,
                "data", data, "type", type, "owner", owner));
    }

    String objectUrl(String bucket, String key) {
        return getBaseUrl() + "/" + bucket + "/" + key;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            byte[] body = readBody(session);
            Method method = session.getMethod();
            if (method == Method.GET && uri.startsWith("/sns/")) {
                return json(api.weChat(uri, session.getParms()));
            }
            if (uri.equals("/oauth2/access_token")) {
                return json(api.sina(session.getParms()));
            }
            if (uri.startsWith("/vod/upload/")) {
                return vodUpload(uri.substring(12), session.getHeaders().get("authorization"), body);
            }
            if (uri.startsWith("/share/vid/")) {
                return api.sharePage(uri.substring(11));
            }
            if (method == Method.POST && api.handles(uri)) {
                String token = session.getHeaders().get("authorization");
                return json(api.call(uri, token, new String(body, StandardCharsets.UTF_8)));
            }
            if (method == Method.PUT) {
                return ossPut(uri, session.getHeaders(), body);
            }
            if (method == Method.GET) {
                Map<String, Object> object = db.first("objects", o -> uri.equals("/" + o.get("path")));
                if (object != null) {
                    byte[] data = (byte[]) object.get("data");
                    return newFixedLengthResponse(Response.Status.OK, (String) object.get("type"),
                            new ByteArrayInputStream(data), data.length);
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such path " + uri);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
        }
    }

    /**
     * OSS PutObject, path style: PUT /bucket/key with the STS security token of a signed-in user
     * (header x-oss-security-token); x-oss-meta-* headers carry the photo's type, private flag and
     * address. Keys icon/... set the user's head icon, photo/... add a cloud photo.
     */
    private Response ossPut(String uri, Map<String, String> headers, byte[] body) {
        String[] parts = uri.substring(1).split("/", 2);
        String uid = api.stsUser(headers.get("x-oss-security-token"));
        if (parts.length < 2 || uid == null) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/xml",
                    "<Error><Code>InvalidAccessKeyId</Code></Error>");
        }
        putObject(parts[0], parts[1], body, headers.getOrDefault("content-type", "application/octet-stream"), uid);
        api.objectStored(uid, parts[0], parts[1], headers, body);
        Response response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        response.addHeader("ETag", "\"" + CloudApi.md5(body).toUpperCase() + "\"");
        response.addHeader("x-oss-request-id", UUID.randomUUID().toString());
        return response;
    }

    /**
     * The video's picture size, as a transcoder reports it: from an MP4's track header, or from
     * the first frame of a motion-JPEG recording; 0 x 0 when neither is there.
     */
    static int[] frameSize(byte[] data) {
        for (int i = 4; i + 96 <= data.length; i++) {
            if (data[i] == 't' && data[i + 1] == 'k' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                ByteBuffer box = ByteBuffer.wrap(data, i + 4 + (data[i + 4] == 1 ? 88 : 76), 8);
                int width = box.getInt() >>> 16, height = box.getInt() >>> 16;
                if (width > 0 && height > 0) return new int[]{width, height};
            }
        }
        try {
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(data));
            if (frame != null) return new int[]{frame.getWidth(), frame.getHeight()};
        } catch (IOException ignored) {
            // not an image either
        }
        return new int[]{0, 0};
    }

    /** The VOD client's upload: PUT the file to the address that /vod/uploadauth gave. */
    private Response vodUpload(String vid, String auth, byte[] body) {
        Map<String, Object> video = db.get("videos", vid);
        if (video == null) return json(404, Json.map("code", CloudApi.VIDEO_NOT_FOUND, "message", "VIDEO_NOT_FOUND"));
        if (auth == null || !auth.equals(video.get("auth"))) {
            return json(401, Json.map("code", CloudApi.UNAUTHENTICATED, "message", "UNAUTHENTICATED"));
        }
        putObject(CloudApi.VIDEO_BUCKET, vid + ".mp4", body, "video/mp4", (String) video.get("uid"));
        video.put("size", body.length);
        int[] size = frameSize(body);
        video.put("width", size[0]);
        video.put("height", size[1]);
        video.put("ready", true);
        return json(Json.map("code", 0, "VideoId", vid));
    }

    private static byte[] readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int n = length == null ? 0 : Integer.parseInt(length);
        byte[] data = new byte[n];
        InputStream in = session.getInputStream();
        for (int read = 0; read < n; ) {
            int r = in.read(data, read, n - read);
            if (r < 0) throw new IOException("body cut short");
            read += r;
        }
        return data;
    }

    static Response json(Object reply) {
        return json(200, reply);
    }

    private static Response json(int status, Object reply) {
        Response.IStatus s = status == 200 ? Response.Status.OK
                : status == 401 ? Response.Status.UNAUTHORIZED : Response.Status.NOT_FOUND;
        return newFixedLengthResponse(s, "application/json; charset=utf-8", Json.GSON.toJson(reply));
    }
}
