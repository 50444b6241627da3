// Stand-in for Hyphenate chat's EMClient (chat service, not used here): connects nowhere.
package com.hyphenate.chat;

import android.content.Context;

/**
 * The chat client; the stand-in connects to no server.
 */
public class EMClient {

    private static final EMClient INSTANCE = new EMClient();

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, EMOptions options) {
    }

    public void setDebugMode(boolean debug) {
    }
}
