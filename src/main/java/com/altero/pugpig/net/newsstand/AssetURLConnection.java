/*
 * Downloads one asset on the thread that calls run and hands the outcome, an exception or null, to
 * the owning Issue's assetFinished, which keeps the issue's counters.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dispatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Fetches an asset into its file (through a ".part" file), then reports to its issue on the main
 * looper.
 */
public class AssetURLConnection extends com.altero.pugpig.net.URLConnection
{
    public AssetDownload newsstandAssetDownload;

    AssetURLConnection(URLRequest request, AssetDownload download)
    {
        super(request);
        newsstandAssetDownload = download;
    }

    void run()
    {
        Exception error = null;
        File file = newsstandAssetDownload.file;
        File part = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(part)) {
                load(out);
            }
            // A failed rename counts as a failure, so the asset's own file appears only once fully
            // written.
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } catch (Exception e) {
            // Any failure, whether in creating folders, loading or renaming, removes the partial
            // file.
            part.delete();
            error = e;
        }
        final Exception result = error;
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                newsstandAssetDownload.issue.assetFinished(AssetURLConnection.this, result);
            }
        });
    }
}
