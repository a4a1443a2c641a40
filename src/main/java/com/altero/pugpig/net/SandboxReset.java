package com.altero.pugpig.net;

import android.content.Context;

import java.io.File;

/**
 * Runs once per process as the app is created: makes sure the documents' directory exists.
 */
public class SandboxReset
{
    private static SandboxReset sharedInstance;

    public static SandboxReset sharedInstance()
    {
        if (sharedInstance == null) {
            sharedInstance = new SandboxReset();
        }
        return sharedInstance;
    }

    public void onApplicationCreate(Context context)
    {
        // The result of mkdirs() is ignored, so repeated calls are harmless. This is the same path
        // as DocumentManager.rootDirectory().
        new File(context.getFilesDir(), "documents").mkdirs();
    }
}
