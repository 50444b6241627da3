// Stand-in for the wearable camera: its HTTP commands (/cgi-bin/hi3510/*.cgi) and its SD card files (/sd/...).
package stub.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers the app's commands from a table of handlers, in the reply forms the app parses:
 * "Success", {@code var key="value";} lines, {@code key=value} and "file=sd/..." replies.
 */
class CameraHttp extends NanoHTTPD {
    static final String CGI = "/cgi-bin/hi3510/";
    static final String SUCCESS = "Success";
    static final String FAILURE = "var SvrFuncResult=\"-1\";\r\n";

    /** One command: its parameters (names keep their leading "-") to the reply text. */
    interface Command {
        String run(Map<String, List<String>> p) throws IOException;
    }

    private final CameraServer mCamera;
    private final Map<String, Command> mCommands = new HashMap<>();

    CameraHttp(CameraServer camera, String address, int port) throws IOException {
        super(address, port);
        mCamera = camera;
        Map<String, String> s = camera.settings();
        // settings that a command only stores
        setter("ledstatus.cgi", "-enable", "led");
        setter("setaudioencode.cgi", "-enable", "mute");
        setter("setusername.cgi", "-enable", "username");
        setter("setldc.cgi", "-enable", "ldc");
        setter("setwarn.cgi", "-enable", "warn");
        setter("settimeosd.cgi", "-enable", "timeosd");
        setter("setlanguageswitch.cgi", "-type", "language");
        setter("setvideomode.cgi", "-type", "videomode");
        setter("setworkmode.cgi", "-workmode", "workmode");
        mCommands.put("getvideomode.cgi", p -> "var videomode=" + s.get("videomode") + ";\r\n");
        mCommands.put("getldc.cgi", p -> "var ldc=\"" + s.get("ldc") + "\";\r\n");
        mCommands.put("getresolution.cgi", p -> "var resolution=" + s.get("resolution") + ";\r\n");
        mCommands.put("getvideonorm.cgi", p -> {
            if ("set".equals(get(p, "-act"))) {
                s.put("videonorm", get(p, "-videonorm"));
                return SUCCESS;
            }
            return var("videonorm", s.get("videonorm"));
        });
        mCommands.put("getdeviceattr.cgi", p -> var("name", s.get("name")) + var("softversion", s.get("softversion")));
        mCommands.put("getbatterycapacity.cgi", p -> {
            int capacity = Integer.parseInt(s.get("capacity"));
            boolean charging = "1".equals(s.get("usb")) || "1".equals(s.get("ac"));
            return var("volt", String.valueOf(3400 + 8 * capacity)) + var("capacity", String.valueOf(capacity))
                    + var("temperature", s.get("temperature")) + var("charge", charging ? "1" : "0");
        });
        mCommands.put("getsdstatus.cgi", p -> sdStatus());
        mCommands.put("sdcommand.cgi", p -> {
            camera.format();
            return sdStatus();
        });
        mCommands.put("setcrop.cgi", p -> {
            s.put("crop.x", get(p, "-x"));
            s.put("crop.y", get(p, "-y"));
            int zoom = Integer.parseInt(s.get("zoom")) + Integer.parseInt(get(p, "-zoom"));
            s.put("zoom", String.valueOf(Math.max(1, Math.min(4, zoom))));
            return SUCCESS;
        });
        mCommands.put("setwifi.cgi", p -> {
            String ssid = unquote(get(p, "-wifissid"));
            String key = unquote(get(p, "-wifikey"));
            if ("0".equals(get(p, "-workmode"))) {
                // join the phone's hotspot, then announce to the app there
                s.put("wifi.mode", "sta");
                s.put("sta.ssid", ssid);
                s.put("sta.key", key);
                camera.announceLater();
                return SUCCESS;
            }
            if (ssid != null) {
                String old = s.get("wifi.ssid");
                s.put("wifi.ssid", old.substring(0, old.indexOf('_') + 1) + ssid);
            }
            if (key != null) {
                s.put("wifi.key", key);
            }
            return SUCCESS;
        });
        mCommands.put("client.cgi", p -> {
            if (!"register".equals(get(p, "-operation"))) {
                return FAILURE;
            }
            camera.register(get(p, "-ip"), Integer.parseInt(get(p, "-port")));
            return SUCCESS;
        });
        mCommands.put("setsystime.cgi", p -> {
            camera.setClock(LocalDateTime.parse(get(p, "-time"), CameraServer.TIME));
            return SUCCESS;
        });
        mCommands.put("wifisleep.cgi", p -> {
            camera.powerOff("power");
            return SUCCESS;
        });
        mCommands.put("wifienable.cgi", p -> {
            camera.powerOff("wifi");
            return SUCCESS;
        });
        mCommands.put("reset.cgi", p -> {
            camera.reset();
            return SUCCESS;
        });
        mCommands.put("sysupgrade.cgi", p -> "var upgradeport=\"" + CameraServer.FIRMWARE_PORT + "\";\r\n");
        mCommands.put("record.cgi", p -> "start".equals(get(p, "-cmd")) ? camera.recordStart() : camera.recordStop());
        mCommands.put("isrecording.cgi", p -> "var recording=\"" + (camera.recording() ? 1 : 0) + "\";\r\n");
        mCommands.put("photo.cgi", p -> camera.takePhoto());
        mCommands.put("triggerwarn.cgi", p -> "file=" + camera.alarm(true));
        mCommands.put("triggeroneclickup.cgi", p -> camera.oneKeyStart() != null ? SUCCESS : FAILURE);
        mCommands.put("gettriggerstate.cgi", p -> "var triggerstate=" + camera.trigger() + ";\r\n");
        mCommands.put("getallfilelist.cgi", p -> {
            StringBuilder list = new StringBuilder();
            for (File f : camera.files()) {
                if (f.getName().endsWith(".MP4") || f.getName().endsWith(".JPG")) {
                    list.append(camera.path(f)).append(';');
                }
            }
            return list.toString();
        });
        mCommands.put("getfileinfo.cgi", p -> {
            File f = camera.file(get(p, "-name"));
            return f == null || !f.isFile() ? FAILURE
                    : var("filesize", String.valueOf(f.length())) + var("filename", camera.path(f));
        });
        mCommands.put("deletefile.cgi", p -> camera.delete(camera.file(get(p, "-name"))) ? SUCCESS : FAILURE);
        mCommands.put("deletefiles.cgi", p -> {
            // bare file names; "-1" marks each that could not be deleted
            StringBuilder reply = new StringBuilder();
            List<File> files = camera.files();
            for (String name : p.getOrDefault("-name", Collections.emptyList())) {
                File found = null;
                for (File f : files) {
                    if (f.getName().equals(name)) {
                        found = f;
                    }
                }
                reply.append(name).append(camera.delete(found) ? "=0;" : "=-1;");
            }
            return reply.toString();
        });
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    /**
     * Also closes a connection accepted while the server closed: it joins the runner's list only
     * after the first closeAll, and would go on answering for a stopped camera.
     */
    @Override
    public void stop() {
        super.stop();
        asyncRunner.closeAll();
    }

    private void setter(String command, String param, String setting) {
        mCommands.put(command, p -> {
            String value = get(p, param);
            if (value == null) {
                return FAILURE;
            }
            mCamera.settings().put(setting, value);
            return SUCCESS;
        });
    }

    private String sdStatus() {
        long[] space = mCamera.space();
        return var("freespace", String.valueOf(space[0] / CameraServer.MB))
                + var("totalspace", String.valueOf(space[1] / CameraServer.MB))
                + var("videospace", String.valueOf(space[2] / CameraServer.MB))
                + var("picturespace", String.valueOf(space[3] / CameraServer.MB));
    }

    static String var(String key, String value) {
        return "var " + key + "=\"" + value + "\";\r\n";
    }

    static String get(Map<String, List<String>> p, String key) {
        List<String> values = p.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String unquote(String value) {
        return value == null ? null : value.replace("\"", "");
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (mCamera.offline()) {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "off");
        }
        String uri = session.getUri();
        try {
            if (uri.startsWith("/sd/")) {
                return download(mCamera.file(uri));
            }
            if (!uri.startsWith(CGI)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<>());
            }
            Map<String, List<String>> p = new HashMap<>(session.getParameters());
            String name = uri.substring(CGI.length());
            int amp = name.indexOf('&');
            if (amp >= 0) {
                // "setaudioencode.cgi&-act=set&-enable=1": parameters written after '&' in the path
                for (String pair : name.substring(amp + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    p.computeIfAbsent(kv[0], k -> new ArrayList<>())
                            .add(URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
                }
                name = name.substring(0, amp);
            }
            Command command = mCommands.get(name);
            if (command == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, command.run(p));
        } catch (IOException | ResponseException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, FAILURE);
        }
    }

    private Response download(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        String name = file.getName();
        String mime = name.endsWith(".MP4") ? "video/mp4"
                : name.endsWith(".JPG") || name.endsWith(".THM") ? "image/jpeg" : "application/octet-stream";
        return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
    }
}
