/*
 * Stores pages saved from the reader as dictionaries in one JSON file, scrapbook.json, in a folder
 * under the app's files directory. initWithPath must run first, because it sets the folder that
 * save and imageStore use, and it loads any earlier pages. addPage and removePageAtIndex change
 * the list and rewrite the whole file. PageDataSource presents the same list as a document, with
 * scrapbook positions as its page numbers.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The pages saved from the reader, kept as one JSON file under the scrapbook's path in the app's
 * files directory. A page keeps what the scrapbook needs without its edition: the cached file URL
 * of the page, the edition's uuid, name and page number, the page's unique id and its pane_model
 * categories.
 */
public class Scrapbook
{
    public static final String PaneModelScheme = "http://schema.pugpig.com/pane_model";

    private File directory;
    private ArrayList<Dictionary> pages = new ArrayList<>();
    private final PageDataSource dataSource = new PageDataSource();

    @SuppressWarnings("unchecked")
    public Scrapbook initWithPath(String path)
    {
        // The path is taken relative to the app's private files directory.
        directory = new File(Application.context().getFilesDir(), path);
        File file = new File(directory, "scrapbook.json");
        if (file.exists()) {
            try (Scanner scanner = new Scanner(file, "UTF-8")) {
                // With the "\A" delimiter the whole file is read as one token; an empty file makes
                // next() throw, which is caught below.
                Dictionary saved = Dictionary.fromJSONString(scanner.useDelimiter("\\A").next());
                if (saved != null && saved.objectForKey("pages") instanceof ArrayList) {
                    // The pages are kept only when "pages" holds a list; otherwise the scrapbook
                    // starts empty.
                    pages = (ArrayList<Dictionary>) saved.objectForKey("pages");
                }
            } catch (IOException | RuntimeException e) {
                PPLog.Log("Scrapbook: %s not read: %s", file, e.getMessage());
            }
        }
        return this;
    }

    public DocumentExtendedDataSource dataSource()
    {
        return dataSource;
    }

    /** The folder that holds the rendered images of the saved pages. */
    public File imageStore()
    {
        return new File(directory, "images");
    }

    public Object paneManagerWithClass(Class paneManagerClass)
    {
        try {
            // The class needs an accessible no-argument constructor; if it has none, or
            // construction fails, the failure is logged and null is returned.
            return paneManagerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            PPLog.Log("Scrapbook: no pane manager %s: %s", paneManagerClass, e);
            return null;
        }
    }

    /** The saved page (keys url, uuid, name, pageNumber, uniqueId, categories), or null. */
    public Dictionary pageAtIndex(int index)
    {
        // Any index outside the list, including a negative one, gives null instead of throwing.
        return (index >= 0 && index < pages.size()) ? pages.get(index) : null;
    }

    /**
     * Saves the document's page; false when that page is saved already.
     */
    public boolean addPage(Document document, int pageNumber)
    {
        DocumentDataSource source = document.dataSource();
        URL url = source.urlForPageNumber(pageNumber);
        DocumentCache cache = document.cache();
        // The page is stored under its cache URL whenever the edition's cache maps one, and
        // otherwise under its original URL.
        URL cachedURL = (cache != null) ? cache.cacheURLForURL(url) : null;
        url = (cachedURL != null) ? cachedURL : url;
        // Duplicates are found by comparing the string form of that stored URL, so the same cached
        // page cannot be added twice.
        if (dataSource.pageNumberForURL(url) != -1) {
            return false;
        }
        Dictionary page = new Dictionary();
        page.setObject(url.toString(), "url");
        page.setObject(document.uuid(), "uuid");
        page.setObject(document.name(), "name");
        page.setInteger(pageNumber, "pageNumber");
        if (source instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extended = (DocumentExtendedDataSource) source;
            page.setObject(extended.uniqueIdForPageNumber(pageNumber), "uniqueId");
            Dictionary categories = new Dictionary();
            // Categories are keyed by PaneModelScheme so that
            // PageDataSource.propertiesForPageNumber can return them for that scheme.
            categories.setObject(extended.propertiesForPageNumber(pageNumber, PaneModelScheme), PaneModelScheme);
            page.setObject(categories, "categories");
        }
        pages.add(page);
        // Each change rewrites the whole file at once.
        save();
        return true;
    }

    public void removePageAtIndex(int index)
    {
        if (index >= 0 && index < pages.size()) {
            pages.remove(index);
            save();
        }
    }

    /** Drops the rendered images, so the pages render again (new font size, night mode). */
    public void clearRenderState()
    {
        File[] files = imageStore().listFiles();
        // listFiles gives null when the images folder does not exist, so an empty array stands in
        // and nothing is deleted.
        for (File file : (files != null) ? files : new File[0]) {
            file.delete();
        }
    }

    private void save()
    {
        Dictionary saved = new Dictionary();
        saved.setObject(pages, "pages");
        // Creates the folder on the first save if it is missing.
        directory.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(directory, "scrapbook.json"))) {
            out.write(saved.toJSONString().getBytes("UTF-8"));
        } catch (IOException e) {
            PPLog.Log("Scrapbook: not saved: %s", e.getMessage());
        }
    }

    /**
     * Page numbers here are positions in the scrapbook, not the original edition's page numbers,
     * which are kept under "pageNumber".
     */
    private class PageDataSource implements DocumentExtendedDataSource
    {
        public int numberOfPages()
        {
            return pages.size();
        }

        public URL urlForPageNumber(int pageNumber)
        {
            Dictionary page = pageAtIndex(pageNumber);
            return (page != null) ? URLUtils.URLWithString((String) page.objectForKey("url")) : null;
        }

        public int pageNumberForURL(URL url)
        {
            // Returns the first position whose stored url string equals the URL; a null URL gives
            // -1.
            for (int i = 0; url != null && i < pages.size(); i++) {
                if (url.toString().equals(pages.get(i).objectForKey("url"))) {
                    return i;
                }
            }
            return -1;
        }

        public String uniqueIdForPageNumber(int pageNumber)
        {
            Dictionary page = pageAtIndex(pageNumber);
            return (page != null) ? (String) page.objectForKey("uniqueId") : null;
        }

        public ArrayList propertiesForPageNumber(int pageNumber, String scheme)
        {
            Dictionary page = pageAtIndex(pageNumber);
            Object categories = (page != null) ? page.objectForKey("categories") : null;
            return (categories instanceof Dictionary) ? (ArrayList) ((Dictionary) categories).objectForKey(scheme) : null;
        }
    }
}
