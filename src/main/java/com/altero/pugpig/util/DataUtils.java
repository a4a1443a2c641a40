/*
 * Hashes bytes with MD5 and formats the 16-byte result as hex text.
 */
package com.altero.pugpig.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataUtils
{
    /** The MD5 digest of the data as 32 lower-case hex digits. */
    public static String MD5DigestString(byte[] data)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder b = new StringBuilder();
            for (byte d : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 prints as ff
                // and not ffffffff.
                b.append(String.format("%02x", d & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
