// Stand-in for the wearable camera (not rebuilt): its HTTP commands, files, ports and its calls to the app.
package stub.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * The camera: state, SD folder and the events it sends to the app's command server. Start it with
 * {@link #start(String, File, String)} or from the command line (see {@link #main(String[])});
 * camera-protocol.md in the notes lists the commands and events.
 */
public class CameraServer {
    public static final int HEARTBEAT_PORT = 3457;
    public static final int FIRMWARE_PORT = 3458;
    public static final int NAME_PORT = 3459;
    public static final int APP_PORT = 5566;
    /** Battery level at and below which the camera warns (event 15). */
    public static final int LOW_BATTERY = 10;
    static final long MB = 1024 * 1024;
    /** setsystime.cgi's -time. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** User settings, restored by reset.cgi. */
    static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        String[] pairs = {"wifi.ssid", "HEROGOGO_CAM1", "wifi.key", "12345678", "wifi.mode", "ap", "led", "1",
                "mute", "0", "username", "0", "videonorm", "PAL", "videomode", "1", "ldc", "0", "warn", "0",
                "timeosd", "0", "language", "0", "zoom", "1", "workmode", "0"};
        for (int i = 0; i < pairs.length; i += 2) {
            DEFAULTS.put(pairs[i], pairs[i + 1]);
        }
    }

    private final String mAddress;
    private final int mHttpPort;
    private final File mFolder;
    private final Map<String, String> mSettings = new ConcurrentHashMap<>();
    private final ScheduledExecutorService mEvents = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService mAnnouncer = Executors.newSingleThreadExecutor();
    private final String mAppHost;
    private volatile String mClientHost;
    private volatile int mClientPort = APP_PORT;
    private CameraHttp mHttp;
    private CameraPorts mPorts;
    private Duration mClockOffset = Duration.ZERO;
    private long mLastName;
    private String mRecording;
    private LocalDateTime mRecordStart;
    private volatile int mTrigger;
    private boolean mAlarmManual;
    private String mAlarmClip;
    private ScheduledFuture<?> mTriggerEnd;
    private volatile byte[] mNameImage;
    private volatile byte[] mFirmware;

    private CameraServer(String address, int httpPort, File folder, String appHost) {
        mAddress = address;
        mHttpPort = httpPort;
        mFolder = folder.getAbsoluteFile();
        mAppHost = appHost;
        mClientHost = appHost;
        mSettings.putAll(DEFAULTS);
        String[] hardware = {"name", "CAM-385", "softversion", "1.0.0", "resolution", "1920x1080", "capacity", "80",
                "temperature", "30", "usb", "0", "ac", "0", "sdtotal", "30720", "power", "on", "wifi", "on",
                "alarm.seconds", "5", "onekey.seconds", "5"};
        for (int i = 0; i < hardware.length; i += 2) {
            mSettings.put(hardware[i], hardware[i + 1]);
        }
    }

    /**
     * Starts the camera on address (HTTP port 80), serving folder as its SD card, and announces it
     * to the app's command server on appAddress:5566 (none when appAddress is null).
     */
    public static CameraServer start(String address, File folder, String appAddress) throws IOException {
        return start(address, 80, folder, appAddress);
    }

    public static CameraServer start(String address, int httpPort, File folder, String appAddress) throws IOException {
        System.setProperty("java.awt.headless", "true");
        CameraServer camera = new CameraServer(address, httpPort, folder, appAddress);
        new File(camera.mFolder, "DCIM").mkdirs();
        InetAddress bind = InetAddress.getByName(address);
        camera.mHttp = new CameraHttp(camera, address, httpPort);
        camera.mPorts = new CameraPorts(camera, bind);
        if (appAddress != null) {
            camera.announceLater();
        }
        return camera;
    }

    public void stop() {
        mEvents.shutdownNow();
        mAnnouncer.shutdownNow();
        mHttp.stop();
        mPorts.close();
    }

    public Map<String, String> settings() {
        return mSettings;
    }

    public File folder() {
        return mFolder;
    }

    public String address() {
        return mAddress;
    }

    /** The name image last received on port 3459, or null. */
    public byte[] nameImage() {
        return mNameImage;
    }

    /** The firmware last received on the upgrade port, or null. */
    public byte[] firmware() {
        return mFirmware;
    }

    /** Heartbeats answered on port 3457. */
    public int heartbeats() {
        return mPorts.heartbeats();
    }

    /** The app client that registered with client.cgi ("host:port"), or null. */
    public synchronized String client() {
        return mClientHost == null ? null : mClientHost + ":" + mClientPort;
    }

    /** What the app puts in PathUtil.HOST: the bare address on port 80. */
    String host() {
        return mHttpPort == 80 ? mAddress : mAddress + ":" + mHttpPort;
    }

    // ---- events to the app ----

    /** Sends /dvip?ip= to the app once; true when it answered. */
    public boolean announce() {
        return await(mEvents.submit(() -> call("/dvip?ip=" + host())));
    }

    /** Announces every second, for up to 30 s, until the app answers (as after joining its hotspot). */
    void announceLater() {
        mAnnouncer.execute(() -> {
            for (int i = 0; i < 30 && !call("/dvip?ip=" + host()); i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    /** Sends /event?code=code with the given key, value pairs; true when the app answered. */
    public boolean event(int code, String... keyValues) {
        return await(queue(code, keyValues));
    }

    private Future<Boolean> queue(int code, String... keyValues) {
        StringBuilder path = new StringBuilder("/event?code=").append(code);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            path.append('&').append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return mEvents.submit(() -> call(path.toString()));
    }

    /** Waits until the events queued so far are sent. */
    public void flush() {
        await(mEvents.submit(() -> true));
    }

    private boolean call(String path) {
        String host = mClientHost;
        if (host == null) {
            return false;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + mClientPort + path).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            int status = c.getResponseCode();
            c.getInputStream().close();
            return status / 100 == 2;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean await(Future<Boolean> f) {
        try {
            return f.get();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- what a user or the camera itself does (each waits until its events are sent) ----

    /** Alarm from the camera (manual SOS or, when crash detection is on, a crash); the clip's path. */
    public String startAlarm(boolean manual) {
        String clip = alarm(manual);
        flush();
        return clip;
    }

    public void endAlarm() {
        alarmEnd();
        flush();
    }

    /** One-key transmission pressed on the camera; the clip's path, or null when busy. */
    public String oneKey() {
        String clip = oneKeyStart();
        flush();
        return clip;
    }

    public void oneKeyEnd() {
        oneKeyStop();
        flush();
    }

    /** The record button on the camera; the reply record.cgi would give. */
    public String record(boolean start) {
        String reply = start ? recordStart() : recordStop();
        flush();
        return reply;
    }

    public String photo() {
        return takePhoto();
    }

    /** Sets the battery level: at LOW_BATTERY and below it warns (15), at 0 it powers off (26). */
    public void battery(int percent) {
        int before = Integer.parseInt(mSettings.put("capacity", String.valueOf(percent)));
        if (percent <= 0) {
            event(26);
            powerOff("power");
        } else if (percent <= LOW_BATTERY && before > LOW_BATTERY) {
            event(15);
        }
    }

    public void usb(boolean connected) {
        mSettings.put("usb", connected ? "1" : "0");
        event(connected ? 10 : 12);
    }

    public void ac(boolean connected) {
        mSettings.put("ac", connected ? "1" : "0");
        event(connected ? 17 : 18);
    }

    public void rotate(int width, int height) {
        mSettings.put("resolution", width + "x" + height);
        event(22, "resolution", width + "x" + height);
    }

    /** The light sensor asks the phone to turn its torch on (29) or off (30). */
    public void torch(boolean on) {
        event(on ? 29 : 30);
    }

    /** Switches the camera (or its Wi-Fi) on again after wifisleep.cgi, wifienable.cgi or an empty battery. */
    public void powerOn() {
        mSettings.put("power", "on");
        mSettings.put("wifi", "on");
        announceLater();
    }

    boolean offline() {
        return !"on".equals(mSettings.get("power")) || !"on".equals(mSettings.get("wifi"));
    }

    // ---- state changes behind the commands (events queued, not awaited) ----

    synchronized String alarm(boolean manual) {
        if (mTrigger == 1) {
            return mAlarmClip;
        }
        if (!manual && !"1".equals(mSettings.get("warn"))) {
            return null;
        }
        mTrigger = 1;
        mAlarmManual = manual;
        String clip = newVideo(Integer.parseInt(mSettings.get("alarm.seconds")));
        String photos = newPhotos(10);
        mAlarmClip = clip;
        mEvents.submit(() -> call("/warnip?ip=" + host()));
        queue(20, "evtinfo", clip, "flag", manual ? "1" : "0");
        queue(25, "count", "10", "evtinfo", photos);
        mTriggerEnd = mEvents.schedule(this::alarmEnd, Long.parseLong(mSettings.get("alarm.seconds")), TimeUnit.SECONDS);
        return clip;
    }

    synchronized void alarmEnd() {
        if (mTrigger != 1) {
            return;
        }
        mTriggerEnd.cancel(false);
        String clip = newVideo(Integer.parseInt(mSettings.get("alarm.seconds")));
        queue(25, "count", "1", "evtinfo", newPhotos(1));
        queue(21, "evtinfo", clip, "flag", mAlarmManual ? "1" : "0");
        mTrigger = 0;
    }

    /** Starts a one-key transmission; its clip's path, or null when the camera is busy. */
    synchronized String oneKeyStart() {
        if (mTrigger != 0) {
            return null;
        }
        mTrigger = 2;
        String clip = newVideo(Integer.parseInt(mSettings.get("onekey.seconds")));
        queue(27, "evtinfo", clip);
        mTriggerEnd = mEvents.schedule(this::oneKeyStop, Long.parseLong(mSettings.get("onekey.seconds")), TimeUnit.SECONDS);
        return clip;
    }

    synchronized void oneKeyStop() {
        if (mTrigger != 2) {
            return;
        }
        mTriggerEnd.cancel(false);
        mTrigger = 0;
        queue(44);
    }

    int trigger() {
        return mTrigger;
    }

    synchronized boolean recording() {
        return mRecording != null;
    }

    /** Why the camera can't record or shoot now, or null. */
    private String refusal() {
        if ("1".equals(mSettings.get("usb"))) {
            return "Usb Charge";
        }
        if (Integer.parseInt(mSettings.get("capacity")) <= 5 && !"1".equals(mSettings.get("ac"))) {
            return "LowPower&NoUsb";
        }
        if (space()[0] < MB) {
            return "NO_AVAILABLE_SPACE";
        }
        return null;
    }

    synchronized String recordStart() {
        if (mRecording == null) {
            String refusal = refusal();
            if (refusal != null) {
                return refusal;
            }
            mRecording = newVideo(0);
            mRecordStart = clock();
            queue(23, "evtinfo", mRecording);
        }
        return "file=" + mRecording;
    }

    synchronized String recordStop() {
        if (mRecording == null) {
            return CameraHttp.FAILURE;
        }
        String path = mRecording;
        long seconds = Math.max(1, Duration.between(mRecordStart, clock()).getSeconds());
        writeVideo(file(path), seconds);
        mRecording = null;
        queue(24, "evtinfo", path);
        return "file=" + path;
    }

    synchronized String takePhoto() {
        String refusal = refusal();
        return refusal != null ? refusal : "file=" + newPhotos(1);
    }

    synchronized void setClock(LocalDateTime time) {
        mClockOffset = Duration.between(LocalDateTime.now(), time);
    }

    synchronized void register(String host, int port) {
        mClientHost = host;
        mClientPort = port;
    }

    /** Factory reset: default settings, the app's registration and links dropped. */
    synchronized void reset() {
        mSettings.putAll(DEFAULTS);
        dropLinks();
    }

    /** wifisleep.cgi ("power"), wifienable.cgi ("wifi") or an empty battery: the camera goes quiet. */
    void powerOff(String what) {
        mSettings.put(what, "off");
        dropLinks();
    }

    private synchronized void dropLinks() {
        mClientHost = mAppHost;
        mClientPort = APP_PORT;
        mPorts.dropLinks();
    }

    void received(boolean name, int type, byte[] data) {
        if (name) {
            mNameImage = data;
            mSettings.put("nameimage.type", String.valueOf(type));
            mSettings.put("nameimage.size", String.valueOf(data.length));
        } else {
            mFirmware = data;
            mSettings.put("firmware.size", String.valueOf(data.length));
            // installing restarts the camera: the links drop, then it announces itself again
            mEvents.schedule(() -> {
                dropLinks();
                announceLater();
            }, 1, TimeUnit.SECONDS);
        }
    }

    // ---- the SD folder ----

    /** The camera's wall clock, moved by setsystime.cgi. */
    private LocalDateTime clock() {
        return LocalDateTime.now().plus(mClockOffset);
    }

    /** A new file name: the camera's wall time in ms read as UTC, which the app shows as a date. */
    private long nextName(int step) {
        long name = clock().toInstant(ZoneOffset.UTC).toEpochMilli();
        name = Math.max(name, mLastName + 1);
        name = (name + step - 1) / step * step;
        mLastName = name + step - 1;
        return name;
    }

    private String newVideo(long seconds) {
        String path = "sd/DCIM/" + nextName(1) + ".MP4";
        writeVideo(file(path), seconds);
        writeJpeg(file(path.replace(".MP4", ".THM")), 160, 90);
        return path;
    }

    /** Takes count photos (names ending in 0-9 for a burst of ten); the first one's path. */
    private String newPhotos(int count) {
        long base = nextName(count == 10 ? 10 : 1);
        for (int i = 0; i < count; i++) {
            String path = "sd/DCIM/" + (base + i) + ".JPG";
            writeJpeg(file(path), 1280, 720);
            writeJpeg(file(path.replace(".JPG", ".THM")), 160, 90);
        }
        return "sd/DCIM/" + base + ".JPG";
    }

    /** A placeholder MP4: an ftyp box and 16 KiB of padding per recorded second. */
    private static void writeVideo(File file, long seconds) {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            int padding = (int) (seconds * 16384);
            out.writeInt(8 + padding);
            out.writeBytes("free");
            out.write(new byte[padding]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid JPEG whose colour follows its name, so pictures tell apart. */
    private static void writeJpeg(File file, int width, int height) {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((file.getName().hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        try {
            ImageIO.write(image, "jpg", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file of a camera path "sd/...", or null when it lies outside the SD folder. */
    File file(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (!p.startsWith("sd/")) {
            return null;
        }
        File f = new File(mFolder, p.substring(3)).toPath().normalize().toFile();
        return f.toPath().startsWith(mFolder.toPath()) ? f : null;
    }

    String path(File file) {
        return "sd/" + mFolder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Every file on the card, sorted by path. */
    List<File> files() {
        try (Stream<java.nio.file.Path> walk = Files.walk(mFolder.toPath())) {
            List<File> files = new ArrayList<>();
            walk.filter(Files::isRegularFile).sorted().forEach(p -> files.add(p.toFile()));
            return files;
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** Free, total, video and photo bytes; total is the "sdtotal" setting in MB. */
    long[] space() {
        long total = Long.parseLong(mSettings.get("sdtotal")) * MB;
        long used = 0;
        long video = 0;
        long photo = 0;
        for (File f : files()) {
            used += f.length();
            if (f.getName().endsWith(".MP4")) {
                video += f.length();
            } else if (f.getName().endsWith(".JPG")) {
                photo += f.length();
            }
        }
        return new long[]{Math.max(0, total - used), total, video, photo};
    }

    /** Deletes a card file with its thumbnail and low-resolution copy; false when it isn't there. */
    synchronized boolean delete(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String base = file.getName().substring(0, file.getName().lastIndexOf('.'));
        for (String ext : new String[]{".THM", ".LRV"}) {
            new File(file.getParentFile(), base + ext).delete();
        }
        return file.delete();
    }

    /** Format: empties the card. */
    synchronized void format() {
        List<File> files = files();
        for (File f : files) {
            f.delete();
        }
        new File(mFolder, "DCIM").mkdirs();
    }

    // ---- command line ----

    /**
     * Arguments: [address=127.0.0.2] [sd folder=sdcard] [app address=127.0.0.1, "-" for none]
     * [http port=80]. Then one command a line on standard input: announce, alarm [auto], alarmend,
     * onekey, onekeyend, record, stop, photo, battery N, usb on|off, ac on|off, rotate WxH,
     * torch on|off, poweron, event CODE [key=value ...], set KEY VALUE, get [KEY], quit.
     */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.2";
        File folder = new File(args.length > 1 ? args[1] : "sdcard");
        String app = args.length > 2 ? args[2] : "127.0.0.1";
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        CameraServer camera = start(address, port, folder, "-".equals(app) ? null : app);
        System.out.println("camera on " + camera.host() + " serving " + camera.folder() + ", app " + app + ":" + APP_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("quit")) {
                break;
            }
            try {
                System.out.println(camera.command(w));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        if (line == null) {
            Thread.currentThread().join();
        }
        camera.stop();
        System.exit(0);
    }

    private String command(String[] w) {
        boolean on = w.length > 1 && w[1].equals("on");
        switch (w[0]) {
            case "announce":
                return "announced: " + announce();
            case "alarm":
                return "alarm: " + startAlarm(!(w.length > 1 && w[1].equals("auto")));
            case "alarmend":
                endAlarm();
                return "alarm ended";
            case "onekey":
                return "one-key: " + oneKey();
            case "onekeyend":
                oneKeyEnd();
                return "one-key ended";
            case "record":
                return record(true);
            case "stop":
                return record(false);
            case "photo":
                return photo();
            case "battery":
                battery(Integer.parseInt(w[1]));
                return "battery " + w[1];
            case "usb":
                usb(on);
                return "usb " + on;
            case "ac":
                ac(on);
                return "ac " + on;
            case "rotate":
                String[] size = w[1].split("x");
                rotate(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                return "rotated " + w[1];
            case "torch":
                torch(on);
                return "torch " + on;
            case "poweron":
                powerOn();
                return "power on";
            case "event":
                List<String> kv = new ArrayList<>();
                for (int i = 2; i < w.length; i++) {
                    String[] pair = w[i].split("=", 2);
                    kv.add(pair[0]);
                    kv.add(pair.length > 1 ? pair[1] : "");
                }
                return "sent: " + event(Integer.parseInt(w[1]), kv.toArray(new String[0]));
            case "set":
                mSettings.put(w[1], w.length > 2 ? w[2] : "");
                return w[1] + "=" + mSettings.get(w[1]);
            case "get":
                return w.length > 1 ? w[1] + "=" + mSettings.get(w[1]) : new TreeMap<>(mSettings).toString();
            default:
                return "unknown command " + w[0];
        }
    }
}
