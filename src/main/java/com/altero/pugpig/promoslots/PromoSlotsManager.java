package com.altero.pugpig.promoslots;

public class PromoSlotsManager
{
    private static PromoSlotsManager sharedInstance;

    public static PromoSlotsManager sharedInstance()
    {
        if (sharedInstance == null) {
            sharedInstance = new PromoSlotsManager();
        }
        return sharedInstance;
    }

    public void removeAllPromos()
    {
        throw new UnsupportedOperationException("issue 8: PromoSlotsManager.removeAllPromos");
    }
}
