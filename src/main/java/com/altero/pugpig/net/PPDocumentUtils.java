package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;

public class PPDocumentUtils
{
    private static UnsupportedOperationException open()
    {
        return new UnsupportedOperationException("issue 3: PPDocumentUtils");
    }

    public static void archiveDocument(Document document) { throw open(); }
    public static void autoDownloadDocument(Document document) { throw open(); }
    public static boolean canDownloadAutomatically(Document document) { throw open(); }
    public static DocumentDataSource dataSource(Document document) { throw open(); }
    public static void downloadDocument(Document document) { throw open(); }
    public static boolean downloadFailed(Document document) { throw open(); }
    public static boolean hasCustomDataSource(Document document) { throw open(); }
    public static boolean isDownloaded(Document document) { throw open(); }
    public static void previewDocument(Document document) { throw open(); }
    public static void purchaseDocument(Document document) { throw open(); }
    public static void setState(Document document, int state) { throw open(); }
}
