/*
 * Checks UserDefaults and PPUserDefaults storage. Values of each kind that one instance writes and
 * synchronizes read back equal through new instances. Keys that are missing, removed or set to
 * null read as absent, false or null.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDefaultsTest
{
    @Before
    public void setUp()
    {
        TestApp.start();
    }

    @Test
    public void valuesAreKeptAndReadBackByAnotherInstance()
    {
        UserDefaults defaults = new UserDefaults();
        Dictionary dates = new Dictionary();
        // A millisecond timestamp kept as a string in a list inside a Dictionary, to check that
        // nested collections round-trip and compare equal.
        dates.setObject(new ArrayList<>(Arrays.asList("1700000000000")), "doc-1");
        defaults.setBool(true, "flag");
        defaults.setInteger(7, "count");
        defaults.setFloat(14.0f, "fontSize");
        defaults.setObject("http://127.0.0.1/feed.xml", "endpoint");
        defaults.setObject(dates, "dates");
        defaults.synchronize();
        PPUserDefaults ppDefaults = new PPUserDefaults();
        ppDefaults.setLong(1700000000000L, "updatedAt");
        ppDefaults.synchronize();

        // New instances do the reading, so the values come from storage rather than from the
        // writer's own object.
        UserDefaults read = new UserDefaults();
        assertTrue(read.boolForKey("flag"));
        assertEquals(7, read.integerForKey("count"));
        assertEquals(14.0f, read.floatForKey("fontSize"), 0.0f);
        assertEquals("http://127.0.0.1/feed.xml", read.stringForKey("endpoint"));
        assertEquals(dates, read.dictionaryForKey("dates"));
        assertEquals(1700000000000L, new PPUserDefaults().longForKey("updatedAt"));
    }

    @Test
    public void missingAndRemovedKeysReadAsAbsent()
    {
        UserDefaults defaults = new UserDefaults();
        defaults.setInteger(0, "zero");
        defaults.setObject("x", "gone");
        defaults.synchronize();
        defaults.remove("gone");
        // Setting null removes the key, so "zero" no longer exists even though 0 was stored; the
        // removals are not synchronized and are read through the same instance.
        defaults.setObject(null, "zero");

        assertFalse(defaults.keyExists("zero"));
        assertNull(defaults.stringForKey("gone"));
        // A key never written reads as false and null without throwing.
        assertFalse(defaults.boolForKey("never"));
        assertNull(defaults.dictionaryForKey("never"));
    }
}
