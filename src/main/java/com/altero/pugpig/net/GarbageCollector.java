package com.altero.pugpig.net;

public class GarbageCollector
{
    private static GarbageCollector shared;

    public static GarbageCollector sharedGarbageCollector()
    {
        if (shared == null) {
            shared = new GarbageCollector();
        }
        return shared;
    }

    public void gc(Document document)
    {
        throw new UnsupportedOperationException("issue 3: GarbageCollector.gc");
    }
}
