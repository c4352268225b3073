/*
 * Listener contract for reacting when a network becomes available or is lost.
 */
package com.torlaren.network;

import android.net.NetworkInfo;

public interface NetworkObserver {

    void onAvailable(NetworkInfo info);

    void onLost(NetworkInfo info);
}
