// Stand-in for Hyphenate chat's EMOptions (chat service, not used here): the chat client's settings.
package com.hyphenate.chat;

/**
 * Settings of the chat client; the stand-in client uses none of them.
 */
public class EMOptions {

    public void setAcceptInvitationAlways(boolean value) {
    }

    public void setAutoTransferMessageAttachments(boolean value) {
    }

    public void setAutoDownloadThumbnail(boolean value) {
    }
}
