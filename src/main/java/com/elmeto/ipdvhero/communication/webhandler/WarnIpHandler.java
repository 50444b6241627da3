/*
 * Answers the request by echoing the ip parameter as plain text, without storing it or posting any
 * event.
 */
package com.elmeto.ipdvhero.communication.webhandler;

import com.elmeto.ipdvhero.communication.CommandServer;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public class WarnIpHandler extends CommandServer.WebHandler {
    @Override
    public NanoHTTPD.Response response(NanoHTTPD.IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        String response = "Your ip is: " + parms.get("ip");

        return NanoHTTPD.newFixedLengthResponse(response);
    }
}
