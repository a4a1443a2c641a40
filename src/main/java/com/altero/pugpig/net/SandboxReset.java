package com.altero.pugpig.net;

import android.content.Context;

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
    }
}
