package com.elmeto.ipdvhero.communication;

import android.util.Log;

import com.elmeto.ipdvhero.Config;
import com.elmeto.ipdvhero.communication.webhandler.DvIpHandler;
import com.elmeto.ipdvhero.communication.webhandler.WarnIpHandler;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's own command server, which the camera calls: /dvip?ip= announces the camera's address,
 * /warnip?ip= its alarm address, and /event?code= (a code of Config, with evtinfo, flag, count or
 * resolution) its events, which are posted on the EventBus.
 */
public class CommandServer extends NanoHTTPD {
    private static final String TAG = "CommandServer";
    private static CommandServer sInstance;
    private final Map<String, WebHandler> mHandlers = new HashMap<>();

    /**
     * Answers one path of the command server.
     */
    public abstract static class WebHandler {
        public abstract Response response(IHTTPSession session);
    }

    private CommandServer(int port) {
        super(port);
        mHandlers.put("/dvip", new DvIpHandler());
        mHandlers.put("/warnip", new WarnIpHandler());
        mHandlers.put("/event", new EventHandler());
    }

    /**
     * The server on port, started if it isn't running.
     */
    public static synchronized CommandServer getInstance(int port) {
        if (sInstance == null) {
            sInstance = new CommandServer(port);
        }
        if (!sInstance.isAlive()) {
            try {
                sInstance.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                if (LogUtils.DEBUG) Log.e(TAG, "start: " + e);
            }
        }
        return sInstance;
    }

    /**
     * Stops the server; a getInstance on another thread (a camera registering) waits until it has
     * stopped, so that this stop doesn't wait on the server that it starts.
     */
    @Override
    public void stop() {
        synchronized (CommandServer.class) {
            super.stop();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        WebHandler handler = mHandlers.get(session.getUri());
        if (handler == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        return handler.response(session);
    }

    /**
     * The camera's events: each code goes out as a MessageEvent; alarm clips, alarm photos, power off,
     * one-key transmission and rotation also as the events that their handlers wait for.
     */
    private static class EventHandler extends WebHandler {
        @Override
        public Response response(IHTTPSession session) {
            Map<String, String> parms = session.getParms();
            int code;
            try {
                code = Integer.parseInt(parms.get("code"));
            } catch (NumberFormatException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "bad code");
            }
            EventBus bus = EventBus.getDefault();
            switch (code) {
                case Config.EVENT_WARN_START:
                    if (parms.containsKey("evtinfo")) bus.post(new EventBusEvent(EventBusEvent.FOREWARN, session));
                    break;
                case Config.EVENT_WARN_END:
                    if (parms.containsKey("evtinfo")) bus.post(new EventBusEvent(EventBusEvent.FOREWARN_LAST, session));
                    break;
                case Config.WARN_CAPTURE:
                    bus.post(new EventBusEvent(EventBusEvent.WARN_CAPTURE, session));
                    break;
                case Config.LOWER_POWER_TURN_OFF:
                    bus.post(new EventBusEvent(EventBusEvent.LOWER_POWER_TURN_OFF));
                    break;
                case Config.ONE_KEY_TRANSMISSION:
                    if (parms.containsKey("evtinfo")) bus.post(new EventBusEvent(EventBusEvent.ONE_KEY_TRANSMISSION, parms.get("evtinfo")));
                    break;
                case Config.EVENT_VIDEO_ROTATE:
                    if (parms.containsKey("resolution")) bus.post(new VideoRotatedEvent(parms.get("resolution")));
                    break;
            }
            bus.post(new MessageEvent(code));
            return newFixedLengthResponse("ok");
        }
    }
}
