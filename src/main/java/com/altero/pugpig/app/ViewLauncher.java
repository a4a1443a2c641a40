package com.altero.pugpig.app;

import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

/**
 * What is needed to start a screen: its class, an optional init method with its arguments, and
 * runnables to run once it is initialised and once its view has loaded.
 */
public class ViewLauncher
{
    public Class<? extends ViewController> cls;
    /**
     * Called with args. Both stay null when made by launcherForClass.
     */
    public Method method;
    public Object[] args;
    public RunnableWith<? extends ViewController> onInitRunnable;
    public RunnableWith<? extends ViewController> onLoadRunnable;

    public static ViewLauncher launcherForClass(Class<? extends ViewController> cls)
    {
        ViewLauncher launcher = new ViewLauncher();
        launcher.cls = cls;
        return launcher;
    }

    /**
     * Returns this so it chains after launcherForClass. onInitRunnable has no setter and is set
     * directly.
     */
    public ViewLauncher onLoad(RunnableWith<? extends ViewController> runnable)
    {
        onLoadRunnable = runnable;
        return this;
    }
}
