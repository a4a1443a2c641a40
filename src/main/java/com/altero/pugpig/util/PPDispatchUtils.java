package com.altero.pugpig.util;

public class PPDispatchUtils
{
    /**
     * Dispatch.performSelectorAfterDelay adds a new request each time it is called. This
     * provides a convenience wrapper - make sure all previous performSelectorAfterDelay calls have been cancelled,
     * so that one (and only one) is performed eventually.
     */
    public static void performNewSelectorAfterDelay(Object target, String selName, Object parameter, double delay)
    {
        Dispatch.cancelPreviousPerformRequestsWithSelector(target, selName, parameter);
        Dispatch.performSelectorAfterDelay(target, selName, parameter, delay);
    }

    public static void performSelectorOnMainThread(final Object target, final String selName, final Object parameter)
    {
        Dispatch.performSelectorOnMainThread(target, selName, parameter);
    }
}
