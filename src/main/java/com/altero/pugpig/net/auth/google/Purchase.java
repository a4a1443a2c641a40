package com.altero.pugpig.net.auth.google;

public class Purchase
{
    public String getOrderId()
    {
        throw new UnsupportedOperationException("issue 7: Purchase.getOrderId");
    }
}
