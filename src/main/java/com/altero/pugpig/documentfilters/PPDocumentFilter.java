package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * Chooses the documents that a document picker tab lists. The settings' "Filter Providers" entry
 * names the class; its "Name" is the tab's name.
 */
public class PPDocumentFilter
{
    protected String name;

    /**
     * A missing "Name" keeps the name set by the subclass constructor. Returns this so it chains
     * after the constructor.
     */
    public PPDocumentFilter initWithParameters(Dictionary parameters)
    {
        String value = (String) parameters.objectForKey("Name");
        if (value != null) {
            name = value;
        }
        return this;
    }

    public String name()
    {
        return name;
    }

    /** Whether the document is listed: all are, here. */
    public boolean includesDocument(Document document)
    {
        return true;
    }

    /** The documents that this filter lists, in their order. */
    public ArrayList<Document> filterDocuments(ArrayList<Document> documents)
    {
        // A new list: the input is not changed. Subclasses change only includesDocument.
        ArrayList<Document> result = new ArrayList<>();
        for (Document document : documents) {
            if (includesDocument(document)) {
                result.add(document);
            }
        }
        return result;
    }
}
