/*
 * Hosts a started service that lives while keep-alive is enabled and turns network availability
 * into recovery requests. onCreate registers a callback for internet-capable networks and, if
 * background connection is enabled, asks for one recovery immediately. Each later onAvailable
 * forwards to the coordinator, which applies its own throttle and background rules. onStartCommand
 * stops the service when the keep-alive preference is off, and onDestroy unregisters the callback
 * that registration stored in the two fields.
 */
package io.openim.android.demo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;

import io.openim.android.ouicore.utils.L;

/**
 * Lightweight best-effort service hosted by the app process.
 * It does not store, parse, group, or repair any IM message data.
 */
public final class BackgroundDeliveryService extends Service {
    private static final String TAG = "BackgroundDelivery";

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerNetworkCallback();
        if (BackgroundDeliverySettings.isBackgroundConnectionEnabled(this)) {
            BackgroundDeliveryCoordinator.onNetworkAvailable(this);
        }
        L.i(TAG, "best-effort service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!BackgroundDeliverySettings.isKeepAliveServiceEnabled(this)) {
            stopSelf();
            // When disabled it returns not-sticky, so the system does not recreate it after
            // stopSelf. Otherwise START_STICKY asks the system to restart it if the process is
            // killed.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterNetworkCallback();
        L.i(TAG, "best-effort service stopped");
        super.onDestroy();
    }

    private void registerNetworkCallback() {
        connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Runs on a connectivity thread and may fire once per network that becomes
                // available. The coordinator posts the work to the main thread and drops bursts
                // within its window.
                BackgroundDeliveryCoordinator.onNetworkAvailable(BackgroundDeliveryService.this);
            }
        };
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (RuntimeException error) {
            // Nulled so unregisterNetworkCallback skips a callback that was never registered.
            networkCallback = null;
            L.w(TAG, "network callback unavailable: " + error.getClass().getSimpleName());
        }
    }

    private void unregisterNetworkCallback() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
            // Nulled so a repeated teardown does not unregister the same callback twice.
            networkCallback = null;
        }
    }
}
