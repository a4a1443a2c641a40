package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;

public class PPDocumentPickerFilterManager
{
    private static UnsupportedOperationException open()
    {
        return new UnsupportedOperationException("issue 4: PPDocumentPickerFilterManager");
    }

    public void addFilter(PPDocumentFilter filter) { throw open(); }
    public int currentFilterIndex() { throw open(); }
    public void setCurrentFilterIndex(int index) { throw open(); }
    public void reset() { throw open(); }
}
