/*
 * Runs queued asset connections on daemon threads, first in first out, with at most
 * activeConnectionCountLimit running at once. Work is added under the queue lock, and startQueued
 * is called after each addition or limit change. Each finishing thread frees its slot and calls
 * startQueued again, so the queue drains as slots open.
 */
package com.altero.pugpig.net.newsstand;

import java.util.ArrayDeque;

/**
 * Runs the asset downloads on background threads, at most activeConnectionCountLimit at a time,
 * in the order they were queued.
 */
public class Library
{
    private static Library sharedLibrary;
    private int activeConnectionCountLimit = 4;
    /**
     * Counts started threads whose connection has not finished yet; it is read and changed only
     * while holding the queue lock.
     */
    private int activeConnectionCount = 0;
    private final ArrayDeque<AssetURLConnection> queue = new ArrayDeque<>();

    public static Library sharedLibrary()
    {
        if (sharedLibrary == null) {
            sharedLibrary = new Library();
        }
        return sharedLibrary;
    }

    /**
     * Raising the limit starts waiting connections at once; lowering it stops none that are
     * running.
     */
    private void setActiveConnectionCountLimit(int limit)
    {
        synchronized (queue) {
            activeConnectionCountLimit = limit;
        }
        startQueued();
    }

    void enqueue(AssetURLConnection connection)
    {
        synchronized (queue) {
            queue.add(connection);
        }
        startQueued();
    }

    private void startQueued()
    {
        synchronized (queue) {
            while ((activeConnectionCount < activeConnectionCountLimit) && !queue.isEmpty()) {
                final AssetURLConnection connection = queue.poll();
                // Counted before the thread starts so the loop condition already sees the slot as
                // taken; with limit 4 and 6 queued, 4 threads start and 2 wait.
                activeConnectionCount++;
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The finally block frees the slot even when run throws, and startQueued
                        // runs after the lock is released, so the next waiting connection takes
                        // the freed slot.
                        try {
                            connection.run();
                        } finally {
                            synchronized (queue) {
                                activeConnectionCount--;
                            }
                            startQueued();
                        }
                    }
                }, "AssetDownload");
                // Daemon threads do not keep the process alive for downloads still running.
                thread.setDaemon(true);
                thread.start();
            }
        }
    }
}
