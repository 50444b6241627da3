package com.obsalor;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.utils.PreferencesUtil;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AppRedDotUtil {

    private ArrayList<Integer> msgTypeList;
    private static AppRedDotUtil mUtil;

    private AppRedDotUtil() {

    }

    public static AppRedDotUtil getInstance() {
        if (mUtil == null) {
            synchronized (AppRedDotUtil.class) {
                if (mUtil == null) {
                    mUtil = new AppRedDotUtil();
                }
            }
        }
        return mUtil;
    }

    public void setMsgType(int msgType) {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        msgTypeList.add(msgType);
        PreferencesUtil.setAppMsgTypeList(msgTypeList);
        setAppIconRedDot(msgTypeList.size());
    }

    public void consumeRedDot(int msgType) {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        int targetPosition = -1;
        for (Integer val : msgTypeList) {
            if (val == msgType) {
                targetPosition = msgTypeList.indexOf(val);
                break;
            }
        }
        if (targetPosition != -1) {
            msgTypeList.remove(targetPosition);
        }
        PreferencesUtil.setAppMsgTypeList(msgTypeList);
        setAppIconRedDot(msgTypeList.size());
    }

    public void consumeCommentRedDot() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        ArrayList<Integer> tempList = new ArrayList<>();
        for (Integer val : msgTypeList) {
            if (val == MyReceiver.PICTURECOMMENT || val == MyReceiver.VIDEOCOMMENT
                    || val == MyReceiver.LIKEPHOTO || val == MyReceiver.LIKEVIDEO) {
                tempList.add(val);
            }
        }
        if (tempList.size() != 0) {
            msgTypeList.removeAll(tempList);
        }
        PreferencesUtil.setAppMsgTypeList(msgTypeList);
        setAppIconRedDot(msgTypeList.size());
    }

    public void consumeFriendRedDot() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        ArrayList<Integer> tempList = new ArrayList<>();
        for (Integer val : msgTypeList) {
            if (val == MyReceiver.FRIENDRESPOND || val == MyReceiver.FRIENDASK) {
                tempList.add(val);
            }
        }
        if (tempList.size() != 0) {
            msgTypeList.removeAll(tempList);
        }
        PreferencesUtil.setAppMsgTypeList(msgTypeList);
        setAppIconRedDot(msgTypeList.size());
    }

    public void consumeSystemRedDot() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        ArrayList<Integer> tempList = new ArrayList<>();
        for (Integer val : msgTypeList) {
            if (val == MyReceiver.SYSTEM) {
                tempList.add(val);
            }
        }
        if (tempList.size() != 0) {
            msgTypeList.removeAll(tempList);
        }
        PreferencesUtil.setAppMsgTypeList(msgTypeList);
        setAppIconRedDot(msgTypeList.size());
    }

    public void clearAllRedDot() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        msgTypeList.clear();
        PreferencesUtil.setAppMsgTypeList(msgTypeList);
        clearAppIconRedDot();
    }

    public int getRedDotCount() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        return msgTypeList.size();
    }

    public int getVideoRedDotCount() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        int mCount = 0;
        for (Integer val : msgTypeList) {
            if (val == MyReceiver.VIDEOCOMMENT || val == MyReceiver.LIKEVIDEO) {
                mCount++;
            }
        }
        return mCount;
    }

    public int getPhotoRedDotCount() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        int mCount = 0;
        for (Integer val : msgTypeList) {
            if (val == MyReceiver.LIKEPHOTO || val == MyReceiver.PICTURECOMMENT) {
                mCount++;
            }
        }
        return mCount;
    }

    public int getCommentLikeRedDotCount() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        int mCount = 0;
        for (Integer val : msgTypeList) {
            if (val == MyReceiver.LIKEPHOTO || val == MyReceiver.PICTURECOMMENT
                    || val == MyReceiver.LIKEVIDEO || val == MyReceiver.VIDEOCOMMENT) {
                mCount++;
            }
        }
        return mCount;
    }

    public int getFriendRedDotCount() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        int mCount = 0;
        for (Integer val : msgTypeList) {
            if (val == MyReceiver.FRIENDASK || val == MyReceiver.FRIENDRESPOND) {
                mCount++;
            }
        }
        return mCount;
    }

    public int getSystemRedDotCount() {
        msgTypeList = PreferencesUtil.getAppMsgTypeList();
        int mCount = 0;
        for (Integer val : msgTypeList) {
            if (val == MyReceiver.SYSTEM) {
                mCount++;
            }
        }
        return mCount;
    }

    private void setAppIconRedDot(int count) {
        ShortcutBadger.applyCount(MainApplication.getContext(), count);
    }


    private void clearAppIconRedDot() {
        ShortcutBadger.removeCount(MainApplication.getContext());
    }


}
