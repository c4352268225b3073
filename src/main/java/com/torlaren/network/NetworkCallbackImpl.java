/*
 * Forwards connectivity callbacks to the given Handler as messages: what 0 carries an available
 * Network and what 1 carries a lost one, so the handler's thread reacts to the change.
 */
package com.torlaren.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Message;

public class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    private final Handler mObserveHandler;

    public NetworkCallbackImpl(final Handler handler){
        mObserveHandler = handler;
    }
    // 网络可用的回调
    @Override
    public void onAvailable(Network network) {
        Message.obtain(mObserveHandler, 0, network).sendToTarget();
    }

    // 网络丢失的回调
    @Override
    public void onLost(Network network) {
        Message.obtain(mObserveHandler, 1, network).sendToTarget();
    }
}
