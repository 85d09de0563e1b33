package com.obrovio.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkManager {

    /**
     * Canales de conexión, con los mismos valores que el canal de los campos de las entidades
     * (FieldVersion: GPRS, G3, WIFI, Wire, None, G3_Roaming).
     */
    static final int CHANNEL_GPRS = 1;
    static final int CHANNEL_G3 = 2;
    static final int CHANNEL_WIFI = 3;
    static final int CHANNEL_WIRE = 4;
    static final int CHANNEL_NONE = 5;
    static final int CHANNEL_G3_ROAMING = 6;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Obtiene el canal de la conexión activa.
     * @param context Contexto.
     * @return El canal (CHANNEL_NONE si no hay conexión).
     */
    public static int getActiveChannel(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return CHANNEL_NONE;
        }
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return CHANNEL_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return CHANNEL_WIRE;
            case ConnectivityManager.TYPE_MOBILE:
                if (activeNetwork.isRoaming()) {
                    return CHANNEL_G3_ROAMING;
                }
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return CHANNEL_GPRS;
                    default:
                        return CHANNEL_G3;
                }
            default:
                return CHANNEL_NONE;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
