package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Carries any object (a Method, arguments, a runnable) in an Intent within this process. Only an
 * id is written to the parcel; the object stays in a table until the screen that it was made for
 * has been destroyed as often as it was started.
 */
public class ParcelableIntentExtra implements Parcelable
{
    /**
     * objects, owners, pending and nextId are all guarded by the lock on objects.
     */
    private static final HashMap<Integer, Object> objects = new HashMap<>();
    /**
     * Object id to the class name of the screen that owns it. An id with no owner waits for the
     * next pushIntent.
     */
    private static final HashMap<Integer, String> owners = new HashMap<>();
    /**
     * Class name to the number of screens of that class pushed and not yet popped.
     */
    private static final HashMap<String, Integer> pending = new HashMap<>();
    /**
     * Ids start at 1 and are never reused within the process.
     */
    private static int nextId = 1;

    private final int id;
    private final Object object;

    public ParcelableIntentExtra(Object object)
    {
        this.object = object;
        synchronized (objects) {
            id = nextId++;
            objects.put(id, object);
        }
    }

    private ParcelableIntentExtra(int id)
    {
        this.id = id;
        synchronized (objects) {
            // Null when the id has been released, or when the parcel was read in another process,
            // because the table is in memory only.
            this.object = objects.get(id);
        }
    }

    public Object object()
    {
        return object;
    }

    /**
     * Records that a screen of this class is being started, so that the objects made since the
     * last push belong to it.
     */
    public static void pushIntent(String className)
    {
        synchronized (objects) {
            // Every object not yet owned goes to this class, so an extra must be made before the
            // pushIntent of its screen.
            for (Integer key : objects.keySet()) {
                if (!owners.containsKey(key)) {
                    owners.put(key, className);
                }
            }
            Integer count = pending.get(className);
            pending.put(className, count == null ? 1 : count + 1);
        }
    }

    /**
     * Records that a screen of this class has gone. When none of that class is left pending, its
     * objects are released.
     */
    public static void popIntent(String className)
    {
        synchronized (objects) {
            Integer count = pending.get(className);
            // A pop with no matching push is ignored.
            if (count == null) {
                return;
            }
            if (count > 1) {
                pending.put(className, count - 1);
                return;
            }
            pending.remove(className);
            // Iterates over a copy, so removing from owners inside the loop cannot throw
            // ConcurrentModificationException.
            for (Integer key : new HashMap<>(owners).keySet()) {
                if (className.equals(owners.get(key))) {
                    owners.remove(key);
                    objects.remove(key);
                }
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the id is written, so the parcel means nothing outside this process.
        dest.writeInt(id);
    }

    public static final Creator<ParcelableIntentExtra> CREATOR = new Creator<ParcelableIntentExtra>()
    {
        @Override
        public ParcelableIntentExtra createFromParcel(Parcel source)
        {
            return new ParcelableIntentExtra(source.readInt());
        }

        @Override
        public ParcelableIntentExtra[] newArray(int size)
        {
            return new ParcelableIntentExtra[size];
        }
    };
}
