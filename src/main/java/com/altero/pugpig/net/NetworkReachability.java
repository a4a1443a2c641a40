package com.altero.pugpig.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

public class NetworkReachability
{
    public enum State
    {
        None,
        Wifi,
        Mobile
    }

    public static State networkReachabilityState()
    {
        ConnectivityManager cm = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        if ((info == null) || !info.isConnected()) {
            return State.None;
        }
        return (info.getType() == ConnectivityManager.TYPE_MOBILE) ? State.Mobile : State.Wifi;
    }

    public static boolean isNetworkReachable()
    {
        return networkReachabilityState() != State.None;
    }

    public static void addObserver(Object observer, String selector)
    {
        throw new UnsupportedOperationException("issue 3: NetworkReachability.addObserver");
    }

    public static void removeObserver(Object observer)
    {
        throw new UnsupportedOperationException("issue 3: NetworkReachability.removeObserver");
    }
}
