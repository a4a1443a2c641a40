package com.altero.pugpig.util;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The observers of an object's named properties. Each observer's
 * observeValueForKeyPath(keyPath, object, change, context) is called on the main looper when the
 * owner reports a change of a property it observes.
 */
public class KeyValueObservers
{
    /**
     * add does not check for duplicates. An observer registered twice for a key path is told
     * twice.
     */
    private static class Entry
    {
        final Object observer;
        final String keyPath;
        final Object context;

        Entry(Object observer, String keyPath, Object context)
        {
            this.observer = observer;
            this.keyPath = keyPath;
            this.context = context;
        }
    }

    private final Object owner;
    private final ArrayList<Entry> entries = new ArrayList<>();

    public KeyValueObservers(Object owner)
    {
        this.owner = owner;
    }

    public synchronized void add(Object observer, String keyPath, Object context)
    {
        entries.add(new Entry(observer, keyPath, context));
    }

    /** Removes the observer's registrations for the key path, or for every key path when null. */
    public synchronized void remove(Object observer, String keyPath)
    {
        // Walking backwards keeps the remaining indices valid while removing.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if ((e.observer == observer) && ((keyPath == null) || keyPath.equals(e.keyPath))) {
                entries.remove(i);
            }
        }
    }

    /** Tells the observers of the key path that it changed; change holds "new" and "old". */
    public void didChangeValueForKey(final String keyPath, Object oldValue, Object newValue)
    {
        final Dictionary change = new Dictionary();
        change.setObject(newValue, "new");
        change.setObject(oldValue, "old");
        final ArrayList<Entry> matching = new ArrayList<>();
        // Matches are copied under the lock and told outside it. Observers may then add or remove
        // registrations while being told. One removed after the copy still hears this change.
        synchronized (this) {
            for (Entry e : entries) {
                if (e.keyPath.equals(keyPath)) {
                    matching.add(e);
                }
            }
        }
        Runnable deliver = new Runnable()
        {
            @Override
            public void run()
            {
                for (Entry e : matching) {
                    Method method = observerMethod(e.observer.getClass());
                    if (method == null) {
                        PPLog.Log("KeyValueObservers: %s has no observeValueForKeyPath", e.observer.getClass().getName());
                    } else {
                        // The arguments go in this order: key path, owner, change, context.
                        Dispatch.invokeMethod(method, e.observer, keyPath, owner, change, e.context);
                    }
                }
            }
        };
        // On the main thread, observers are told before this returns. From any other thread, they
        // are told later, on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            Dispatch.mainQueue().post(deliver);
        }
    }

    /**
     * Takes the first four-parameter method of that name, subclass first. Its parameter types are
     * not checked.
     */
    private static Method observerMethod(Class<?> cls)
    {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("observeValueForKeyPath") && (m.getParameterTypes().length == 4)) {
                    return m;
                }
            }
        }
        return null;
    }
}
