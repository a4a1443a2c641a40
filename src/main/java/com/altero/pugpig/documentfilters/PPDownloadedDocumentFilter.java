/*
 * Filter tab named "Downloaded" that defers to PPDocumentUtils.isDownloaded, so filterDocuments
 * keeps only the documents that check accepts, in their order.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;

/**
 * Lists the documents on the device.
 */
public class PPDownloadedDocumentFilter extends PPDocumentFilter
{
    public PPDownloadedDocumentFilter()
    {
        name = "Downloaded";
    }

    @Override
    public boolean includesDocument(Document document)
    {
        return PPDocumentUtils.isDownloaded(document);
    }
}
