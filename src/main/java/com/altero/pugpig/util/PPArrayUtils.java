/*
 * Static helpers for ArrayLists: an element-by-element comparison, in-place removal of one list's
 * items from another, and reading or writing a string list to a file with Java serialization.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PPArrayUtils
{
    /**
     * Equal only when both lists are non-null, the same size, and each pair is equal in order; two
     * nulls give false, and a null element in v1 throws NullPointerException.
     */
    public static boolean arraysAreEqual(ArrayList v1, ArrayList v2)
    {
        if ( v1 == null || v2 == null || v1.size() != v2.size() )
            return false;

        for (int i = 0; i < v1.size(); ++i)
            if (!v1.get(i).equals(v2.get(i)))
                return false;

        return true;
    }

    /**
     * Changes lhs in place; remove(Object) drops only the first match for each rhs item, so [a, a,
     * b] minus [a] leaves [a, b].
     */
    public static void minusSet(ArrayList lhs, ArrayList rhs)
    {
        for (Object obj : rhs)
            lhs.remove(obj);
    }

    /**
     * Returns null if the file is missing, unreadable or not a serialized object; the stream is
     * closed either way.
     */
    public static ArrayList<String> withContentsOfFile(String path)
    {
        ArrayList<String> ret = null;

        try (FileInputStream file = new FileInputStream(new File(path));
             ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(file)))
        {
            // The cast is unchecked, so the element types are not verified here.
            ret = (ArrayList<String>)input.readObject();
        }
        catch (IOException ex) { } // file can't be read; nothing to do
        catch (ClassNotFoundException ex) { } // bad format?

        return ret;
    }

    /**
     * Returns false after any IOException, NotSerializableException included; opening the stream
     * creates the file or empties an existing one.
     */
    public static boolean writeToFile(ArrayList<String> array, String path)
    {
        boolean wroteOkay = true;

        try (OutputStream file = new BufferedOutputStream(new FileOutputStream(new File(path)), 8192);
             ObjectOutputStream output = new ObjectOutputStream(file))
        {
            output.writeObject(array);
        }
        catch (NotSerializableException ex)
        {
            PPLog.Log("ArrayList not serializable %s", path);
            wroteOkay = false;
        }
        catch (IOException ex)
        {
            wroteOkay = false; // can't write
        }

        return wroteOkay;
    }
}
