package com.elmeto.ipdvhero.utils;

import android.content.Context;
import android.os.Environment;

/**
 * Room left on the phone's storage, where downloads and update packages land.
 */
public class MemoryInfo {

    /**
     * Free megabytes on the phone's storage.
     */
    public static long getmem_UNUSED(Context context) {
        return Environment.getExternalStorageDirectory().getUsableSpace() / 1024 / 1024;
    }
}
