package com.altero.pugpig.net.documenttype;

public class SingleFileDocumentType
{
    public static void register()
    {
    }
}
