package com.altero.pugpig.sharing;

import java.net.URL;

public class FileProvider
{
    public static boolean canShareURL(URL url)
    {
        throw new UnsupportedOperationException("issue 4: FileProvider.canShareURL");
    }
}
