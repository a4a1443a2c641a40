/*
 * Each scheduled call becomes a Request that is added to the shared pending list and also posted
 * to the main-looper Handler. The list is locked on itself, and it is what lets the cancel methods
 * find requests and take them back off the Handler. When a Request runs, it leaves the list and
 * then goes through performSelector, which picks a method with findSelector and calls it through
 * invokeMethod. Those two helpers are public, and other classes also use them directly for
 * reflective calls.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Runs methods named by string ("selectors") on the main looper, now or after a delay, and lets
 * pending ones be cancelled. A selector is looked up on the target's class and its superclasses,
 * whatever its access, taking either no argument or one.
 */
public class Dispatch
{
    private static Handler mainQueue;

    private static class Request implements Runnable
    {
        final Object target;
        final String selector;
        final Object parameter;

        Request(Object target, String selector, Object parameter)
        {
            this.target = target;
            this.selector = selector;
            this.parameter = parameter;
        }

        @Override
        public void run()
        {
            // The request leaves the list before the call, so a cancel made during the call cannot
            // reach it, and a request that the selector schedules again stays pending.
            synchronized (pending) {
                pending.remove(this);
            }
            performSelector(target, selector, parameter);
        }
    }

    /**
     * Holds posted requests that have not yet run or been cancelled. Every access holds its
     * monitor, because scheduling and cancelling may come from any thread while run() is on the
     * main thread.
     */
    private static final ArrayList<Request> pending = new ArrayList<>();

    public static Handler mainQueue()
    {
        // The Handler is rebuilt when it is missing or bound to another looper, so posts and
        // removeCallbacks always go to the current main looper.
        if ((mainQueue == null) || (mainQueue.getLooper() != Looper.getMainLooper())) {
            mainQueue = new Handler(Looper.getMainLooper());
        }
        return mainQueue;
    }

    public static void performSelectorAfterDelay(Object target, String selector, Object parameter, double delay)
    {
        Request request = new Request(target, selector, parameter);
        synchronized (pending) {
            pending.add(request);
        }
        // Seconds become milliseconds by truncation: 0.25 gives 250 ms, and 0.0009 gives 0.
        mainQueue().postDelayed(request, (long) (delay * 1000.0));
    }

    public static void performSelectorOnMainThread(Object target, String selector, Object parameter)
    {
        performSelectorAfterDelay(target, selector, parameter, 0.0);
    }

    /** Cancels every pending request on the target. */
    public static void cancelPreviousPerformRequest(Object target)
    {
        cancel(target, null, null, false);
    }

    /** Cancels the pending requests on the target with this selector and an equal parameter. */
    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object parameter)
    {
        cancel(target, selector, parameter, true);
    }

    private static void cancel(Object target, String selector, Object parameter, boolean matchSelector)
    {
        synchronized (pending) {
            Iterator<Request> it = pending.iterator();
            while (it.hasNext()) {
                Request request = it.next();
                // The target is matched by identity, the selector by equals and the parameter by
                // Objects.equals, so two null parameters match. When matchSelector is false,
                // selector and parameter are ignored.
                if ((request.target == target) && (!matchSelector
                        || (request.selector.equals(selector) && Objects.equals(request.parameter, parameter)))) {
                    mainQueue().removeCallbacks(request);
                    it.remove();
                }
            }
        }
    }

    /** Calls the selector now, handing it the parameter when it takes one argument. */
    public static Object performSelector(Object target, String selector, Object parameter)
    {
        // A null parameter asks for the no-argument method first. If only a one-argument method
        // exists, it is still called, with null.
        Method method = findSelector(target.getClass(), selector, parameter != null);
        if (method == null) {
            PPLog.Log("Dispatch: %s has no method %s", target.getClass().getName(), selector);
            return null;
        }
        // parameter is declared Object, so the varargs call wraps it in a one-element array even
        // when it is null.
        return (method.getParameterTypes().length == 0)
                ? invokeMethod(method, target)
                : invokeMethod(method, target, parameter);
    }

    /** Finds a method of that name with no argument or one, preferring one argument when asked. */
    public static Method findSelector(Class<?> cls, String selector, boolean preferArgument)
    {
        Method noArgument = null;
        Method oneArgument = null;
        // The search walks from the class up through its superclasses and keeps the first match of
        // each arity, so a subclass's declaration wins over an inherited one.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(selector)) {
                    int count = m.getParameterTypes().length;
                    if ((count == 0) && (noArgument == null)) {
                        noArgument = m;
                    } else if ((count == 1) && (oneArgument == null)) {
                        oneArgument = m;
                    }
                }
            }
        }
        // For example, with both foo() and foo(Object): preferArgument true gives foo(Object), and
        // false gives foo().
        Method result = preferArgument
                ? ((oneArgument != null) ? oneArgument : noArgument)
                : ((noArgument != null) ? noArgument : oneArgument);
        if (result != null) {
            result.setAccessible(true);
        }
        return result;
    }

    public static Object invokeMethod(Method method, Object target, Object... args)
    {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // The target's own unchecked exceptions and errors are rethrown unchanged; only
            // checked ones are wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
