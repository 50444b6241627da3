// Stand-in for the wearable camera: its TCP ports (heartbeat 3457, firmware 3458, name image 3459).
package stub.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Heartbeat: each chunk the app writes ("heartbeat") is written back as it is. Firmware:
 * [int32 length][bytes]. Name image: [int32 file type][int32 length][bytes]. Both uploads are
 * answered "Success\r\n" once whole (integers big-endian).
 */
class CameraPorts {
    private final CameraServer mCamera;
    private final List<ServerSocket> mServers = new CopyOnWriteArrayList<>();
    private final Set<Socket> mLinks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger mHeartbeats = new AtomicInteger();

    CameraPorts(CameraServer camera, InetAddress address) throws IOException {
        mCamera = camera;
        listen(address, CameraServer.HEARTBEAT_PORT, this::heartbeat);
        listen(address, CameraServer.FIRMWARE_PORT, s -> upload(s, false));
        listen(address, CameraServer.NAME_PORT, s -> upload(s, true));
    }

    private void listen(InetAddress address, int port, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, address);
        mServers.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> {
                        try (Socket s = socket) {
                            if (!mCamera.offline()) {
                                handler.accept(s);
                            }
                        } catch (IOException ignored) {
                        }
                    }, "camera-" + port);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera-accept-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    private void heartbeat(Socket socket) {
        mLinks.add(socket);
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[64];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
                mHeartbeats.incrementAndGet();
            }
        } catch (IOException ignored) {
        } finally {
            mLinks.remove(socket);
        }
    }

    private void upload(Socket socket, boolean name) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int type = name ? in.readInt() : 0;
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            mCamera.received(name, type, data);
            socket.getOutputStream().write("Success\r\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException ignored) {
        }
    }

    int heartbeats() {
        return mHeartbeats.get();
    }

    /** Closes the heartbeat links, as when the camera goes off or restarts. */
    void dropLinks() {
        for (Socket s : mLinks) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    void close() {
        dropLinks();
        for (ServerSocket s : mServers) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
