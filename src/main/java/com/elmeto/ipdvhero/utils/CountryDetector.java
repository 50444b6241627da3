/*
 * A lazily created singleton that looks the country up again on each getCurrentCountryIso call,
 * trying the network, then the SIM, then the default locale.
 */
package com.elmeto.ipdvhero.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Finds the phone's country as an upper-case ISO code: the mobile network's, else the SIM's,
 * else the default locale's.
 */
public class CountryDetector {

    /**
     * Created by the first getInstance call; later calls ignore the context they pass.
     */
    private static CountryDetector sInstance;
    private final Context mContext;

    private CountryDetector(Context context) {
        mContext = context;
    }

    public static synchronized CountryDetector getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // keep an activity alive.
            sInstance = new CountryDetector(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getCurrentCountryIso() {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = tm.getSimCountryIso();
            }
        }
        // Also covers a missing TelephonyManager. The locale's country can itself be empty, and
        // then the result is an empty string.
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the user's language; for example, a
        // network value of "cn" gives "CN".
        return iso.toUpperCase(Locale.US);
    }
}
