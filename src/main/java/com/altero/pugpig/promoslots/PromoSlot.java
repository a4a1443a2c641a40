package com.altero.pugpig.promoslots;

import java.net.URL;

public class PromoSlot
{
    public String identifier()
    {
        throw new UnsupportedOperationException("issue 8: PromoSlot.identifier");
    }

    public URL link()
    {
        throw new UnsupportedOperationException("issue 8: PromoSlot.link");
    }
}
