package com.altero.pugpig.net.newsstand;

public class AssetDownload
{
    public Issue issue;
}
