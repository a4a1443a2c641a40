package com.altero.pugpig.util;

/**
 * A runnable that is handed one value, such as the screen it runs on.
 */
public interface RunnableWith<T>
{
    /**
     * T is the type of the handed value, e.g. the Screen in the tests.
     */
    void run(T value);
}
