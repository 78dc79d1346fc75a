// Stand-in for com.vladan.networkchecker.NetworkLiveData (not served): whether the device has a connected network, from ConnectivityManager.
package com.vladan.networkchecker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import androidx.lifecycle.LiveData;

public class NetworkLiveData extends LiveData<Boolean> {

    private static NetworkLiveData instance;

    private NetworkLiveData(ConnectivityManager cm) {
        super(isConnected(cm));
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                postValue(true);
            }

            @Override
            public void onLost(Network network) {
                postValue(false);
            }
        });
    }

    public static void init(Context context) {
        instance = new NetworkLiveData((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static NetworkLiveData get() {
        return instance;
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
