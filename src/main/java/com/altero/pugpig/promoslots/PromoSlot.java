package com.altero.pugpig.promoslots;

import java.net.URL;

/**
 * A promotion shown in the app: its identifier, reported when it is clicked, and the link it
 * leads to.
 */
public class PromoSlot
{
    private final String identifier;
    private final URL link;

    /**
     * Both values are final, so a slot does not change once made.
     */
    public PromoSlot(String identifier, URL link)
    {
        this.identifier = identifier;
        this.link = link;
    }

    public String identifier()
    {
        return identifier;
    }

    public URL link()
    {
        return link;
    }
}
