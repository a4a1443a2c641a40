package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;

import java.util.ArrayList;

/**
 * The filters (tabs) of the document picker and which one is chosen.
 */
public class PPDocumentPickerFilterManager
{
    private final ArrayList<PPDocumentFilter> filters = new ArrayList<>();
    private int currentFilterIndex = 0;

    public void addFilter(PPDocumentFilter filter)
    {
        filters.add(filter);
    }

    public ArrayList<PPDocumentFilter> filters()
    {
        // The live list: changes made through it affect the manager.
        return filters;
    }

    public int currentFilterIndex()
    {
        return currentFilterIndex;
    }

    /** Chooses the filter; an index out of the list's range chooses the first. */
    public void setCurrentFilterIndex(int index)
    {
        // With no filters, any index sets 0, and currentFilter() then returns null.
        currentFilterIndex = ((index >= 0) && (index < filters.size())) ? index : 0;
    }

    /** The chosen filter, or null when there is none. */
    public PPDocumentFilter currentFilter()
    {
        return filters.isEmpty() ? null : filters.get(currentFilterIndex);
    }

    /** Removes every filter. */
    public void reset()
    {
        filters.clear();
    }
}
