/*
 * Holds the app's promo slots in one lazily created shared instance, in the order they were added.
 */
package com.altero.pugpig.promoslots;

import java.util.ArrayList;

/**
 * Keeps the app's promo slots; a reset removes them all.
 */
public class PromoSlotsManager
{
    private static PromoSlotsManager sharedInstance;

    private final ArrayList<PromoSlot> promos = new ArrayList<>();

    public static PromoSlotsManager sharedInstance()
    {
        if (sharedInstance == null) {
            sharedInstance = new PromoSlotsManager();
        }
        return sharedInstance;
    }

    public void addPromo(PromoSlot promo)
    {
        promos.add(promo);
    }

    public ArrayList<PromoSlot> promos()
    {
        // Returns the stored list itself, so changes made through it alter what the manager holds.
        return promos;
    }

    public void removeAllPromos()
    {
        promos.clear();
    }
}
