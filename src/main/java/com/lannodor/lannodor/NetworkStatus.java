/*
 * Tracks whether the device has a network and reports changes to a single listener. The
 * constructor reads the current state once. Setting a listener registers a default-network
 * callback whose events update mIsNetworkConnected and pass through sendNetworkState, which
 * reports a connection at once but a loss only after it has lasted 30 seconds.
 * unSetCustomObjectListener unregisters the callback and drops the connectivity manager, while
 * isNetworkOnline is a separate, stateless check by transport type.
 */
package com.lannodor.lannodor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Objects;

class NetworkStatus {
    private static final String TAG = "NetworkStatus";
    /**
     * A loss must persist for 30 000 ms before it is reported.
     */
    private static final long DELAY_TIME_MS = 30 * 1000;
    private ConnectivityManager mConnectivityManager = null;

    private NetworkStatusListener mListener = null;
    boolean mIsNetworkConnected = false;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The handler is created on the constructing thread, so delayed loss reports run on that
     * thread's looper.
     */
    private final Handler mHandler;

    public interface NetworkStatusListener {
        void onNetworkChange(Boolean isConnected);
    }

    NetworkStatus(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is only a snapshot taken at construction; it changes only once network callbacks
        // arrive.
        mIsNetworkConnected = CheckInternetConnection(mConnectivityManager);
        mHandler = new Handler();
    }

    void setCustomObjectListener(NetworkStatusListener listener) {
        this.mListener = listener;
        // The listener is assigned before registering, so it is already in place when the first
        // callback reports. Each call registers a new callback object.
        registerNetworkCallback();
    }

    void unSetCustomObjectListener() {
        mListener = null;
        if (mConnectivityManager!=null && networkCallback!=null)
            mConnectivityManager.unregisterNetworkCallback(networkCallback);
        else
            {
                Log.e(TAG, "Null:" + mConnectivityManager + "," + networkCallback);
            }
        networkCallback = null;
        // With the manager cleared, a later setCustomObjectListener fails at requireNonNull in
        // registerNetworkCallback and takes its catch path, which reports a loss after the delay.
        mConnectivityManager = null;
    }

    // A loss is reported only if the network is still down after the delay
    private void sendNetworkState(boolean flag) {
        if (mListener != null) {
            // Every event first cancels any pending loss report. For example, onLost at 0 s posts
            // a check for 30 s, and onAvailable at 10 s cancels it and reports true at once, so
            // the listener never sees the brief loss.
            mHandler.removeCallbacksAndMessages(null);
            if(!flag) {
                mHandler.postDelayed(()-> {
                    // The state is re-checked when the delay ends, and nothing is reported if the
                    // listener has since been removed.
                    if(mListener !=null && !mIsNetworkConnected) {
                        mListener.onNetworkChange(mIsNetworkConnected);
                    }
                } , DELAY_TIME_MS);
            } else if (flag == mIsNetworkConnected) {
                mListener.onNetworkChange(mIsNetworkConnected);
            }
        }
    }

    private void registerNetworkCallback() {
        try {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    Log.e(TAG, "onAvailable");
                    mIsNetworkConnected = true;
                    sendNetworkState(mIsNetworkConnected);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    Log.e(TAG, "onLost");
                    mIsNetworkConnected = false;
                    sendNetworkState(mIsNetworkConnected);
                }

                @Override
                public void onUnavailable() {
                    mIsNetworkConnected = false;
                    sendNetworkState(mIsNetworkConnected);
                    super.onUnavailable();
                }
            };
            // The callbacks follow the system's default network. If registration throws, the state
            // is taken as disconnected and goes through the usual delayed loss report.
            Objects.requireNonNull(mConnectivityManager).registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            mIsNetworkConnected = false;
            sendNetworkState(mIsNetworkConnected);
        }
    }

    private boolean CheckInternetConnection(ConnectivityManager connectivityManager) {
    // Returns true only if an active network exists and its info says it is both available and
    // connected; each clause fetches the info again.
    return Objects.requireNonNull(connectivityManager).getActiveNetworkInfo() != null
        && Objects.requireNonNull(connectivityManager.getActiveNetworkInfo()).isAvailable()
        && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkOnline(Context context) {
        if (context == null) return false;
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // From Android 10, the active network's capabilities decide: cellular, Wi-Fi or
            // Ethernet transport counts as online, and no capabilities leaves result false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if(capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    } else return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            } else {
                // Older versions scan every network and count Wi-Fi or mobile networks that are
                // connected or still connecting; other network types are ignored.
                Network[] networks = connectivityManager.getAllNetworks();
                boolean wifiConnected = false;
                boolean mobileConnected = false;
                for (Network network : networks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            wifiConnected |= networkInfo.isConnectedOrConnecting();
                        }
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            mobileConnected |= networkInfo.isConnectedOrConnecting();
                        }
                    }
                }
                return wifiConnected || mobileConnected;
            }
        }
        return result;
    }
}
