package com.altero.pugpig.documentfilters;

import com.altero.pugpig.util.Dictionary;

public class PPDocumentFilter
{
    public PPDocumentFilter initWithParameters(Dictionary parameters)
    {
        throw new UnsupportedOperationException("issue 4: PPDocumentFilter.initWithParameters");
    }
}
