package com.altero.pugpig.net;

/**
 * Removes what a document left on disk without content to show: the files of a download that
 * did not finish.
 */
public class GarbageCollector
{
    private static GarbageCollector shared;

    public static GarbageCollector sharedGarbageCollector()
    {
        if (shared == null) {
            shared = new GarbageCollector();
        }
        return shared;
    }

    public void gc(Document document)
    {
        // Only a document in state 0 with no issue and no data source loses its directory. Every
        // other document is left as it is.
        if ((document.state() == 0) && (document.issue() == null) && (document.dataSource() == null)) {
            DocumentManager.deleteRecursively(document.directory());
        }
    }
}
