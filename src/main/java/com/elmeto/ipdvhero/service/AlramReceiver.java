/*
 * A broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.elmeto.ipdvhero.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AlramReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
