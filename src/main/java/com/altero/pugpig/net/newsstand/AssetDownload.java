package com.altero.pugpig.net.newsstand;

import java.io.File;
import java.net.URL;

/**
 * One file of an issue: its URL, the file it goes to and whether it is the issue's page list.
 */
public class AssetDownload
{
    /**
     * The issue that the connection reports to when the file is done.
     */
    public Issue issue;
    final URL url;
    final File file;
    /**
     * True only for the first asset of a document that is not a single file.
     */
    final boolean isPageList;

    AssetDownload(Issue issue, URL url, File file, boolean isPageList)
    {
        this.issue = issue;
        this.url = url;
        this.file = file;
        this.isPageList = isPageList;
    }
}
