/*
 * Reachability has two parts: the platform's active network info and a TCP connect to the active
 * endpoint's host and port. The connect result is cached for one second per host and port.
 * Observers are stored as observer/selector pairs. The first addObserver registers a connectivity
 * receiver and starts the poll; removing the last observer undoes both. checkForChange calls every
 * selector, with a null argument, only when the state differs from the last one seen.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.URLUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

/**
 * Whether the network is there: the device must be connected and the active endpoint's server
 * must take a connection (tried at most once a second, on a background thread). Observers'
 * selectors are called on the main looper when that changes; it is looked at on each
 * connectivity broadcast and every two seconds while anyone observes.
 */
public class NetworkReachability
{
    public enum State
    {
        None,
        Wifi,
        Mobile
    }

    private static final long PollInterval = 2000;
    /**
     * Each entry is {observer, selector name}, guarded by locking the list itself. An observer
     * added twice gets two calls.
     */
    private static final ArrayList<Object[]> observers = new ArrayList<>();
    private static BroadcastReceiver receiver;
    /**
     * Last state reported. It is set by the first addObserver and updated by checkForChange.
     */
    private static State observedState;
    /**
     * One-entry cache for serverAnswers: the host:port key, when it was checked, and the result.
     */
    private static String checkedHost;
    private static long hostCheckedAt;
    private static boolean hostAnswered;

    private static final Runnable poll = new Runnable()
    {
        @Override
        public void run()
        {
            checkForChange();
            // Re-posting itself after each check keeps the poll going until removeObserver calls
            // removeCallbacks.
            Dispatch.mainQueue().postDelayed(this, PollInterval);
        }
    };

    public static State networkReachabilityState()
    {
        ConnectivityManager cm = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // The server is tried only when the device reports a connected network, so with no network
        // no socket is opened.
        if ((info == null) || !info.isConnected() || !serverAnswers()) {
            return State.None;
        }
        // Any connected type other than mobile counts as Wifi.
        return (info.getType() == ConnectivityManager.TYPE_MOBILE) ? State.Mobile : State.Wifi;
    }

    public static boolean isNetworkReachable()
    {
        return networkReachabilityState() != State.None;
    }

    private static synchronized boolean serverAnswers()
    {
        final URL endpoint = (Application.delegate() instanceof AppDelegate)
                ? URLUtils.URLWithString(((AppDelegate) Application.delegate()).activeEndpoint())
                : null;
        // Without an AppDelegate or a parseable endpoint, the server check is skipped and counts
        // as answered.
        if (endpoint == null) {
            return true;
        }
        final String host = endpoint.getHost() + ":" + ((endpoint.getPort() != -1) ? endpoint.getPort() : endpoint.getDefaultPort());
        // Within 1000 ms of a check of the same key, the cached result is returned without
        // connecting.
        if (host.equals(checkedHost) && (System.currentTimeMillis() - hostCheckedAt < 1000)) {
            return hostAnswered;
        }
        // An array, so the probe thread can write the result.
        final boolean[] answered = {false};
        Thread probe = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(endpoint.getHost(),
                            (endpoint.getPort() != -1) ? endpoint.getPort() : endpoint.getDefaultPort()), 1000);
                    answered[0] = true;
                } catch (Exception e) {
                    answered[0] = false;
                }
            }
        });
        probe.start();
        try {
            // The caller waits at most 1500 ms. If the probe has not finished by then, answered[0]
            // is still false and the server counts as not answering. The method is synchronized,
            // so concurrent callers wait behind one probe.
            probe.join(1500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The cache is written after every probe, whether it succeeded or not.
        checkedHost = host;
        hostCheckedAt = System.currentTimeMillis();
        hostAnswered = answered[0];
        return hostAnswered;
    }

    private static void checkForChange()
    {
        State state = networkReachabilityState();
        if (state != observedState) {
            observedState = state;
            ArrayList<Object[]> current;
            synchronized (observers) {
                // The copy is taken under the lock, so selectors run without holding it and may
                // add or remove observers.
                current = new ArrayList<>(observers);
            }
            for (Object[] o : current) {
                Dispatch.performSelector(o[0], (String) o[1], null);
            }
        }
    }

    public static void addObserver(Object observer, String selector)
    {
        synchronized (observers) {
            observers.add(new Object[] {observer, selector});
            // Only the first observer creates the receiver and starts the poll; later calls just
            // add their pair.
            if (receiver != null) {
                return;
            }
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    checkForChange();
                }
            };
        }
        // Recording the state first means the first poll or broadcast reports only a real change.
        observedState = networkReachabilityState();
        Application.context().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Dispatch.mainQueue().postDelayed(poll, PollInterval);
    }

    public static void removeObserver(Object observer)
    {
        synchronized (observers) {
            // Walks backwards so that removals do not skip entries. Matching is by identity, and
            // every pair for the observer is removed.
            for (int i = observers.size() - 1; i >= 0; i--) {
                if (observers.get(i)[0] == observer) {
                    observers.remove(i);
                }
            }
            // The receiver and poll stay while any observer remains.
            if (!observers.isEmpty() || (receiver == null)) {
                return;
            }
        }
        Application.context().unregisterReceiver(receiver);
        receiver = null;
        Dispatch.mainQueue().removeCallbacks(poll);
    }
}
