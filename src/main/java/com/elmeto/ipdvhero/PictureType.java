package com.elmeto.ipdvhero;

/**
 * Kind of an uploaded photo; its ordinal is the photo "type" the cloud stores and lists (1 is a
 * warning picture, which can't be deleted within a day).
 */
public enum PictureType {
    NORMAL,
    WARNING,
    TRACK,
    CAPTUREUPLOAD
}
