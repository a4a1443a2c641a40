package com.altero.pugpig.net.newsstand;

public class AssetURLConnection extends com.altero.pugpig.net.URLConnection
{
    public AssetDownload newsstandAssetDownload;
}
