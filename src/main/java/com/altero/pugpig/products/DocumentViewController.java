package com.altero.pugpig.products;

import com.altero.pugpig.net.Document;

import java.net.URL;

public class DocumentViewController extends ContentViewController
{
    public DocumentViewController()
    {
        super(0);
    }

    public void openDocument(Document document, URL pageURL)
    {
        throw new UnsupportedOperationException("issue 4: DocumentViewController.openDocument");
    }
}
