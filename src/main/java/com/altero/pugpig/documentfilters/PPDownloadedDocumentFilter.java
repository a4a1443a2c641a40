package com.altero.pugpig.documentfilters;

public class PPDownloadedDocumentFilter extends PPDocumentFilter
{
}
