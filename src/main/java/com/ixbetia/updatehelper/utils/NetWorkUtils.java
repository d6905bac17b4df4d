/*
 * Reads the active network once at construction and reports whether it is connected and whether it
 * is Wi-Fi or another kind.
 */
package com.ixbetia.updatehelper.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

    private Context mContext;
    private NetworkInfo networkInfo;
    private ConnectivityManager connectivityManager;

    public NetWorkUtils(Context context){

        mContext = context;
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured once and never refreshed, so UpdateActivity builds a new instance at each
        // click; it is null when no network is active.
        networkInfo = connectivityManager.getActiveNetworkInfo();

    }

    public boolean isConnected(){

        if (null!=networkInfo&&networkInfo.isConnected()){
            return true;
        }
        return false;
    }

    /**
     * @return type
     * 0: not connected
     * 1: connected to Wifi
     * 2: connected to another network (e.g. mobile)
     */
    public int getNetType(){
        int type = 0;
        if (isConnected()) {
            // Any type other than Wi-Fi, such as mobile or Ethernet, becomes 2.
            type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                type = 1;
            } else {
                type = 2;
            }
        }
        return type;

    }
}
