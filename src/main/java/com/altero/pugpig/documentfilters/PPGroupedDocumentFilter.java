package com.altero.pugpig.documentfilters;

import com.altero.pugpig.ui.PPDocumentPickerFilterManager;

public class PPGroupedDocumentFilter extends PPDocumentFilter
{
    public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager manager)
    {
        throw new UnsupportedOperationException("issue 4: PPGroupedDocumentFilter.addDynamicFiltersToManager");
    }
}
