/*
 * Parses Atom feed bytes in one pass with a namespace-aware XmlPullParser. While the parser is
 * inside an entry element, child elements fill that Entry; outside one, they fill feedEntry, whose
 * id, title and updated date are copied onto the feed at the end. Link hrefs become URLs resolved
 * against the base URL. Dates are read as ISO-8601 date-times with an offset.
 */
package com.altero.pugpig.container;

import android.util.Xml;

import com.altero.pugpig.util.Dictionary;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;

/**
 * An Atom (OPDS) feed: the feed of editions, or an edition's own list of pages. Link hrefs are
 * resolved against the URL the feed was read from.
 */
public class OPDSFeed
{
    /**
     * The values of one entry; the feed's own values use the same shape through feedEntry.
     */
    public static class Entry
    {
        public String id;
        public String title;
        public Date updated;
        /** Category terms by scheme, each an ArrayList of Strings. */
        public final Dictionary categories = new Dictionary();
        /** Links, each a Dictionary with "rel", "type" and "href" (a URL). */
        public final ArrayList<Dictionary> links = new ArrayList<>();

        /** The first link whose rel starts with the prefix, or null. */
        public Dictionary linkWithRelPrefix(String prefix)
        {
            for (Dictionary link : links) {
                String rel = (String) link.objectForKey("rel");
                // A link with no rel attribute never matches.
                if ((rel != null) && rel.startsWith(prefix)) {
                    return link;
                }
            }
            return null;
        }
    }

    public String id;
    public String title;
    public Date updated;
    public final ArrayList<Entry> entries = new ArrayList<>();
    /** The feed's own links. */
    public final Entry feedEntry = new Entry();

    public static OPDSFeed parse(byte[] data, URL base) throws Exception
    {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names, so a prefixed "atom:entry" and a plain
        // "entry" both arrive as "entry".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect it from the XML declaration or the bytes.
        parser.setInput(new ByteArrayInputStream(data), null);
        OPDSFeed feed = new OPDSFeed();
        Entry entry = null;
        boolean sawFeed = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // Any element outside an entry applies to feedEntry, wherever it is nested.
                Entry current = (entry != null) ? entry : feed.feedEntry;
                if (tag.equals("feed")) {
                    sawFeed = true;
                } else if (tag.equals("entry")) {
                    entry = new Entry();
                } else if (tag.equals("id")) {
                    // nextText expects a text-only element and throws if the element contains
                    // child elements, which aborts the parse.
                    current.id = parser.nextText().trim();
                } else if (tag.equals("title")) {
                    current.title = parser.nextText().trim();
                } else if (tag.equals("updated")) {
                    // A date that cannot be parsed is stored as null.
                    current.updated = parseDate(parser.nextText().trim());
                } else if (tag.equals("category")) {
                    // Terms are grouped by their scheme and appended in document order, so two
                    // categories with the same scheme give a list of two terms.
                    String scheme = parser.getAttributeValue(null, "scheme");
                    @SuppressWarnings("unchecked")
                    ArrayList<String> terms = (ArrayList<String>) current.categories.objectForKey(scheme);
                    if (terms == null) {
                        terms = new ArrayList<>();
                        current.categories.setObject(terms, scheme);
                    }
                    terms.add(parser.getAttributeValue(null, "term"));
                } else if (tag.equals("link")) {
                    Dictionary link = new Dictionary();
                    link.setObject(parser.getAttributeValue(null, "rel"), "rel");
                    link.setObject(parser.getAttributeValue(null, "type"), "type");
                    // A relative href is resolved against the base, so base ".../feed.xml" with
                    // href "issue1.xml" gives ".../issue1.xml". A malformed href throws out of
                    // parse.
                    link.setObject(new URL(base, parser.getAttributeValue(null, "href")), "href");
                    current.links.add(link);
                }
            } else if ((event == XmlPullParser.END_TAG) && parser.getName().equals("entry") && (entry != null)) {
                // Entries without an id are dropped.
                if (entry.id != null) {
                    feed.entries.add(entry);
                }
                entry = null;
            }
        }
        // Only a document with no feed element at all is rejected.
        if (!sawFeed) {
            throw new IllegalArgumentException("not an Atom feed: " + base);
        }
        feed.id = feed.feedEntry.id;
        feed.title = feed.feedEntry.title;
        feed.updated = feed.feedEntry.updated;
        return feed;
    }

    public static Date parseDate(String s)
    {
        try {
            // Needs a time and an offset or Z; anything else throws DateTimeParseException, which
            // is caught here and returns null.
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
