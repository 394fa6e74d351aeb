package com.obtario.measy2app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the SIM and network operator of the device for MeasyClient.isValidEnv.
 */
public class DeviceChecker {

    public static class SimInfo {
        /** The SIM operator's mobile country code, its first three digits. */
        public String mcc = "";
        /** The registered network's operator code (MCC+MNC), empty when none. */
        public String operatorCode = "";
    }

    private static DeviceChecker instance;

    public final SimInfo simInfo = new SimInfo();

    public static synchronized DeviceChecker getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceChecker();
        }
        return instance;
    }

    /**
     * A phone with a ready SIM is supported; simInfo is filled from it each time.
     */
    public boolean isSupported(Context context) {
        simInfo.mcc = "";
        simInfo.operatorCode = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return false;
        }
        String simOperator = tm.getSimOperator();
        if (simOperator == null || simOperator.length() < 3) {
            return false;
        }
        simInfo.mcc = simOperator.substring(0, 3);
        String network = tm.getNetworkOperator();
        simInfo.operatorCode = (network == null) ? "" : network;
        return true;
    }
}
