package com.altero.pugpig.documentfilters;

public class PPAllDocumentFilter extends PPDocumentFilter
{
}
