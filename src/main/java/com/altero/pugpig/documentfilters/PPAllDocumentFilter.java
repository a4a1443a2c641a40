/*
 * Filter tab named "All" that keeps the base class's accept-everything test.
 */
package com.altero.pugpig.documentfilters;

/**
 * Lists every document.
 */
public class PPAllDocumentFilter extends PPDocumentFilter
{
    public PPAllDocumentFilter()
    {
        name = "All";
    }
}
