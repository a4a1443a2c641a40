package com.altero.pugpig.util;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Named notifications: an observer's method, named by string, is called with the Notification
 * (or with nothing, when it takes no argument) for each matching post. Observers registered for
 * an object hear only posts from that object. Posts from other threads are delivered on the main
 * looper.
 */
public class NotificationCenter
{
    private static class Observer
    {
        final Object observer;
        final String selector;
        final String name;
        final Object object;

        Observer(Object observer, String selector, String name, Object object)
        {
            this.observer = observer;
            this.selector = selector;
            this.name = name;
            this.object = object;
        }
    }

    /**
     * Every registration in the app. Each observer is held until removeObserver drops it.
     */
    private static final ArrayList<Observer> observers = new ArrayList<>();

    public static void addObserver(Object observer, String selector, String name, Object object)
    {
        synchronized (observers) {
            // There is no duplicate check, so registering twice delivers twice.
            observers.add(new Observer(observer, selector, name, object));
        }
    }

    /** Removes the observer's registrations for that name (all names when null) and object. */
    public static void removeObserver(Object observer, String name, Object object)
    {
        synchronized (observers) {
            // Walking backwards keeps the remaining indices valid while removing.
            for (int i = observers.size() - 1; i >= 0; i--) {
                Observer o = observers.get(i);
                // A null name or object here matches any. Objects are compared by identity.
                if ((o.observer == observer) && ((name == null) || name.equals(o.name))
                        && ((object == null) || (object == o.object))) {
                    observers.remove(i);
                }
            }
        }
    }

    public static void postNotification(String name, Object object)
    {
        final Notification notification = new Notification(name, object);
        final ArrayList<Observer> matching = new ArrayList<>();
        // Matches are copied under the lock, so observers may register or remove themselves during
        // delivery.
        synchronized (observers) {
            for (Observer o : observers) {
                // A registration with a null name hears every name. One with a null object hears
                // every sender.
                if (((o.name == null) || o.name.equals(name)) && ((o.object == null) || (o.object == object))) {
                    matching.add(o);
                }
            }
        }
        Runnable deliver = new Runnable()
        {
            @Override
            public void run()
            {
                for (Observer o : matching) {
                    // Looked up at each delivery, preferring a one-argument method.
                    Method method = Dispatch.findSelector(o.observer.getClass(), o.selector, true);
                    if (method == null) {
                        PPLog.Log("NotificationCenter: %s has no method %s", o.observer.getClass().getName(), o.selector);
                    } else if (method.getParameterTypes().length == 0) {
                        Dispatch.invokeMethod(method, o.observer);
                    } else {
                        Dispatch.invokeMethod(method, o.observer, notification);
                    }
                }
            }
        };
        // On the main thread, delivery finishes before this returns. Otherwise it runs later, on
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            Dispatch.mainQueue().post(deliver);
        }
    }
}
