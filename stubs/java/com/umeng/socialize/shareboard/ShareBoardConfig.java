// Stand-in for Umeng share's ShareBoardConfig (share service, not used here): the share board's texts.
package com.umeng.socialize.shareboard;

/**
 * Title and cancel-button texts of the share board.
 */
public class ShareBoardConfig {

    public String titleText;
    public String cancelButtonText;

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }
}
