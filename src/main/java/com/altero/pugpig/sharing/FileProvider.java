/*
 * Decides whether a file: URL names an existing regular file inside the app's own data directory
 * or its external files area. The path is canonicalized first, so ".." parts and symbolic links
 * are resolved before the containment check.
 */
package com.altero.pugpig.sharing;

import android.content.Context;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Which local files the app can hand to other apps: existing files in the app's own storage.
 */
public class FileProvider
{
    public static boolean canShareURL(URL url)
    {
        Context context = Application.context();
        if (!"file".equals(url.getProtocol()) || (context == null)) {
            return false;
        }
        try {
            // Canonicalizing means a path such as files/../../other is judged by where it really
            // points.
            File file = new File(url.getPath()).getCanonicalFile();
            File external = context.getExternalFilesDir(null);
            return file.isFile() && (isInside(file, context.getFilesDir().getParentFile())
                    || ((external != null) && isInside(file, external.getParentFile())));
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isInside(File file, File dir) throws IOException
    {
        // The trailing separator stops a sibling with the same prefix from matching;
        // /data/data/com.ab is not inside /data/data/com.a.
        return file.getPath().startsWith(dir.getCanonicalPath() + File.separator);
    }
}
